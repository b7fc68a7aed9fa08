/*
 * Holds one n_2 instance, returns it from a(), and forwards b, c and d to it.
 */
package q0;

public class e_2 {
    private final n_2 a = new n_2();

    public d_2 a() {
        return a;
    }

    public void b(Object o) {
        a.i(o);
    }

    public boolean c(Exception e) {
        return a.j(e);
    }

    public boolean d(Object o) {
        return a.k(o);
    }
}
