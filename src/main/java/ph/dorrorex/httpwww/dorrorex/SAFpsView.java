/*
 * A monospace text view that shows the frame rate over the last 20 frames, kept as a circular
 * buffer of timestamps in seconds. Each recordFrame stores the current time, advances the index
 * and redraws the text. The view is hidden when the settings turn the counter off.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

@SuppressLint("DefaultLocale")
public class SAFpsView extends AppCompatTextView {
    private double[] frameTimes = new double[20];
    private int frameIndex = 0;

    private void setupView() {
        setTypeface(Typeface.MONOSPACE);
        if (!AppSettings.getInstance().isFpsCounterShown()) {
            setVisibility(View.GONE);
        }
    }

    private void updateFpsText() {
        // After recordFrame advances, frameIndex points at the oldest stamp and the slot before it
        // holds the newest. Twenty stamps span 19 intervals, e.g. 0.00 s to 0.38 s gives 19 / 0.38
        // = 50.
        int firstIndex = (frameIndex == 0) ? 19 : frameIndex - 1;
        double deltaTime = frameTimes[firstIndex] - frameTimes[frameIndex];
        // Slots not yet written still hold 0, so early readings are very low. "-" is shown when
        // the time span is not positive.
        String fpsString = (deltaTime > 0.0) ?
                String.format("%d", (int) (1.0 / (deltaTime / 19.0))) : "-";
        setText(String.format("%s%s", getContext().getString(R.string.fps_label), fpsString));
    }

    public void recordFrame() {
        double currentTime = System.nanoTime() / 1_000_000_000.0;
        frameTimes[frameIndex] = currentTime;
        frameIndex = (frameIndex + 1) % 20;
        updateFpsText();
    }

    public void resetFps() {
        setText(String.format("%s%s", getContext().getString(R.string.fps_label), "0"));
        // A fresh array clears all stamps, so the next readings start from zeroed slots as at
        // construction.
        frameTimes = new double[20];
        frameIndex = 0;
    }

    public SAFpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }
}
