package su.zenlebex.client258_XanDriver;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void preferencesAreOneAppWideFile() {
        App.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("login", "7").commit();
        assertEquals("7", App.getPreferences().getString("login", null));
    }
}
