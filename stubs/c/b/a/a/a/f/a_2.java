// Stand-in for the Play library's completion listener type as RateAppHelper uses it (a(task) is
// called when the task completes; names as the code writes them).
package c.b.a.a.a.f;

public interface a_2<T> {
    void a(e_2<T> task);
}
