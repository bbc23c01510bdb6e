/*
 * Stand-in for the dispatch server, for running and trying the app on this machine.
 * It is not a dispatch system: it logs what the app sends, lets the app log in, answers numbered
 * requests with success, and passes on whatever lines you type (or put in a script file).
 *
 * Usage (JDK 17+, no dependencies):
 *   java stubs/server/DispatchServer.java --port 1050 --login LOGIN --password PASSWORD
 *        [--http-port 8080] [--photo-dir photo-reports] [--settings-dir settings-codes] [--script FILE]
 *
 *   --port        TCP port on 127.0.0.1 for the app (app prefs: mainServer=127.0.0.1, mainPort=<port>)
 *   --login       login the app must send in $LGN (app pref "login")
 *   --password    password as the app sends it in $LGN (app pref "password"; with useHashPassword
 *                 the app sends a hash, which this log shows)
 *   --http-port   serve the photo-report HTTP endpoints on 127.0.0.1 (app pref webport=<http-port>)
 *   --photo-dir   folder for uploaded photo-report files (default: photo-reports)
 *   --settings-dir  folder of settings codes served over HTTP: a file named by the code holds the
 *                 settings string (default: settings-codes)
 *   --script      file of lines sent to the app after each successful login (blank lines and
 *                 lines starting with '#' are skipped)
 *
 * Wire format (one UTF-8 line per packet, '\n' at the end, a ';' inside a field travels as \u003B):
 *   app -> server:  $NAME;field;...            numbered request: $;<number>;<NAME>;<payload>
 *   server -> app:  $NAME;param;...            reply:            $;<number>;<NAME>;<error class>;<payload>
 * $LGN with the right login and password gets SERVERINFO, USR_JSON, SETTINGS, ORDERTIMES, RGNSLST and
 * then SID; a wrong one gets ERR;notlogin;<text>. A numbered request gets a success reply with the
 * same number and name that echoes the payload; in a CHATSEND reply the message without an id gets
 * one, a running number, as a dispatch server gives each chat message its own. Every line typed on
 * standard input goes to all connected apps as is (a '$' is put in front when missing), e.g.
 *   ORDJSON;{"orderId":101,"attributes":{"status":1,"from":"Main st 1","to":"Station"}}
 *   ORDST;101;4      SMS;0;Hello      RGN;1;3;2      ADS;1
 * Every line the app sends is printed with "<<", every line sent to it with ">>".
 *
 * HTTP (photo report): POST /photos/mobile/auth/ (username, password) -> {"status":"authenticated"}
 * or {"status":"unauthenticated"}; GET /photos/mobile/uuid/ -> {"status":"ok","uuid":...};
 * POST /photos/mobile/uuid/upload/ (uuid, index, file) -> {"status":"received"}, the file kept as
 * <photo-dir>/<uuid>/<file name>; POST /photos/mobile/uuid/done/ (uuid) -> {"status":"done"}.
 *
 * HTTP (settings by code, app pref settingsUrl=http://127.0.0.1:<http-port>/): GET /<code> -> the
 * first line of <settings-dir>/<code>; 404 when there is no such file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatchServer {

    static String login;
    static String password;
    static List<String> script = new ArrayList<>();
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static final AtomicInteger sessions = new AtomicInteger();
    static final AtomicInteger chatMessageIds = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--port") || !opts.containsKey("--login") || !opts.containsKey("--password")) {
            System.err.println("usage: java stubs/server/DispatchServer.java --port PORT --login LOGIN --password PASSWORD"
                    + " [--http-port PORT] [--photo-dir DIR] [--settings-dir DIR] [--script FILE]");
            System.exit(2);
        }
        login = opts.get("--login");
        password = opts.get("--password");
        if (opts.containsKey("--script")) {
            for (String line : Files.readAllLines(Paths.get(opts.get("--script")), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) script.add(line);
            }
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (opts.containsKey("--http-port")) {
            startHttp(new InetSocketAddress(local, Integer.parseInt(opts.get("--http-port"))),
                    Paths.get(opts.getOrDefault("--photo-dir", "photo-reports")),
                    Paths.get(opts.getOrDefault("--settings-dir", "settings-codes")));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(opts.get("--port")), 50, local);
        log("listening on 127.0.0.1:" + server.getLocalPort());

        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    if (clients.isEmpty()) log("no app connected, not sent: " + line);
                    for (Client c : clients) c.send(line);
                }
            } catch (IOException e) {
                log("stdin: " + e);
            }
        }, "console");
        console.setDaemon(true);
        console.start();

        while (true) {
            Socket socket = server.accept();
            Client client = new Client(socket);
            clients.add(client);
            new Thread(client::run, "client-" + socket.getPort()).start();
        }
    }

    static synchronized void log(String text) {
        System.out.println(LocalTime.now().withNano(0) + " " + text);
    }

    static class Client {
        final Socket socket;
        final BufferedWriter out;
        final String peer;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        synchronized void send(String line) {
            if (!line.startsWith("$")) line = "$" + line;
            try {
                out.write(line);
                out.write('\n');
                out.flush();
                log(peer + " >> " + line);
            } catch (IOException e) {
                log(peer + " send failed: " + e.getMessage());
            }
        }

        void run() {
            log(peer + " connected");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    log(peer + " << " + line);
                    handle(line);
                }
            } catch (IOException e) {
                log(peer + " " + e.getMessage());
            } finally {
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
                log(peer + " disconnected");
            }
        }

        void handle(String line) {
            String packet = line.startsWith("$") ? line.substring(1) : line;
            if (packet.startsWith(";")) {
                // numbered request: ;<number>;<NAME>;<payload>
                String[] parts = packet.substring(1).split(";", 3);
                if (parts.length >= 2 && !parts[0].isEmpty()) {
                    String payload = parts.length > 2 ? parts[2] : "";
                    if (parts[1].equals("CHATSEND")) {
                        payload = payload.replaceFirst("\"message\":\\{(?!\"id\"|\\})", "\"message\":{\"id\":\"" + chatMessageIds.incrementAndGet() + "\",");
                    }
                    send("$;" + parts[0] + ";" + parts[1] + ";;" + payload);
                }
                return;
            }
            String[] fields = packet.split(";", -1);
            if (fields[0].equals("LGN")) {
                if (fields.length > 2 && fields[1].equals(login) && fields[2].equals(password)) {
                    startSession();
                } else {
                    send("$ERR;notlogin;Wrong login or password");
                }
            }
        }

        void startSession() {
            send("$SERVERINFO;{\"version\":\"1.0.0\",\"features\":[]}");
            send("$USR_JSON;{\"id\":1,\"code\":\"" + login.replace("\"", "") + "\",\"name\":\"Driver " + login.replace("\"", "")
                    + "\",\"cityId\":1,\"cityName\":\"City\",\"serviceId\":1,\"serviceName\":\"Taxi\",\"queueId\":1,"
                    + "\"queueName\":\"Main\",\"priority\":0,\"rating\":\"5\",\"bonusBalance\":0}");
            send("$SETTINGS;ping_timeout=60;gps_interval=30");
            send("$ORDERTIMES;5,10,15");
            send("$RGNSLST;1,Center;2,North");
            send("$SID;session-" + sessions.incrementAndGet());
            for (String line : script) send(line);
        }
    }

    // ---------------------------------------------------------------- photo report and settings by code over HTTP

    static void startHttp(InetSocketAddress address, Path photoDir, Path settingsDir) throws IOException {
        HttpServer http = HttpServer.create(address, 0);
        http.createContext("/", ex -> {
            Path file = settingsDir.resolve(ex.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            reply(ex, lines.isEmpty() ? "" : lines.get(0));
        });
        http.createContext("/photos/mobile/auth/", ex -> {
            Map<String, Part> form = readForm(ex);
            boolean ok = login.equals(text(form, "username")) && password.equals(text(form, "password"));
            reply(ex, ok ? "{\"status\":\"authenticated\"}" : "{\"status\":\"unauthenticated\"}");
        });
        http.createContext("/photos/mobile/uuid/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/photos/mobile/uuid/upload/")) {
                Map<String, Part> form = readForm(ex);
                Part file = form.get("file");
                if (file == null) {
                    reply(ex, "{\"status\":\"error\",\"message\":\"no file\"}");
                    return;
                }
                String name = file.filename == null ? text(form, "index") + ".jpg" : Paths.get(file.filename).getFileName().toString();
                Path dir = photoDir.resolve(text(form, "uuid").replaceAll("[^A-Za-z0-9-]", "_"));
                Files.createDirectories(dir);
                Files.write(dir.resolve(name), file.body);
                log("photo report: saved " + dir.resolve(name) + " (" + file.body.length + " bytes)");
                reply(ex, "{\"status\":\"received\"}");
            } else if (path.equals("/photos/mobile/uuid/done/")) {
                log("photo report done: " + text(readForm(ex), "uuid"));
                reply(ex, "{\"status\":\"done\"}");
            } else {
                reply(ex, "{\"status\":\"ok\",\"uuid\":\"" + UUID.randomUUID() + "\"}");
            }
        });
        http.start();
        log("photo report HTTP on 127.0.0.1:" + http.getAddress().getPort() + ", files in " + photoDir.toAbsolutePath()
                + "; settings codes from " + settingsDir.toAbsolutePath());
    }

    static class Part {
        String filename;
        byte[] body;
    }

    static String text(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null ? "" : new String(part.body, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + json);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** multipart/form-data fields by name */
    static Map<String, Part> readForm(HttpExchange ex) throws IOException {
        Map<String, Part> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] data = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            int bodyEnd = next - 2; // CRLF before the delimiter
            part.body = java.util.Arrays.copyOfRange(data, headerEnd + 4, Math.max(headerEnd + 4, bodyEnd));
            if (name != null) form.put(name, part);
            pos = next;
        }
        return form;
    }

    static String attribute(String headers, String key) {
        for (String item : headers.split("[;\r\n]")) {
            item = item.trim();
            if (item.startsWith(key + "=")) return item.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
