/*
 * Executor that posts each runnable to a Handler built on the main looper instead of running it
 * directly.
 */
package q0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class m_2 implements Executor {
    private final Handler X = new n0.a_2(Looper.getMainLooper());

    public m_2() {
    }

    @Override
    public final void execute(Runnable runnable) {
        X.post(runnable);
    }
}
