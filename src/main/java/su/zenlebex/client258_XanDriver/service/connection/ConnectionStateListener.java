package su.zenlebex.client258_XanDriver.service.connection;

/**
 * Слушатель состояния соединения.
 */
public interface ConnectionStateListener {

    /**
     * Соединение восстановлено.
     */
    void onConnected();

    /**
     * Подключиться не удалось или связь оборвалась с ошибкой.
     */
    void onError(Exception e);

    /**
     * Сервер закрыл соединение.
     */
    void onDisconnected();
}
