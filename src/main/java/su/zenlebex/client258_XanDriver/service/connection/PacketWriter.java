/*
 * Sends text packets to the server over one writer thread that drains a queue, so callers of
 * send() and sendCommand() never block on the socket. init() binds the connection's current
 * writer, and start() spawns a daemon thread for that writer. startKeepAlive() adds a timer that
 * queues a ping after a quiet period. The thread ends when done is set or when init() has swapped
 * in a newer writer, and reset() also drops queued packets. A write failure on the still-current
 * writer closes the socket, so the reading side reports the break.
 */
package su.zenlebex.client258_XanDriver.service.connection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Поток записи пакетов в сокет. Пакет — одна строка UTF-8, оканчивается '\n'.
 * send() только ставит пакет в очередь, поэтому не блокирует вызывающий поток.
 * sendCommand(cmd, args) пишет "$" + cmd + ";" + аргументы через ';', а ';' внутри аргумента
 * передается как \u003B. Запрос с номером выглядит так: "$;<номер>;<команда>;<данные>".
 */
class PacketWriter {

    /**
     * The doubled backslash makes this the literal escape text, backslash included.
     * PacketReader.unescape turns the same text back into ';'.
     */
    static final String SEPARATOR_ESCAPE = "\\u003B";
    /** Пакет поддержания связи, уходит, если за KEEP_ALIVE_INTERVAL ничего не было отправлено */
    static final String KEEP_ALIVE_PACKET = "$PING";
    private static final long KEEP_ALIVE_INTERVAL = 30000;

    private final SkatConnection connection;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile BufferedWriter writer;
    private Thread writerThread;
    private Timer keepAliveTimer;
    private volatile boolean done;
    /**
     * Holds the time of the last write or pong. The writer thread and onPong write it and the
     * timer thread reads it, hence volatile.
     */
    private volatile long lastActivity;

    PacketWriter(SkatConnection connection) throws SkatException {
        this.connection = connection;
        init();
    }

    /**
     * Берет новый поток записи соединения.
     */
    void init() throws SkatException {
        writer = connection.writer;
        if (writer == null) {
            throw new SkatException("Writer is not ready");
        }
        done = false;
    }

    void start() {
        // The thread keeps this stream, so once init() picks up a new writer it sees out != writer
        // and leaves its loop.
        final BufferedWriter out = writer;
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writePackets(out);
            }
        }, "Skat Packet Writer");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    void send(String packet) {
        queue.add(packet);
    }

    void sendCommand(String cmd, String[] args) {
        StringBuilder packet = new StringBuilder("$").append(cmd);
        for (String arg : args) {
            packet.append(';');
            if (arg != null) {
                // A null argument leaves an empty field: cmd "ORD" with args {"1", null} gives
                // "$ORD;1;", and an empty args array gives just "$ORD".
                packet.append(arg.replace(";", SEPARATOR_ESCAPE));
            }
        }
        send(packet.toString());
    }

    synchronized void startKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        lastActivity = System.currentTimeMillis();
        keepAliveTimer = new Timer("Skat KeepAlive", true);
        // The first check runs after 30 s and then every 10 s, so a ping goes out 30 to 40 s after
        // the last write or pong. Writing the ping itself restarts the count.
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastActivity >= KEEP_ALIVE_INTERVAL) {
                    send(KEEP_ALIVE_PACKET);
                }
            }
        }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL / 3);
    }

    /**
     * Сервер на связи: отсчет до следующего пакета поддержания связи начинается заново.
     */
    void onPong() {
        lastActivity = System.currentTimeMillis();
    }

    synchronized void stop() {
        done = true;
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (writerThread != null) {
            // Wakes the thread out of queue.take(), after which it finds done set and exits.
            writerThread.interrupt();
        }
    }

    void reset() {
        stop();
        queue.clear();
    }

    private void writePackets(BufferedWriter out) {
        try {
            while (!done && out == writer) {
                String packet;
                try {
                    packet = queue.take();
                } catch (InterruptedException e) {
                    // An interrupt only sends the loop back to its condition, which ends it after
                    // stop().
                    continue;
                }
                out.write(packet);
                out.write('\n');
                out.flush();
                lastActivity = System.currentTimeMillis();
            }
        } catch (IOException e) {
            // A failure on a stopped or replaced stream is dropped without touching the socket.
            if (!done && out == writer) {
                CrashlyticsLogger.logDebug("skat", "writer: " + e.getMessage());
                // Закрытый сокет прерывает чтение, и PacketReader сообщает о разрыве.
                try {
                    connection.socket.close();
                } catch (Exception ignore) { /* ignore */ }
            }
        }
    }
}
