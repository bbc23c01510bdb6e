package su.zenlebex.client258_XanDriver.service.connection;

/**
 * Получает соединение, когда для него впервые созданы reader и writer.
 */
public interface ConnectionHandler {

    void onReady(SkatConnection connection);
}
