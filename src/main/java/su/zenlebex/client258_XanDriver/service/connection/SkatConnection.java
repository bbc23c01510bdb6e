/*
 * Keeps one socket link to the server: it opens a plain or TLS socket to the settings' next
 * server, wraps it in a UTF-8 reader and writer, and starts a PacketReader and PacketWriter over
 * them; incoming SkatCommand objects pass through dispatchCommand. sendRequest gives each request
 * a numbered id and stores its MessageSender; the matching reply or a 5 second Handler timeout
 * answers it, and whichever removes the entry first calls the sender. A SID command marks the
 * session authenticated, and if reader and writer startup fails while authenticated, the next
 * connect logs in again by itself. reconnect tears the link down and drops reader and writer so
 * the next connect builds them anew.
 */
package su.zenlebex.client258_XanDriver.service.connection;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;
import su.zenlebex.client258_XanDriver.util.MessageSender;

public class SkatConnection extends ConnectionBase {
    String hostName;
    Socket socket;
    /**
     * Set only after the socket is open, cleared on failure and shutdown; checkState returns it,
     * and sendPacket and sendPacketWithArgs drop packets while it is false.
     */
    private boolean connected = false;
    private boolean authenticated = false;
    PacketReader packetReader;
    PacketWriter packetWriter;
    private String deviceId;
    private String clientInfo;
    /**
     * Sticky flag: set through setShouldReconnect when startup fails after authentication, cleared
     * only by reconnect. connect reads it to decide on an automatic login.
     */
    private boolean shouldReconnect = false;
    /**
     * Request ids start at 0 and rise by one per sendRequest; the decimal string is the key in
     * both maps below.
     */
    private AtomicLong requestCounter = new AtomicLong(0);
    private HashMap<String, MessageSender> pendingCallbacks = new HashMap<>();
    private HashMap<String, Runnable> timeoutTasks = new HashMap<>();
    /**
     * new Handler() binds to the Looper of the constructing thread, so request timeouts run on
     * that thread.
     */
    Handler handler;
    /**
     * Same object as the one passed to the base constructor; login reads the settings device id
     * from it.
     */
    public ConnectionSettings settings2;

    public SkatConnection(ConnectionSettings settings, String deviceId, String clientInfo) {
        super(settings);
        this.settings2 = settings;
        this.deviceId = deviceId;
        this.clientInfo = clientInfo;
        handler = new Handler();
    }

    /**
     * On failure the error goes to every state listener and the method returns without throwing,
     * leaving connected false and the reader and writer unstarted.
     */
    private void openSocket(ConnectionSettings settings) throws SkatException {
        String host = settings.nextServer();
        Integer port = settings.getCurrentPort();

        CrashlyticsLogger.logDebug("skat", String.format("connect to %s:%s", host, port.toString()));
        try {

            SocketAddress socketAddress = new InetSocketAddress(host, port);
            CrashlyticsLogger.logDebug("skat", "Создаем сокет");
            socket = new Socket();
            CrashlyticsLogger.logDebug("skat", "Сокет создат, подключаемся. Таймаут подключения: " + settings.getConnectionTimeout());
            // The timeout from settings is in milliseconds, as Socket.connect takes it.
            socket.connect(socketAddress, settings.getConnectionTimeout());
            if (settings.useSsl) {
                // Wraps the already connected plain socket; autoClose true makes closing the TLS
                // socket close the plain one too.
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
                sslSocket.startHandshake();
                // The handshake alone does not check the host name, so the session is checked with
                // the default verifier; a mismatch closes the socket and throws, which the catch
                // below reports to listeners.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                    sslSocket.close();
                    throw new SSLPeerUnverifiedException(host);
                }
                socket = sslSocket;
            }
            CrashlyticsLogger.logDebug("skat", "Подключение прошло успешно");
            connected = true;
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("skat", "Could not connect to " + host + ":" + port + ".");
            connected = false;
            for (ConnectionStateListener listener : getStateListeners()) {
                listener.onError(e);
            }
        }

        if (!connected) {
            CrashlyticsLogger.logDebug("skat", "Инициализировать сокет не удалось");
            return;
        }
        startReaderWriter();
    }

    private void startReaderWriter() throws SkatException {
        // After reconnect both are null, so this is true again and new reader and writer objects
        // are built; otherwise the existing ones are re-initialised.
        boolean firstInit = packetReader == null || packetWriter == null;
        CrashlyticsLogger.logDebug("SKAT", "Init reader and writer");
        openStreams();
        CrashlyticsLogger.logDebug("SKAT", "Reader and writer inicialized");

        try {
            if (firstInit) {
                packetWriter = new PacketWriter(this);
                packetReader = new PacketReader(this);
                CrashlyticsLogger.logDebug("skat", "reader и writer созданы");
            } else {
                packetWriter.init();
                packetReader.init();
            }

            packetWriter.start();
            packetReader.start();
            CrashlyticsLogger.logDebug("skat", "reader и writer запущены");

            connected = true;

            packetWriter.startKeepAlive();

            // Handlers get onReady only for new reader and writer objects. On re-init,
            // notifyConnected is skipped when shouldReconnect is set, because connect calls it
            // after its own login.
            if (firstInit) {
                for (ConnectionHandler connectionHandler : getConnectionHandlers()) {
                    CrashlyticsLogger.logInfo("skat", "connection create");
                    connectionHandler.onReady(this);
                }
            } else if (!shouldReconnect) {
                packetReader.notifyConnected();
            }

        } catch (SkatException e) {
            e.printStackTrace();
            if (packetWriter != null) {
                try {
                    packetWriter.stop();
                } catch (Throwable ignore) { /* ignore */ }
                packetWriter = null;
            }
            if (packetReader != null) {
                try {
                    packetReader.stop();
                } catch (Throwable ignore) { /* ignore */ }
                packetReader = null;
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignore) { /* ignore */ }
                reader = null;
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignore) { /* ignore */ }
                writer = null;
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e2) { /* ignore */ }
                socket = null;
            }
            // Must run before authenticated is cleared, so an authenticated session that fails to
            // restart gets an automatic login on the next connect.
            setShouldReconnect(authenticated);
            authenticated = false;
            connected = false;
            throw e;
        }
        CrashlyticsLogger.logInfo("SKAT", "Инициализация соединения прошла успешно");
    }

    /**
     * Both directions use UTF-8; an IOException from either stream becomes a SkatException.
     */
    private void openStreams() throws SkatException {
        // Establish the input stream.
        try {
            String encoding = "UTF-8";
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
        } catch (IOException e) {
            throw new SkatException("SkatError establishing connection with server.");
        }
        // Establish the output stream.
        try {
            String encoding = "UTF-8";
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));
        } catch (IOException e) {
            throw new SkatException("SkatError establishing connection with server.");
        }
    }

    /**
     * Can only turn the flag on: a false argument leaves a true flag unchanged.
     */
    private void setShouldReconnect(boolean authenticated) {
        if (!shouldReconnect) {
            shouldReconnect = authenticated;
        }
    }

    @Override
    synchronized public void reconnect() {
        if (packetReader == null || packetWriter == null) return;

        shutdownConnection();
        shouldReconnect = false;
        packetWriter.reset();
        packetWriter = null;
        packetReader.reset();
        packetReader = null;
    }

    @Override
    void dispatchCommand(SkatCommand command) {
        if (command.hasName("SID")) {
            authenticated = true;
        }
        if (command.getRequestNumber() != null) {
            command.getParams();
            String requestNumber = command.getRequestNumber();
            MessageSender sender = pendingCallbacks.remove(requestNumber);
            if (sender != null) {
                try {
                    // Same lock the timeout runnable takes, so the reply and the timeout cannot
                    // report the same request at once.
                    synchronized (sender) {

                        Runnable runnable = timeoutTasks.get(requestNumber);
                        handler.removeCallbacks(runnable);
                        timeoutTasks.remove(requestNumber);

                        if (command.getException() != null) {
                            sender.sendWithRecipients(null, command.getException().errorClass, command.getException().errorArgs);
                        } else {
                            sender.sendWithRecipients(command.getParams().get(0), null, null);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        super.dispatchCommand(command);
    }

    // --------------- commands ------------------------

    @Override
    public boolean checkState() {
        return connected;
    }

    /**
     * Returns at once when the base reports the connection closed. The automatic login runs only
     * after a socket opened and shouldReconnect is set, and needs both credentials non-empty.
     */
    public void connect() throws SkatException {
        if (isClosed())
            return;
        openSocket(settings);
        if (connected && shouldReconnect) {
            try {
                if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                    login(settings.getLogin(), settings.getPassword(), settings.useHashPassword);
                    packetReader.notifyConnected();
                } else {
                    CrashlyticsLogger.logDebug("skat", "не задан логин или пароль");
                }

            } catch (SkatException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAuthorized() {
        return authenticated;
    }

    public void loginWithSettings() throws SkatException {
        if (!settings.getLogin().equals("") && !settings.getPassword().equals("")) {
            login(settings.getLogin(), settings.getPassword(), settings.useHashPassword);
        } else {
            CrashlyticsLogger.logDebug("skat", "не задан логин или пароль");
        }
    }

    /**
     * Sent as a JSON array in the last field of the login packet, e.g.
     * ["noncash.ordpay",...,"cmd.usr_json"].
     */
    private String[] features = {
            "noncash.ordpay",
            "order.no_modify",
            "order.chat",
            "rate.decimalRounding",
            "cmd.usr_json"
    };

    /**
     * With needHash the password is replaced by its CryptoUtils hash; if hashing throws, it keeps
     * the value given. The packet is "$LGN" with semicolon-separated fields: login, password, "a"
     * plus deviceId, lastRates or 0 when there are none, Unix time in seconds (1234567 ms gives
     * 1234), clientInfo, the settings device id and the feature list.
     */
    synchronized public void login(String login, String password, boolean needHash) throws SkatException {
        checkState();

        CrashlyticsLogger.logDebug("skat", "skat login send");
        if (needHash) {
            try {
                password = CryptoUtils.getInstance().hash(password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray jsonArray = new JSONArray();
        for (String it : features)
            jsonArray.put(it);

        if (SkatService.lastRates == null) {
            sendPacket(String.format(Locale.getDefault(), "$LGN;%s;%s;a%s;0;%d;%s;%s;%s", login, password,
                    deviceId, System.currentTimeMillis() / 1000, clientInfo, settings2.getDeviceId(),
                    jsonArray.toString()));
        } else {
            sendPacket(String.format(Locale.getDefault(), "$LGN;%s;%s;a%s;%s;%d;%s;%s;%s", login, password,
                    deviceId, SkatService.lastRates, System.currentTimeMillis() / 1000, clientInfo, settings2.getDeviceId(),
                    jsonArray.toString()));
        }
    }

    public void reloadSettings() {
        settings.resetAttempts();
    }

    /**
     * While disconnected the packet is dropped before the null check, so a null packet only throws
     * on a live link.
     */
    public void sendPacket(String str) {
        if (!checkState()) return;
        Objects.requireNonNull(str, "Packet is null.");
        if (packetWriter == null) {
            CrashlyticsLogger.logDebug("skat", "packetWriter is not ready");
            return;
        }
        packetWriter.send(str);
    }

    public void sendPacketWithArgs(String cmd, String[] args) {
        if (!checkState()) return;
        Objects.requireNonNull(cmd, "Packet is null.");
        if (packetWriter == null) {
            CrashlyticsLogger.logDebug("skat", "packetWriter is not ready");
            return;
        }
        packetWriter.sendCommand(cmd, args);
    }

    /**
     * Unlike sendPacket this does not check connected. The timeout is scheduled before the writer
     * check, so if the writer is null the sender still gets TimeoutException after 5000 ms. The
     * request goes out as a command with an empty name and args id, command, params.
     */
    public void sendRequest(String cmd, String params, MessageSender sender) {
        String num = Long.toString(requestCounter.getAndIncrement());
        pendingCallbacks.put(num, sender);

        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                synchronized (sender) {
                    MessageSender sender = pendingCallbacks.remove(num);
                    timeoutTasks.remove(num);
                    if (sender != null)
                        sender.send(null, "TimeoutException");
                }
            }
        };

        timeoutTasks.put(num, timeout);
        handler.postDelayed(timeoutTasks.get(num), 5000);
        if (packetWriter == null) {
            CrashlyticsLogger.logDebug("skat", "packetWriter is not ready");
            return;
        }
        packetWriter.sendCommand("", new String[]{num, cmd, params});
    }

    /**
     * Clean up all resources, called after disconnecting.
     */
    protected void shutdownConnection() {
        authenticated = false;
        connected = false;

        packetReader.stop();
        CrashlyticsLogger.logDebug("skat", "reader shutdown");

        packetWriter.stop();
        CrashlyticsLogger.logDebug("skat", "writer shutdown");

        try {
            Thread.sleep(150);
        } catch (Exception e) {
            /* ignore */
        }

        CrashlyticsLogger.logDebug("skat", "wait time is end");

        try {
            socket.close();
        } catch (IOException e) {

        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignore) { /* ignore */ }
            reader = null;
        }

        CrashlyticsLogger.logDebug("skat", "rawreader close");

        if (writer != null) {
            try {
                writer.close();
            } catch (Throwable ignore) { /* ignore */ }
            writer = null;
        }
        CrashlyticsLogger.logDebug("skat", "rawwriter close");

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        CrashlyticsLogger.logDebug("skat", "close socket");
    }
}
