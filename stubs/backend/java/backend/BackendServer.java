/*
 * Stand-in for the app's backend, which can't be had here: a small HTTPS server written from the
 * app's callers. It answers on 127.0.0.1:443 for the three host names the app uses (the hosts
 * file next to it points them here) with the data in data.json: auth, book, v1/device, device,
 * and the audio and image files that the book data names.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    public static final int PORT = 443;
    /** The password the app's DecryptAudioFile uses for the audio files. */
    private static final String AUDIO_PASSWORD = "AUDIO_PASSWORD_PLACEHOLDER";
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;
    /** The audio files are 8 kHz, 8-bit mono WAV: 8000 bytes a second. */
    private static final int SAMPLE_RATE = 8000;

    private final JSONObject data;
    private final HttpsServer server;
    /** token -> e-mail and expiry */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** e-mail -> device of the last login */
    private final Map<String, String> lastDevice = new ConcurrentHashMap<>();
    /** device -> e-mail of the token it registered with, or "" */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    public BackendServer(Path dataFile, Path keyStore) throws Exception {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    /** Starts with the data file and key store of a checkout, as the README's command does. */
    public static BackendServer startDefault() throws Exception {
        BackendServer backend = new BackendServer(Paths.get("stubs/backend/data.json"), Paths.get("target/backend/keystore.p12"));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** How many requests reached the path, for the tests. */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** The device each registration came from, with the user of its token ("" for none). */
    public Map<String, String> registrations() {
        return registrations;
    }

    /** Forgets every token, as after their expiry. */
    public void expireTokens() {
        tokens.clear();
    }

    public static void main(String[] args) throws Exception {
        startDefault();
        System.out.println("Backend em https://127.0.0.1:" + PORT + " (api.portal.example, api.audiobook-portal.example, api.audiobook.example)");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String route = exchange.getRequestMethod() + " " + path;
            if (route.equals("POST /auth")) {
                auth(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (route.equals("GET /book")) {
                books(exchange);
            } else if (route.equals("POST /v1/device")) {
                String user = userOfToken(exchange);
                registrations.put(String.valueOf(exchange.getRequestHeaders().getFirst("deviceID")), user == null ? "" : user);
                json(exchange, 200, new JSONObject().put("status", "success"));
            } else if (route.equals("POST /device")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject user = findUser(request.optString("email"));
                boolean same = user != null && request.optString("device").equals(lastDevice.get(user.getString("email")));
                json(exchange, 200, new JSONObject().put("status", same ? "OK" : "NO_AUTH"));
            } else if (path.startsWith("/files/audio/") && exchange.getRequestMethod().equals("GET")) {
                JSONObject audio = findAudio(path.substring("/files/audio/".length()).replace(".mp3", ""));
                if (audio == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/mpeg", files.computeIfAbsent(path, p -> encryptedAudio(audio.optInt("duration"))));
                }
            } else if (path.startsWith("/files/images/") && exchange.getRequestMethod().equals("GET")) {
                String name = path.substring("/files/images/".length());
                boolean gif = name.endsWith(".gif");
                send(exchange, 200, gif ? "image/gif" : "image/png", files.computeIfAbsent(path, p -> image(name, gif)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Login by e-mail or influx code; a wrong one answers 401 with code 0. */
    private void auth(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject user = findUser(request.optString("login"));
        if (user == null || !user.getString("password").equals(request.optString("password"))) {
            json(exchange, 401, new JSONObject().put("status", "error").put("code", 0).put("message", "Login ou senha inválidos"));
            return;
        }
        String token = UUID.randomUUID().toString();
        String email = user.getString("email");
        tokens.put(token, new Object[]{email, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS});
        if (!request.optString("device").isEmpty()) {
            lastDevice.put(email, request.optString("device"));
        }
        JSONObject answer = new JSONObject(user.toString());
        answer.remove("password");
        answer.put("token", token);
        if (!request.optString("deviceName").isEmpty()) {
            answer.put("deviceName", request.optString("deviceName"));
        }
        json(exchange, 200, new JSONObject().put("status", "success").put("data", new JSONObject().put("user", answer)));
    }

    /** A student or study hall gets the students' library; a teacher every library. */
    private void books(HttpExchange exchange) throws IOException, JSONException {
        String email = userOfToken(exchange);
        if (email == null) {
            json(exchange, 401, new JSONObject().put("status", "error").put("code", 1).put("message", "Token inválido ou expirado"));
            return;
        }
        boolean teacher = findUser(email).getJSONObject("role").getString("referenceCode").equals("FRANCHISE_TEACHER");
        JSONArray books = data.getJSONArray("books");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (teacher || book.getJSONArray("libraries").toString().contains("\"LIBRARY_STUDENT\"")) {
                answer.put(book);
            }
        }
        json(exchange, 200, new JSONObject().put("status", "success").put("data", answer));
    }

    /** The e-mail of the request's token, or null when the token is unknown or expired. */
    private String userOfToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        Object[] session = tokens.get(header.startsWith("Token ") ? header.substring(6) : header);
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) session[0];
    }

    private JSONObject findUser(String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(login) || user.getString("influxCode").equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject findAudio(String referenceCode) throws JSONException {
        JSONArray books = data.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONArray lists = new JSONArray().put(books.getJSONObject(i).optJSONArray("audios"));
            JSONArray lessons = books.getJSONObject(i).optJSONArray("lessons");
            for (int j = 0; lessons != null && j < lessons.length(); j++) {
                lists.put(lessons.getJSONObject(j).optJSONArray("audios"));
            }
            for (int j = 0; j < lists.length(); j++) {
                JSONArray audios = lists.optJSONArray(j);
                for (int k = 0; audios != null && k < audios.length(); k++) {
                    if (audios.getJSONObject(k).getString("referenceCode").equals(referenceCode)) {
                        return audios.getJSONObject(k);
                    }
                }
            }
        }
        return null;
    }

    /** A WAV tone of the audio's duration, encrypted as the app's DecryptAudioFile reads it. */
    private static byte[] encryptedAudio(int seconds) {
        int samples = seconds * SAMPLE_RATE;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + samples);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, SAMPLE_RATE);
        writeInt(wav, SAMPLE_RATE);
        writeShort(wav, 1);
        writeShort(wav, 8);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        try {
            return new AES256JNCryptor().encryptData(wav.toByteArray(), AUDIO_PASSWORD.toCharArray());
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    /** A square in a colour taken from the name; a GIF has a second frame in another colour. */
    private static byte[] image(String name, boolean gif) {
        Color color = new Color(Math.abs(name.hashCode()) % 0xffffff);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!gif) {
                ImageIO.write(square(color), "png", out);
                return out.toByteArray();
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (Color frame : new Color[]{color, color.darker().darker()}) {
                    BufferedImage image = square(frame);
                    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                    String format = metadata.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                    IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                    control.setAttribute("disposalMethod", "none");
                    control.setAttribute("userInputFlag", "FALSE");
                    control.setAttribute("transparentColorFlag", "FALSE");
                    control.setAttribute("delayTime", "50");
                    control.setAttribute("transparentColorIndex", "0");
                    root.appendChild(control);
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                    metadata.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(image, null, metadata), null);
                }
                writer.endWriteSequence();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage square(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
