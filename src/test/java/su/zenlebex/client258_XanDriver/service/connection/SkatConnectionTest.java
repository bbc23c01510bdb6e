package su.zenlebex.client258_XanDriver.service.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.MessageSender;

@RunWith(RobolectricTestRunner.class)
public class SkatConnectionTest {

    /**
     * Every command the manager hands to its settings listener, in arrival order.
     */
    private final BlockingQueue<SkatCommand> commands = new LinkedBlockingQueue<>();
    /**
     * "connected", "error" or "disconnected" per state event.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    /**
     * One entry per request answer: the data, the error class and the error arguments.
     */
    private final BlockingQueue<List<Object>> replies = new LinkedBlockingQueue<>();

    private final MessageSender sender = new MessageSender() {
        @Override
        public void sendWithRecipients(String data, String errorClass, List<String> errorArgs) {
            // A success reply gives [data, null, null]; an error reply gives [null, class, args].
            replies.add(Arrays.asList(data, errorClass, errorArgs));
        }
    };

    private ConnectionManager connect(int port, String password) throws Exception {
        SharedPreferences prefs = App.getPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are stored before the manager is built.
        prefs.edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", "drv").putString("password", password).commit();
        // Built without create(); the test sets the two fields it needs directly.
        SkatService service = Robolectric.buildService(SkatService.class).get();
        service.preferences = prefs;
        service.deviceUuid = "uuid-1";
        ConnectionManager manager = new ConnectionManager(service);
        manager.setSettings(commands::add);
        manager.setErrorListener(new ConnectionStateListener() {
            @Override
            public void onConnected() {
                states.add("connected");
            }

            @Override
            public void onError(Exception e) {
                states.add("error");
            }

            @Override
            public void onDisconnected() {
                states.add("disconnected");
            }
        });
        manager.tryConnect();
        return manager;
    }

    private SkatCommand next(String name) throws InterruptedException {
        // One 10 s deadline for the whole search; each poll waits only for the time left, and once
        // that is used up poll returns null and the test fails.
        long end = System.currentTimeMillis() + 10000;
        SkatCommand command;
        while ((command = commands.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (command.hasName(name)) return command;
        }
        fail("no " + name + " from the server");
        // fail always throws; this return is there only because the method must return a value.
        return null;
    }

    /** The stand-in server of stubs/server: a wrong password gets ERR;notlogin, the right one SID. */
    @Test
    public void loginThroughStandInServer() throws Exception {
        // Runs the server's single Java source file with the current JVM; port 0 lets the system
        // pick a free port, which the server prints.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/DispatchServer.java", "--port", "0", "--login", "drv", "--password", "pw")
                .redirectErrorStream(true).start();
        BlockingQueue<String> log = new LinkedBlockingQueue<>();
        // Server output goes into `log` from its own thread; as a daemon thread it cannot keep the
        // test JVM alive.
        Thread drain = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream()))
                .lines().forEach(log::add));
        drain.setDaemon(true);
        drain.start();
        try {
            String listening = log.poll(30, TimeUnit.SECONDS);
            assertTrue(String.valueOf(listening), listening != null && listening.contains("listening on 127.0.0.1:"));
            int port = Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1).trim());

            ConnectionManager wrong = connect(port, "bad");
            assertEquals(Arrays.asList("notlogin", "Wrong login or password"), next("ERR").getParams());
            // Detaches the first manager before the second one is connected.
            wrong.releaseListeners();

            ConnectionManager app = connect(port, "pw");
            assertEquals("session-1", next("SID").getParams().get(0));
            assertTrue(app.connection.isAuthorized());
            String line;
            // Skips server log lines until the login the server received, marked "<<
            // $LGN;drv;pw;a0;".
            do {
                line = log.poll(10, TimeUnit.SECONDS);
            } while (line != null && !line.contains("<< $LGN;drv;pw;a0;"));
            // The login line must end with the device uuid, an empty field and the JSON list of
            // features.
            assertTrue(String.valueOf(line), line != null && line.endsWith(";uuid-1;;[\"noncash.ordpay\",\"order.no_modify\",\"order.chat\",\"rate.decimalRounding\",\"cmd.usr_json\"]"));
            app.releaseListeners();
        } finally {
            // In finally, so the server process is stopped even when an assertion fails.
            server.destroy();
        }
    }

    /** Packets both ways through PacketWriter/PacketReader, request replies, then a dropped link. */
    @Test
    public void framingRepliesAndReconnectAfterDroppedLink() throws Exception {
        // Port 0 with backlog 1 on loopback; the 10 s timeouts make a missing connection or line
        // fail the test instead of hanging it.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(10000);
            ConnectionManager app = connect(peer.getLocalPort(), "pw");
            Socket link = peer.accept();
            link.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8);
            assertTrue(in.readLine().startsWith("$LGN;drv;pw;"));

            app.sendPacketWithArgs("SMS", new String[]{"12", "a;b", ""});
            assertEquals("$SMS;12;a\\u003Bb;", in.readLine());
            // Requests are numbered per manager in send order, so the JSON request gets 0 and the
            // string request below gets 1, and the string goes out JSON-quoted as "7".
            app.sendJson("CHATSEND", new JSONObject().put("t", "x;y"), sender);
            assertEquals("$;0;CHATSEND;{\"t\":\"x\\u003By\"}", in.readLine());
            app.sendString("SETPROFILE", "7", sender);
            assertEquals("$;1;SETPROFILE;\"7\"", in.readLine());

            // Three server lines: an SMS with an escaped ';', a success reply to request 0 with an
            // empty error field, and an error reply to request 1 with JSON error arguments.
            out.write("$SMS;0;a\\u003Bb;\n$;0;CHATSEND;;{\"m\":\"ok;1\"}\n$;1;SETPROFILE;ProfileException;[\"busy\"]\n");
            out.flush();
            SkatCommand sms = next("SMS");
            assertEquals(Arrays.asList("0", "a;b", ""), sms.getParams());
            assertNull(sms.getRequestNumber());
            // The reply data keeps its raw ';' ("ok;1"), so everything after the error field is
            // taken as the data.
            assertEquals(Arrays.asList("{\"m\":\"ok;1\"}", null, null), replies.poll(10, TimeUnit.SECONDS));
            assertEquals(Arrays.asList(null, "ProfileException", Arrays.asList("busy")), replies.poll(10, TimeUnit.SECONDS));

            // Closing the server end makes the app's reader see the end of the stream, which must
            // be reported as "disconnected".
            link.close();
            assertEquals("disconnected", states.poll(10, TimeUnit.SECONDS));
            assertFalse(app.connection.checkState());
            // Reconnecting on the same ServerSocket must send the login again.
            app.tryConnect();
            try (Socket again = peer.accept()) {
                again.setSoTimeout(10000);
                BufferedReader in2 = new BufferedReader(new InputStreamReader(again.getInputStream(), StandardCharsets.UTF_8));
                assertTrue(in2.readLine().startsWith("$LGN;drv;pw;"));
                assertTrue(app.connection.checkState());
            }
            app.releaseListeners();
        }
    }

    /** After the server's ERR;needssl, the next start opens TLS on the port it named instead of sending the login in clear. */
    @Test
    public void linkIsEncryptedOnceTheServerAsksForSsl() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(10000);
            // With useSsl set, the link goes to sslPort; the plain port passed to connect below is
            // 1.
            App.getPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("useSsl", true).putInt("sslPort", peer.getLocalPort()).commit();
            BlockingQueue<Integer> firstByte = new LinkedBlockingQueue<>();
            Thread accept = new Thread(() -> {
                try (Socket link = peer.accept()) {
                    // Records the first byte the client sends; -1 if the read fails or the stream
                    // ends at once.
                    firstByte.add(link.getInputStream().read());
                } catch (Exception e) {
                    firstByte.add(-1);
                }
            });
            accept.start();
            ConnectionManager app = connect(1, "pw");
            // 0x16 opens a TLS handshake record; a plain link would start with '$' of $LGN
            assertEquals(Integer.valueOf(0x16), firstByte.poll(10, TimeUnit.SECONDS));
            // The listener closes after one byte, so the handshake cannot finish and the manager
            // reports "error".
            assertEquals("error", states.poll(10, TimeUnit.SECONDS));
            app.releaseListeners();
        }
    }

    /** A request made while no link is up is answered by the timeout, like an unanswered one. */
    @Test
    public void requestWithoutLinkTimesOut() throws Exception {
        int port;
        // The port is closed again right away, so nothing listens there and connecting fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        ConnectionManager app = connect(port, "pw");
        assertEquals("error", states.poll(10, TimeUnit.SECONDS));
        app.sendJson("CHATSEND", new JSONObject().put("t", "x"), sender);
        // Runs 5 s of main-looper time with no answer; the reply must be queued by then, since
        // poll() does not wait.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(null, "TimeoutException", null), replies.poll());
        app.releaseListeners();
    }
}
