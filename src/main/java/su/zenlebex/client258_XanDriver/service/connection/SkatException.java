package su.zenlebex.client258_XanDriver.service.connection;

/**
 * Ошибка соединения с сервером Skat.
 */
public class SkatException extends Exception {

    public SkatException(String message) {
        super(message);
    }
}
