package su.zenlebex.client258_XanDriver.service;

import static org.junit.Assert.fail;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import su.zenlebex.client258_XanDriver.App;

/**
 * Test helper: a dispatch-server peer on 127.0.0.1 (one packet a line) and SkatService started and
 * bound in process, as BaseActivity binds it.
 */
public class ServicePeer {
    final ServerSocket server;
    public final List<String> received = new CopyOnWriteArrayList<>();
    volatile PrintWriter out;
    ServiceController<SkatService> controller;

    public ServicePeer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        App.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.getLocalPort()))
                .putString("login", "7").putString("password", "secret").commit();
        Thread reader = new Thread(() -> {
            // one link at a time: the app's next link (a reconnect) is taken when the last one closes
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) received.add(line);
                } catch (IOException ignored) {
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts and binds the service and waits for its $LGN. */
    ISkatService start() {
        controller = Robolectric.buildService(SkatService.class, new Intent()).create().startCommand(0, 1);
        ISkatService service = ISkatService.Stub.asInterface(controller.get().onBind(controller.getIntent()));
        expect("$LGN");
        return service;
    }

    /** start(), then the given packets and SID. */
    public ISkatService login(String... beforeSid) {
        ISkatService service = start();
        for (String packet : beforeSid) send(packet);
        send("$SID;1");
        return service;
    }

    public void send(String packet) {
        out.println(packet);
    }

    public void expect(String prefix) {
        await(() -> received.stream().anyMatch(line -> line.startsWith(prefix)));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not reached");
    }

    /** Closes the peer. The service is not destroyed: Robolectric refuses the GpsStatus call of its onDestroy. */
    public void close() throws IOException {
        server.close();
    }
}
