// Stand-in for the Play library's completion listener as RateAppHelper uses it (onComplete(task) is
// called when the task completes).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
