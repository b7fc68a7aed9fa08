/*
 * Runnable that, under the lock from i_2.c for its owner, passes its stored task to i_2.b's result
 * when that result is non-null.
 */
package q0;

final class h_2 implements Runnable {
    final i_2 Y;
    final d_2 X;

    h_2(i_2 owner, d_2 task) {
        this.Y = owner;
        this.X = task;
    }

    @Override
    public final void run() {
        synchronized (i_2.c(this.Y)) {
            if (i_2.b(this.Y) != null) {
                i_2.b(this.Y).a(this.X);
            }
        }
    }
}
