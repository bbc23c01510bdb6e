package su.zenlebex.client258_XanDriver.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that shows one icon glyph. The glyph is the text, as looked up by icon name in
 * assets/fonts/fontawesome.json; the glyphs there are Unicode symbols, drawn by the system font.
 */
public class Icon extends TextView {

    public Icon(Context context) {
        this(context, null);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
