/*
 * Robolectric test that inflates each app layout with the app theme inside a BaseActivity
 * subclass. It collects every failure instead of stopping at the first, so one run names all
 * broken layouts with their innermost causes.
 */
package su.zenlebex.client258_XanDriver.res;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    /** The graphs' fragments take their service from a BaseActivity. */
    public static class Host extends BaseActivity {
    }

    /** Every layout of the app inflates; the two host layouts also start their navigation graphs. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Host activity = Robolectric.buildActivity(Host.class).create().get();
        // The theme wrapper supplies the SkatTheme_Default attributes that the layout XML
        // resolves.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.SkatTheme_Default));
        List<String> failed = new ArrayList<>();
        int checked = 0;
        // Each public static int field of R.layout is a layout id, which getInt(null) reads.
        for (Field field : R.layout.class.getFields()) {
            // R.layout also holds the libraries' layouts
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) continue;
            // Only files found under src/main/res/layout are counted, and that path is relative to
            // the working directory. If nothing matches there, the check below fails with "no
            // layout found".
            checked++;
            try {
                // The FrameLayout parent gives the root view its layout params, while attachToRoot
                // false keeps the view detached.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (Throwable e) {
                // The innermost cause is reported because the inflater wraps the real error, for
                // example in an InflateException.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(field.getName() + ": " + cause);
            }
        }
        // Stops the test from passing with nothing checked when the file lookup matched no layout.
        assertTrue("no layout found", checked > 0);
        assertTrue("layouts that don't inflate:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
