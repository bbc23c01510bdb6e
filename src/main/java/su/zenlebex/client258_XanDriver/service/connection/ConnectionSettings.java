package su.zenlebex.client258_XanDriver.service.connection;

import android.content.SharedPreferences;

import su.zenlebex.client258_XanDriver.util.CommonUtils;

/**
 * Настройки подключения из preferences: основной и резервный сервер, учетные данные.
 * Каждый сервер получает ATTEMPTS_PER_SERVER попыток подряд, затем nextServer() переходит на другой
 * (если резервный задан). Удачный вход (SID) сбрасывает счетчик, и сервер остается прежним.
 */
public class ConnectionSettings {

    private static final int ATTEMPTS_PER_SERVER = 3;
    private static final int DEFAULT_PORT = 1050;
    private static final int CONNECTION_TIMEOUT = 15000;

    private final SharedPreferences prefs;
    private String mainServer;
    private String mainPort;
    private String reservServer;
    private String reservPort;
    public String login;
    public String password;
    public boolean useHashPassword;
    /** после ERR;needssl от сервера: шифрованное подключение на порт, который он назвал */
    public boolean useSsl;
    private int sslPort;
    /** true, пока текущий сервер резервный */
    public boolean useReserve = false;
    private int attempts = 0;

    public ConnectionSettings(SharedPreferences prefs) {
        this.prefs = prefs;
        reload(prefs);
    }

    public void reload(SharedPreferences prefs) {
        mainServer = prefs.getString("mainServer", "");
        mainPort = prefs.getString("mainPort", "");
        reservServer = prefs.getString("reservServer", "");
        reservPort = prefs.getString("reservPort", "");
        login = prefs.getString("login", "");
        password = prefs.getString("password", "");
        useHashPassword = prefs.getBoolean("useHashPassword", false);
        useSsl = prefs.getBoolean("useSsl", false);
        sslPort = prefs.getInt("sslPort", DEFAULT_PORT);
        if (CommonUtils.isEmpty(reservServer)) {
            useReserve = false;
        }
    }

    /**
     * Хватает ли данных для подключения.
     */
    public boolean isValid() {
        return !CommonUtils.isEmpty(mainServer) && !CommonUtils.isEmpty(mainPort)
                && !CommonUtils.isEmpty(login) && !CommonUtils.isEmpty(password);
    }

    /**
     * Сервер для очередной попытки подключения.
     */
    public synchronized String nextServer() {
        if (attempts >= ATTEMPTS_PER_SERVER) {
            attempts = 0;
            useReserve = !useReserve && !CommonUtils.isEmpty(reservServer);
        }
        attempts++;
        return getCurrentServer();
    }

    public synchronized void resetAttempts() {
        attempts = 0;
    }

    public String getCurrentServer() {
        return useReserve ? reservServer : mainServer;
    }

    public Integer getCurrentPort() {
        if (useSsl) {
            return sslPort;
        }
        try {
            return Integer.valueOf(useReserve ? reservPort : mainPort);
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Идентификатор сессии, сохраненный после прошлого SID, чтобы сервер продолжил ее.
     */
    public String getDeviceId() {
        return prefs.getString("sid", "");
    }
}
