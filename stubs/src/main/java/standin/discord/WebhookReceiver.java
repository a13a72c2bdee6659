// Stand-in for Discord's webhook endpoint: a small receiver on 127.0.0.1 that accepts webhook posts (JSON, or
// multipart/form-data with payload_json and files), prints each message's content and each embed's title,
// description, thumbnail and image, saves attached files into a folder, and answers 204.
// Start: java -cp <stand-in server jar> standin.discord.WebhookReceiver <port> [folder]
package standin.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebhookReceiver implements AutoCloseable {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final PrintStream out;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());

    public WebhookReceiver(int port, File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path is accepted: unlike Discord, the webhook id and token in the URL are never
        // checked, so a POST to a wrong URL still gets 204.
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        WebhookReceiver receiver = new WebhookReceiver(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "discord-files"), out);
        out.println("Discord webhook stand-in listening on " + receiver.url());
    }

    /** The URL to set as discord.webhook-url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/webhooks/standin/token";
    }

    /** Every message received so far, in order. */
    public List<Post> posts() {
        return posts;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new LinkedHashMap<>();
            String json = contentType.startsWith("multipart/form-data")
                    ? readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), files)
                    : new String(body, StandardCharsets.UTF_8);
            JsonObject payload = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                folder.mkdirs();
                Files.write(new File(folder, new File(file.getKey()).getName()).toPath(), file.getValue());
            }
            posts.add(new Post(payload, files));
            print(payload, files);
            // Always 204, even for ?wait=true, where Discord answers 200 with the created message;
            // no rate-limit answer (429) is ever sent.
            exchange.sendResponseHeaders(204, -1);
        } catch (RuntimeException exception) {
            out.println("[discord] rejected a post: " + exception);
            // Only runtime errors become 400; Discord also rejects payloads it deems invalid, such
            // as an empty message, which this accepts.
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /** Splits a multipart body into its parts: returns payload_json, and puts each file by its file name. */
    private String readMultipart(byte[] body, String boundary, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String json = "{}";
        int start = indexOf(body, delimiter, 0);
        while (start >= 0 && body[start + delimiter.length] != '-') {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher fileName = FILE_NAME.matcher(headers);
            Matcher name = NAME.matcher(headers);
            if (fileName.find()) {
                // Files are keyed by file name alone, so two attachments with one name keep only
                // the last; Discord keeps both.
                files.put(fileName.group(1), content);
            } else if (name.find() && name.group(1).equals("payload_json")) {
                json = new String(content, StandardCharsets.UTF_8);
            }
            start = next;
        }
        return json;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("Malformed multipart body");
    }

    private void print(JsonObject payload, Map<String, byte[]> files) {
        StringBuilder text = new StringBuilder("[discord] message");
        if (payload.has("content")) {
            text.append("\n  content: ").append(payload.get("content").getAsString());
        }
        if (payload.has("embeds")) {
            for (JsonElement element : payload.getAsJsonArray("embeds")) {
                JsonObject embed = element.getAsJsonObject();
                text.append("\n  embed: ").append(embed.has("title") ? embed.get("title").getAsString() : "");
                if (embed.has("description")) {
                    text.append("\n    ").append(embed.get("description").getAsString().replace("\n", "\n    "));
                }
                for (String media : List.of("thumbnail", "image")) {
                    if (embed.has(media)) {
                        text.append("\n  ").append(media).append(": ").append(embed.getAsJsonObject(media).get("url").getAsString());
                    }
                }
            }
        }
        files.forEach((name, data) -> text.append("\n  file saved: ").append(new File(folder, name)).append(" (")
                .append(data.length).append(" bytes)"));
        out.println(text);
    }

    /** One webhook message: its JSON payload and its attached files by name. */
    public record Post(JsonObject payload, Map<String, byte[]> files) {
    }
}
