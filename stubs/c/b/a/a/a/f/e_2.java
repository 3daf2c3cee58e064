// Stand-in for the Play library's task type as RateAppHelper uses it (a(listener) adds a completion
// listener, g() tells success, e() gives the result; names as the code writes them). It is a task
// that has already completed without success.
package c.b.a.a.a.f;

public final class e_2<T> {
    public e_2<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }

    public boolean g() {
        return false;
    }

    public T e() {
        return null;
    }
}
