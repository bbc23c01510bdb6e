/*
 * Puts the connection service interface onto one SkatConnection and one ConnectionSettings, both
 * built from the service's SharedPreferences when the manager is created; the same settings object
 * is handed to the connection. Connecting goes through tryConnect, which drops a live link, opens
 * a new one and logs in with the stored credentials if the session is not yet authorized, turning
 * any exception into a false result. The send methods encode their payload as JSON text (a number
 * string, a quoted string or an object's text) and pass it to sendRequest, which answers through
 * the given MessageSender.
 */
package su.zenlebex.client258_XanDriver.service.connection;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.Server;
import su.zenlebex.client258_XanDriver.service.SkatCommandListener;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.MessageSender;

public class ConnectionManager implements ConnectionInterface {

    /**
     * Kept so reloadConfig can re-read settings from the same preference store they were first
     * loaded from.
     */
    private SharedPreferences prefs;
    /**
     * Written by tryToConnect and read straight after by tryConnect. openSocket reports socket
     * errors to state listeners without throwing, so false here only means no exception escaped
     * connect or login.
     */
    private boolean lastConnectFailed;
    public final ConnectionSettings settings;
    public final SkatConnection connection;

    public ConnectionManager(SkatService skatService) {
        prefs = skatService.getPreferences();
        settings = new ConnectionSettings(prefs);
        connection = new SkatConnection(settings, skatService.getCurrentStatus(), skatService.deviceUuid);
    }

    /**
     * Any existing link is torn down first. Because disconnect leaves the reader and writer null,
     * the following connect takes the first-init path, and connection handlers get onReady again.
     */
    private void tryToConnect() throws SkatException {

        lastConnectFailed = false;
        try {
            if (connection.checkState()) {
                CrashlyticsLogger.logDebug("skat", "Текущее подключение активно, отключаемся");
                disconnect();
            }

            CrashlyticsLogger.logDebug("SKAT", "Попытка подключения");

            connection.connect();

            CrashlyticsLogger.logDebug("skat", "is auth: " + connection.isAuthorized());
            if (!connection.checkState()) {
                CrashlyticsLogger.logDebug("skat", "еще не подключены");

            }


            // authenticated only turns true when a SID command arrives, so this login is sent
            // unless a SID has already been seen. An empty login or password skips it.
            if (!connection.isAuthorized() && !settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                connection.login(settings.login, settings.password, settings.useHashPassword);
            }
        } catch (Exception e) {
            CrashlyticsLogger.logDebug("skat", "tryToConnect(): " + e.getMessage());
            lastConnectFailed = true;

        }
    }

    @Override
    public void reset() {
        // Resets the server attempt count in settings, then calls the writer's onPong.
        // packetWriter is null after disconnect, so this needs a started connection.
        connection.reloadSettings();
        connection.packetWriter.onPong();
    }

    @Override
    public void sendNumber(String string, Number number, MessageSender messageSender) {
        try {
            // numberToString throws JSONException for NaN or infinite values. The sender then gets
            // "SendException" with null data instead of a request.
            connection.sendRequest(string, JSONObject.numberToString(number), messageSender);
        } catch (JSONException e) {
            messageSender.send(null, "SendException");
        }
    }

    @Override
    public boolean reloadConfig() {
        CrashlyticsLogger.logDebug("skat", "Перезагружаем конфигурацию");
        settings.reload(prefs);
        // Only re-reads the settings and reports whether they are valid; the open connection is
        // left as it is.
        return settings.isValid();
    }

    @Override
    public List<String> getCredentials() {
        // Order is fixed: index 0 is the login, index 1 the password.
        List<String> cred = new ArrayList<>();
        cred.add(settings.getLogin());
        cred.add(settings.getPassword());
        return cred;
    }

    @Override
    public void disconnect() {
        if (connection.checkState()) {
            CrashlyticsLogger.logDebug("skat", "Disconnect from skat server");
            // reconnect here tears the link down and discards the reader and writer; it does not
            // open a new socket. The next tryConnect does that.
            connection.reconnect();
        }
    }

    @Override
    public void sendPacket(String msg) {
        connection.sendPacket(msg);
    }

    @Override
    public void sendPacketWithArgs(String cmd, String[] args) {
        connection.sendPacketWithArgs(cmd, args);
    }

    @Override
    public void releaseListeners() {
        connection.close();
    }

    @Override
    public boolean tryConnect() throws SkatException {
        tryToConnect();
        return !lastConnectFailed;
    }

    @Override
    public void setCredentials(String login, String password) {
        settings.setLogin(login);
        settings.setPassword(password);
    }

    @Override
    public Server getServer() {
        Server server = new Server();
        // The title only reflects the useReserve flag; host and port come from whichever server
        // the settings currently point at.
        if (!settings.useReserve) {
            server.setTitle("main");
        } else {
            server.setTitle("second");
        }
        server.setHost(settings.getCurrentServer());
        server.setPort(settings.getCurrentPort());
        return server;
    }


    @Override
    public void setErrorListener(ConnectionStateListener listener) {
        // Removing the listener first keeps repeated calls with the same listener from registering
        // it twice.
        if (listener != null)
            connection.removeStateListener(listener);
        connection.addStateListener(listener);
    }

    @Override
    public void sendJson(String cmd, JSONObject order, MessageSender messageSender) {
        connection.sendRequest(cmd, order.toString(), messageSender);
    }

    @Override
    public void sendString(String cmd, String str, MessageSender messageSender) {
        // quote wraps the text in double quotes and escapes it, so hello is sent as "hello".
        connection.sendRequest(cmd, JSONObject.quote(str), messageSender);
    }

    @Override
    public void login() {
        try {
            // Uses the credentials already in settings; a failure is only printed, so callers get
            // no signal.
            connection.loginWithSettings();
        } catch (SkatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSettings(SkatCommandListener listener) {

        // Same remove-then-add step as setErrorListener, so a listener set twice is held once.
        if (listener != null)
            connection.removeCommandListener(listener);
        connection.addCommandListener(listener);
    }

    @Override
    public boolean isSecondary() {
        return settings.useReserve;
    }

}
