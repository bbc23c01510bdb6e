/*
 * Robolectric tests of ISkatService calls against a ServicePeer that plays the dispatch server on
 * 127.0.0.1. Each test logs in, makes calls through the bound service, then waits for the
 * service's packets by prefix in the peer's received list. startOwnTrip is public and static so
 * that TripTest can reuse it. spokenPrice records the raw sound resource of each MediaPlayer
 * created when a trip completes.
 */
package su.zenlebex.client258_XanDriver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

/** The driver's calls of the service that no screen makes, and the spoken price, against a peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {
    private ServicePeer peer;
    private ISkatService service;

    @Before
    public void setUp() throws Exception {
        peer = new ServicePeer();
        // login() answers the service's $LGN with $SID;1.
        service = peer.login();
        // Waiting for $GETSMSTMPLTS means each test starts only after the service has sent it
        // following the SID.
        peer.expect("$GETSMSTMPLTS");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    /**
     * Used only after a later packet has arrived. The peer reads one socket in order, so any
     * earlier packet is already in the list.
     */
    long count(String prefix) {
        return peer.received.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void sosSendsTheLastGpsFixLongitudeFirst() throws Exception {
        // Before any location fix, the alert carries 0;0.
        service.sendAlert();
        peer.expect("$ALERT;0;0");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // The fix goes straight to the service instance's location callback. The next alert then
        // sends longitude before latitude, with six decimals each.
        peer.controller.get().onLocationChanged(fix);
        service.sendAlert();
        peer.expect("$ALERT;37.620000;55.750000");
    }

    @Test
    public void clientIsCalledAtMostOnceInTenSeconds() throws Exception {
        // There are two calls for order 42 in a row. The alert that follows is awaited as a
        // marker, so a second $CLIENTCALL sent before it would already be in the list.
        service.callClient(42);
        service.callClient(42);
        service.sendAlert();
        peer.expect("$ALERT");
        assertEquals(1, count("$CLIENTCALL;42"));
    }

    @Test
    public void busyIsSentAsStateThreeAndFreeAsZero() throws Exception {
        // Busy true is sent as state 3 and false as 0. Waiting for the 0 ensures the 3 sent before
        // it has been recorded.
        service.setBusy(true);
        service.setBusy(false);
        peer.expect("$SETBUSYSTATE;0");
        assertEquals(1, count("$SETBUSYSTATE;3"));
    }

    /** A trip the driver starts without an order: the server learns of it with its tariff, then gives it an id. */
    public static void startOwnTrip(ServicePeer peer, ISkatService service) throws Exception {
        // $RTS delivers rate 12 with minPrice 125. The wait makes the taximeter know that rate
        // before startOwnOrder(12), which must return true.
        peer.send("$RTS;1;{\"id\":12,\"name\":\"City\",\"fare\":50,\"minPrice\":125}");
        ServicePeer.await(() -> peer.controller.get().taximeter.findRate(12) != null);
        assertTrue(service.startOwnOrder(12));
        // The service announces the trip with a $DORD packet that holds only the tariff id.
        peer.expect("$DORD;{\"attributes\":{\"tariff\":{\"id\":12}}}");
    }

    @Test
    public void ownTripIsRegisteredWithItsTariffAndTakesTheServersId() throws Exception {
        startOwnTrip(peer, service);
        // The server's reply $DORD;555 gives the active order its id, and the taximeter must be
        // running.
        peer.send("$DORD;555");
        ServicePeer.await(() -> peer.controller.get().orderState.activeOrder.getId() == 555);
        assertTrue(peer.controller.get().taximeter.isRunning());
    }

    private List<Integer> spokenPrice() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every sound source reports a 100 ms duration with no preparation delay, so each sound
        // can finish within the looper idling below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        startOwnTrip(peer, service);
        // The create listener is set only after startOwnTrip, so only players created from
        // completeTrip on are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        service.completeTrip(0, false);
        // Twenty idles of 200 ms each move the main looper's clock 4 s ahead, which leaves time
        // for the queued 100 ms sounds to play in turn.
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        List<Integer> words = new ArrayList<>();
        // The raw resource id of each player, taken in creation order, forms the spoken word
        // sequence.
        for (MediaPlayer player : players) words.add(shadowOf(player).getSourceResId());
        return words;
    }

    @Test
    public void finishedTripSpeaksItsPriceInWords() throws Exception {
        // With currency usd, 125 is spoken as en_d1, en_hundred, en_d20, en_d5 and then
        // en_dollars, between the price word and the thank-you word.
        App.getPreferences().edit().putString("currency", "usd").commit();
        // the minimum price of the tariff, 125
        assertEquals(List.of(R.raw.en_price, R.raw.en_d1, R.raw.en_hundred, R.raw.en_d20, R.raw.en_d5,
                R.raw.en_dollars, R.raw.en_thank), spokenPrice());
    }

    /** The Ukrainian speaker, chosen by the locale when the service starts, opens with its own price word. */
    @Test
    public void ukrainianSpeakerSaysItsOwnPriceWord() throws Exception {
        App.getPreferences().edit().putString("locale", "uk").commit();
        // The running service already has a SoundPlayer, so a new one is built after uk is stored
        // to pick up that locale.
        peer.controller.get().soundPlayer = new SoundPlayer(peer.controller.get());
        // Only the first spoken word is checked.
        assertEquals(R.raw.uk_price, (int) spokenPrice().get(0));
    }
}
