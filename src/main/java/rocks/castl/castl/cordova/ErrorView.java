/*
 * A text view used to show an error. Only the context-only constructor sets the error string
 * resource; the attribute-based constructors leave the text to their attributes.
 */
package rocks.castl.castl.cordova;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import rocks.castl.castl.R;

public class ErrorView extends AppCompatTextView {
    public ErrorView(Context context) {
        super(context);
        setText(R.string.error);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
