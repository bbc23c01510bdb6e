/*
 * Exercises the main menu's articles screen and its photo report from start to end. A ScreensTest
 * instance supplies the logged-in activity and dispatch peer, and a local HttpServer answers the
 * photo-report endpoints. startHttp builds that server, stores its port as webport and opens the
 * photo report. camera plays the camera app's part for each shot. The server handler records what
 * it accepts in uploads and closed, which the tests compare at the end. close tears down the peer,
 * the server and the file provider's cached roots.
 */
package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.articles.ArticleFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.articles.ArticlesListFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;

/** The main menu's articles and photo report, against the dispatch-server peer and a photo-report HTTP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Used as a helper rather than run here: its start and awaitTop give this class the logged-in
     * activity and peer.
     */
    final ScreensTest screens = new ScreensTest();
    HttpServer http;
    /** the password the photo-report server knows for the driver */
    String serverPassword = "secret";
    /**
     * Copy-on-write lists, because the HttpServer handler adds to them on its own thread while the
     * test thread reads them.
     */
    final List<String> uploads = new CopyOnWriteArrayList<>();
    final List<String> closed = new CopyOnWriteArrayList<>();

    @After
    public void close() throws Exception {
        screens.close();
        // http stays null in tests that never call startHttp.
        if (http != null) http.stop(0);
        // the file provider keeps each test's external-files root; the next test has its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Clicks a button on whatever fragment is on top, which is the main menu in these tests.
     */
    void open(int menuButton) {
        screens.activity.findTopFragment().requireView().findViewById(menuButton).performClick();
    }

    @Test
    public void articleOpenedFromTheListReachesThePageAsHtml() throws Exception {
        screens.start();
        open(R.id.mainMenuArticlesButton);
        ArticlesListFragment articles = screens.awaitTop(ArticlesListFragment.class);
        screens.peer.expect("$ADSLIST");
        // One article, id 5, so the list must end with exactly one row.
        screens.peer.send("$ADSLIST;[{\"id\":5,\"title\":\"Airport\",\"create_date\":\"1700000000\"}]");
        ListView list = articles.requireView().findViewById(R.id.articlesList);
        ServicePeer.await(() -> list.getAdapter().getCount() == 1);

        // performItemClick takes a row view, so the adapter's own view for position 0 is built.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WebView page = screens.awaitTop(ArticleFragment.class).requireView().findViewById(R.id.webView);
        // Opening the article requests it from the server by its id.
        screens.peer.expect("$ADSITEM;5");
        screens.peer.send("$ADSITEM;{\"id\":5,\"title\":\"Airport\",\"create_date\":\"1700000000\",\"content\":\"Queue **open**; gate 3\"}");
        ServicePeer.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The content's **open** must reach the WebView turned into a strong tag, with the rest of
        // the text unchanged.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Queue <strong>open</strong>; gate 3"));
    }

    /** The photo-report endpoints: the password is checked, each upload's file name and the closed uuid kept. */
    void startHttp() throws Exception {
        // Port 0: the system picks a free port, stored as webport once the session is up.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/photos/mobile/", ex -> {
            String path = ex.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so a multipart body holding binary photo data
            // decodes without errors and its text fields can still be searched.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Default reply for any other path under /photos/mobile/; it hands out uuid r1, which
            // uploads and the close have to carry.
            String reply = "{\"status\":\"ok\",\"uuid\":\"r1\"}";
            if (path.endsWith("/auth/")) {
                // A multipart field's value follows a blank line and ends with CRLF, so this
                // matches only a field equal to serverPassword; with "other" the driver's password
                // does not match and the reply is unauthenticated.
                reply = body.contains("\r\n\r\n" + serverPassword + "\r\n") ? "{\"status\":\"authenticated\"}" : "{\"status\":\"unauthenticated\"}";
            } else if (path.endsWith("/upload/")) {
                Matcher file = Pattern.compile("filename=\"([^\"]+)\"").matcher(body);
                // A file name counts only when the same body also carries the uuid r1, so an
                // upload for any other report is not recorded.
                if (file.find() && body.contains("\r\n\r\nr1\r\n")) uploads.add(file.group(1));
                reply = "{\"status\":\"received\"}";
            } else if (path.endsWith("/done/")) {
                // The close is recorded only for report r1.
                if (body.contains("\r\n\r\nr1\r\n")) closed.add("r1");
                reply = "{\"status\":\"done\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 reply, so the response is sent with a
            // fixed length.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        // The session starts after the server, so the port is known when webport is stored, and
        // both happen before the menu button opens the report.
        screens.start();
        App.getPreferences(screens.app).edit().putString("webport", String.valueOf(http.getAddress().getPort())).commit();
        // Granted before the report opens, so the camera permission is already held when shooting
        // starts.
        shadowOf(screens.app).grantPermissions(Manifest.permission.CAMERA);
        open(R.id.mainMenuPhotoReportButton);
    }

    @Test
    public void photoReportUploadsThreePhotosAndClosesTheReport() throws Exception {
        startHttp();
        PhotoReportFragment report = screens.awaitTop(PhotoReportFragment.class);
        Button shoot = report.requireView().findViewById(R.id.shootingButton);
        ServicePeer.await(shoot::isEnabled);
        shoot.performClick();
        // Three shots answered OK fill steps 0 to 2.
        for (int step = 0; step < 3; step++) {
            camera(step, Activity.RESULT_OK);
        }
        // After the last shot the same button becomes the send button; waiting on both its state
        // and its text avoids clicking it early.
        ServicePeer.await(() -> shoot.isEnabled() && shoot.getText().toString().equals(screens.app.getString(R.string.send_photos)));
        shoot.performClick();

        screens.awaitTop(MainMenuFragment.class);
        // Uploads arrive in step order, each named after its step, all for report r1.
        assertEquals(List.of("0.jpg", "1.jpg", "2.jpg"), uploads);
        assertEquals(List.of("r1"), closed);
        assertEquals(screens.app.getString(R.string.photoreport_sent_to_review), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the camera, writes the photo where it was asked to (the file provider's "pictures" path) and answers with the result code; returns the photo's name. */
    String camera(int step, int resultCode) throws Exception {
        // The camera intent is started for result from the activity, so its shadow records it.
        ShadowActivity camera = shadowOf(screens.activity);
        ServicePeer.await(() -> camera.peekNextStartedActivityForResult() != null);
        Intent shot = camera.getNextStartedActivityForResult().intent;
        // The output Uri's path starts with the provider's "pictures" root; stripping it leaves
        // the path inside the app's external pictures directory, e.g. /pictures/x.jpg becomes
        // x.jpg.
        String path = shot.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath().replaceFirst("^/pictures/", "");
        // The file must exist, with a little content, before the result is delivered.
        Files.write(new File(screens.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), path).toPath(), ("photo " + step).getBytes());
        // Delivers the given result code as the camera app would.
        camera.receiveResult(shot, resultCode, new Intent());
        // Returns only the file name, without any subdirectory.
        return new File(path).getName();
    }

    @Test
    public void photoReportContinuesAtTheFirstUnshotStepAfterAReshoot() throws Exception {
        startHttp();
        PhotoReportFragment report = screens.awaitTop(PhotoReportFragment.class);
        Button shoot = report.requireView().findViewById(R.id.shootingButton);
        ServicePeer.await(shoot::isEnabled);
        shoot.performClick();
        camera(0, Activity.RESULT_OK);
        camera(1, Activity.RESULT_OK);
        // Step 2 is cancelled, so it stays unshot.
        camera(2, Activity.RESULT_CANCELED);
        GridView grid = report.requireView().findViewById(R.id.gridview);
        // Tapping the first grid cell reshoots step 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        camera(0, Activity.RESULT_OK);
        // With step 2 still missing, the button offers to continue rather than send.
        ServicePeer.await(() -> shoot.isEnabled() && shoot.getText().toString().equals(screens.app.getString(R.string.continue_photoreport)));

        shoot.performClick();
        // Continuing must go to step 2, the first unshot one, not to the step after the reshot 0.
        assertTrue(camera(2, Activity.RESULT_OK).startsWith("photo_sender_2"));
    }

    @Test
    public void photoReportWithAWrongPasswordShowsTheFailure() throws Exception {
        // Set before startHttp; the handler reads the field on each auth request.
        serverPassword = "other";
        startHttp();
        // String.valueOf turns the absent toast's null into a string, so the polling check does
        // not throw.
        ServicePeer.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Неверный логин или пароль"));
        // After the failed authentication the driver lands back on the main menu.
        screens.awaitTop(MainMenuFragment.class);
    }
}
