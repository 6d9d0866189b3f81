package font;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A text view waiting for a font that is loaded later.
 */
public class FontTarget {

    private final TextView view;

    public FontTarget(TextView view) {
        this.view = view;
    }

    public void applyTypeface(Typeface typeface) {
        view.setTypeface(typeface);
    }
}
