/*
 * Polling helpers that drive Robolectric's main looper until a condition holds; every map test
 * uses them to wait for server answers and UI changes.
 */
package br.com.wellaren.lib_devmobility;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class TestUtil {

    /**
     * Runs the main looper, its clock 100 ms forward each turn, until the condition holds: for
     * answers that the stand-in gives on other threads and for delayed work.
     */
    public static void await(BooleanSupplier condition) {
        // The 20 s limit is wall time, not looper time. With a 10 ms sleep per turn, a condition
        // that never holds fails after at most about 2000 turns, which is roughly 200 s of looper
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the looper's clock forward, so postDelayed work falls due. The short
            // real sleep lets other threads post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Taps a list's item once it is laid out. */
    public static void clicar(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The holder is looked up again because the lambda's result isn't kept; it is non-null
        // here, since the wait has just seen it.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
