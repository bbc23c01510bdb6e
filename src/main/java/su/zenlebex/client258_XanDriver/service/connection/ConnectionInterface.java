package su.zenlebex.client258_XanDriver.service.connection;

import java.util.List;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.Server;
import su.zenlebex.client258_XanDriver.service.SkatCommandListener;
import su.zenlebex.client258_XanDriver.util.MessageSender;

public interface ConnectionInterface {

    /**
     * Получение текущего сервера
     */
    Server getServer();

    /**
     * Пытается переподключится к серверу.
     */
    boolean tryConnect() throws SkatException;

    /**
     * Изменяет слушателей ошибок
     */
    void setErrorListener(ConnectionStateListener listener);

    /**
     * Очистка всех слушателей
     */
    public void releaseListeners();

    /**
     * Запись учетных данных
     */
    void setCredentials(String settingsLogin, String settingsPassword);

    void sendJson(String cmd, JSONObject order, MessageSender messageSender);

    /**
     * Получение учетных данных
     */
    List<String> getCredentials();

    /**
     * Отключение от сервера
     */
    public void disconnect();

    /**
     * Перезагрузка конфигурации
     */
    boolean reloadConfig();

    /**
     * Отправка сообщения
     */
    public void sendPacketWithArgs(String cmd, String... args);

    void sendPacket(String msg);

    void sendNumber(String cmd, Number num, MessageSender messageSender);

    void login();

    /**
     * Перегрузка соединения
     */
    public void reset();

    /**
     * Передачи данных
     */
    void sendString(String cmd, String str, MessageSender sender);

    /**
     * Отлавливаем команды от сервера
     */
    void setSettings(SkatCommandListener listener);

    boolean isSecondary();

}
