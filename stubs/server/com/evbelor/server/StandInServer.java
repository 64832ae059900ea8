/*
 * Stand-in for the servers the app names (the beat catalogue and downloads, the configuration
 * file, the log intake and the pro API), which cannot be reached here. It serves a folder of
 * beats; every answer is made from the files in it:
 *
 *   NAME.wav          a beat (16-bit PCM WAV); its key is NAME
 *   NAME.properties   its catalogue entry: title, artist, description, genre, price (0 or none:
 *                     free), keynote, keymode, version
 *   evbelor.config    the configuration file (JSON)
 *   logins.properties user=password pairs the log intake accepts
 *
 *   POST /beats, POST /list      the catalogue: a JSON array of the beats (form field
 *                                ApplicationName required)
 *   POST /beats/KEY              a download: the WAV, then the key's bytes and their 4-byte
 *                                little-endian length; for a paid beat the first 48 bytes are the
 *                                44-byte header encrypted (AES/CBC/PKCS5, key and IV the posted
 *                                DeviceKey)
 *   GET  /preview/KEY            the beat's WAV
 *   GET  /config/evbelor.config  the configuration file
 *   POST /logs                   the log intake: asks for basic credentials, then takes a JSON event
 *   POST /users/legacy           the pro API: takes a JSON list of users
 *
 * It prints each request it takes. Start: java StandInServer.java [--port 8765] --folder DIR
 */
package com.evbelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private final File folder;
    private final HttpServer http;
    private final PrintStream log;

    public StandInServer(int port, File folder, PrintStream log) throws IOException {
        this.folder = folder;
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File folder = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--folder")) {
                folder = new File(args[i + 1]);
            }
        }
        if (folder == null || !folder.isDirectory()) {
            System.err.println("usage: java StandInServer.java [--port 8765] --folder DIR");
            System.exit(2);
        }
        StandInServer server = new StandInServer(port, folder, System.out);
        server.start();
        System.out.println("serving " + folder + " at " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            log.println(method + " " + path);
            if (method.equals("POST") && (path.equals("/beats") || path.equals("/list"))) {
                Map<String, String> form = form(body);
                if (!form.containsKey("ApplicationName")) {
                    send(exchange, 400, "ApplicationName missing");
                } else {
                    send(exchange, 200, catalogue());
                }
            } else if (method.equals("POST") && path.startsWith("/beats/")) {
                download(exchange, path.substring("/beats/".length()), form(body));
            } else if (method.equals("GET") && path.startsWith("/preview/")) {
                File wav = beatFile(path.substring("/preview/".length()));
                if (wav == null) {
                    send(exchange, 404, "no such beat");
                } else {
                    send(exchange, 200, Files.readAllBytes(wav.toPath()), "audio/wav");
                }
            } else if (method.equals("GET") && path.equals("/config/evbelor.config")) {
                File config = new File(folder, "evbelor.config");
                if (config.isFile()) {
                    send(exchange, 200, Files.readAllBytes(config.toPath()), "application/json");
                } else {
                    send(exchange, 404, "no configuration");
                }
            } else if (method.equals("POST") && path.equals("/logs")) {
                String user = login(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    log.println("  asked for credentials");
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"logs\"");
                    send(exchange, 401, "credentials needed");
                } else {
                    log.println("  log event from " + user + ": " + new String(body, StandardCharsets.UTF_8));
                    send(exchange, 200, "{}");
                }
            } else if (method.equals("POST") && path.equals("/users/legacy")) {
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    if (header.getKey().toLowerCase().startsWith("x-am-")) {
                        log.println("  " + header.getKey() + ": " + header.getValue().get(0));
                    }
                }
                log.println("  legacy users: " + new String(body, StandardCharsets.UTF_8));
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "not found");
            }
        } catch (Exception e) {
            log.println("  failed: " + e);
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The catalogue entry of each NAME.wav with a NAME.properties, by key. */
    String catalogue() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties") && !name.equals("logins.properties"));
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            String key = file.getName().substring(0, file.getName().length() - ".properties".length());
            File wav = beatFile(key);
            if (wav == null) {
                continue;
            }
            Properties p = properties(file);
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
            int sampleRate = header.getInt(24), byteRate = header.getInt(28), dataSize = header.getInt(40);
            double price = Double.parseDouble(p.getProperty("price", "0"));
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('{')
                .append(field("BeatKey", key)).append(',')
                .append(field("Title", p.getProperty("title", key))).append(',')
                .append(field("Artist", p.getProperty("artist", ""))).append(',')
                .append(field("Description", p.getProperty("description", ""))).append(',')
                .append(field("Genre", p.getProperty("genre", ""))).append(',')
                .append("\"IsPaid\":").append(price > 0).append(',')
                .append("\"Price\":").append(price).append(',')
                .append("\"Length\":").append(byteRate > 0 ? dataSize / byteRate : 0).append(',')
                .append("\"KeyNote\":").append(Integer.parseInt(p.getProperty("keynote", "3"))).append(',')
                .append("\"KeyMode\":").append(Integer.parseInt(p.getProperty("keymode", "0"))).append(',')
                .append("\"SampleRate\":").append(sampleRate).append(',')
                .append(field("CompressionType", "none")).append(',')
                .append(field("PreviewUrl", url() + "/preview/" + key)).append(',')
                .append("\"PontiflexRequired\":false,")
                .append("\"Version\":").append(Integer.parseInt(p.getProperty("version", "1")))
                .append('}');
        }
        return json.append(']').toString();
    }

    private void download(HttpExchange exchange, String key, Map<String, String> form) throws Exception {
        File wav = beatFile(key);
        File entry = new File(folder, key + ".properties");
        if (wav == null || !entry.isFile()) {
            send(exchange, 404, "no such beat");
            return;
        }
        byte[] sound = Files.readAllBytes(wav.toPath());
        if (Double.parseDouble(properties(entry).getProperty("price", "0")) > 0) {
            String deviceKey = form.get("DeviceKey");
            if (deviceKey == null || deviceKey.length() != 16) {
                send(exchange, 403, "DeviceKey needed for a paid beat");
                return;
            }
            byte[] keyBytes = deviceKey.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            System.arraycopy(cipher.doFinal(sound, 0, 44), 0, sound, 0, 48);
        }
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sound);
        out.write(keyBytes);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(keyBytes.length).array());
        send(exchange, 200, out.toByteArray(), "application/octet-stream");
    }

    private File beatFile(String key) {
        File wav = new File(folder, key + ".wav");
        return key.contains("/") || !wav.isFile() ? null : wav;
    }

    /** The user whose basic credentials match logins.properties, or null. */
    private String login(String authorization) throws IOException {
        File logins = new File(folder, "logins.properties");
        if (authorization == null || !authorization.startsWith("Basic ") || !logins.isFile()) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String password = properties(logins).getProperty(pair[0]);
        return pair.length == 2 && pair[1].equals(password) ? pair[0] : null;
    }

    private static Properties properties(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
