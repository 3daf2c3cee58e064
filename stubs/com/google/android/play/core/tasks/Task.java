// Stand-in for the Play library's task as RateAppHelper uses it (addOnCompleteListener adds a
// completion listener, isSuccessful tells success, getResult gives the result). It is a task that
// has already completed without success.
package com.google.android.play.core.tasks;

public final class Task<T> {
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        return null;
    }
}
