/*
 * Holds what every connection shares: settings, the socket's reader and writer, and three listener
 * lists in copy-on-write lists that can be iterated while other threads add or remove.
 * dispatchCommand passes a server command to each command listener, catching exceptions per
 * listener. Subclasses supply checkState and reconnect. close sets the closed flag, then calls
 * reconnect, then empties all three lists, so isClosed already reports true while reconnect runs.
 */
package su.zenlebex.client258_XanDriver.service.connection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.service.SkatCommandListener;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Общая часть соединения: настройки, потоки сокета и списки слушателей.
 */
public abstract class ConnectionBase {

    /**
     * Not final, so a subclass may replace it after construction.
     */
    protected ConnectionSettings settings;
    /** Входной поток сокета, его читает PacketReader */
    BufferedReader reader;
    /** Выходной поток сокета, в него пишет PacketWriter */
    BufferedWriter writer;

    /**
     * Copy-on-write: each add or remove copies the array, and each loop walks a snapshot, so a
     * listener removed mid-loop is still called once.
     */
    private final List<ConnectionStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<>();
    private final List<SkatCommandListener> commandListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a close on one thread is seen by isClosed on another without locking.
     */
    private volatile boolean closed = false;

    protected ConnectionBase(ConnectionSettings settings) {
        this.settings = settings;
    }

    public Iterable<ConnectionStateListener> getStateListeners() {
        return stateListeners;
    }

    public void addStateListener(ConnectionStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(ConnectionStateListener listener) {
        stateListeners.remove(listener);
    }

    public Iterable<ConnectionHandler> getConnectionHandlers() {
        return connectionHandlers;
    }

    public void addCommandListener(SkatCommandListener listener) {
        commandListeners.add(listener);
    }

    public void removeCommandListener(SkatCommandListener listener) {
        commandListeners.remove(listener);
    }

    /**
     * Передает команду сервера всем слушателям команд. Ошибка одного слушателя не мешает остальным.
     */
    void dispatchCommand(SkatCommand command) {
        // Iterates a snapshot, so a listener that removes itself inside onCommand does not break
        // the loop.
        for (SkatCommandListener listener : commandListeners) {
            try {
                listener.onCommand(command);
            } catch (Exception e) {
                CrashlyticsLogger.logException("skat", e);
            }
        }
    }

    public abstract boolean checkState();

    public abstract void reconnect();

    boolean isClosed() {
        return closed;
    }

    /**
     * Закрывает соединение насовсем: разрывает связь и забывает всех слушателей.
     */
    void close() {
        closed = true;
        // Runs after the flag is set, while the listeners are still registered, so any listener
        // reconnect calls is still present.
        reconnect();
        // Cleared only after reconnect; from here on dispatchCommand reaches no one.
        stateListeners.clear();
        connectionHandlers.clear();
        commandListeners.clear();
    }
}
