package su.zenlebex.client258_XanDriver.service.connection;

import java.io.BufferedReader;
import java.io.IOException;

import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Поток чтения пакетов сервера. Каждая строка — один пакет, начальный '$' отбрасывается.
 * Ответ на запрос с номером: "$;<номер>;<команда>;<класс ошибки>;<данные>" (данные могут содержать ';').
 * Обычная команда: "$<команда>;<параметр>;…", пустые параметры в конце сохраняются.
 * \u003B в полях превращается обратно в ';'. Команды передаются соединению в этом же потоке.
 * Если сервер закрыл соединение или чтение прервалось, соединение сбрасывается через reconnect(),
 * а слушатели получают onDisconnected() или onError().
 */
class PacketReader {

    private final SkatConnection connection;
    private volatile BufferedReader reader;
    private volatile boolean done;

    PacketReader(SkatConnection connection) throws SkatException {
        this.connection = connection;
        init();
    }

    /**
     * Берет новый поток чтения соединения.
     */
    void init() throws SkatException {
        reader = connection.reader;
        if (reader == null) {
            throw new SkatException("Reader is not ready");
        }
        done = false;
    }

    void start() {
        final BufferedReader in = reader;
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readPackets(in);
            }
        }, "Skat Packet Reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Останавливает чтение. Можно вызывать из потока чтения (например, при обработке KICK):
     * такая остановка о разрыве не сообщает.
     */
    void stop() {
        done = true;
    }

    void reset() {
        done = true;
        reader = null;
    }

    void notifyConnected() {
        for (ConnectionStateListener listener : connection.getStateListeners()) {
            listener.onConnected();
        }
    }

    private void readPackets(BufferedReader in) {
        Exception error = null;
        try {
            String line;
            while (!done && in == reader && (line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                connection.dispatchCommand(parse(line));
            }
        } catch (IOException e) {
            error = e;
        }
        if (done || in != reader) {
            return;
        }
        CrashlyticsLogger.logDebug("skat", "Соединение разорвано: " + error);
        connection.reconnect();
        for (ConnectionStateListener listener : connection.getStateListeners()) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onDisconnected();
            }
        }
    }

    static SkatCommand parse(String line) {
        if (line.startsWith("$")) {
            line = line.substring(1);
        }
        if (line.startsWith(";")) {
            String[] parts = line.substring(1).split(";", 4);
            String[] reply = {"", "", "", ""};
            for (int i = 0; i < parts.length; i++) {
                reply[i] = unescape(parts[i]);
            }
            return new SkatCommand(reply);
        }
        String[] fields = line.split(";", -1);
        String[] params = new String[fields.length - 1];
        for (int i = 0; i < params.length; i++) {
            params[i] = unescape(fields[i + 1]);
        }
        return new SkatCommand(fields[0], params);
    }

    private static String unescape(String field) {
        return field.replace(PacketWriter.SEPARATOR_ESCAPE, ";");
    }
}
