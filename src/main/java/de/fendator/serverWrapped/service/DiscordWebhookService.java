/*
 * Builds Discord webhook messages from wrapped stats, season recaps and milestone text, and sends
 * them over HTTP. Each public post method assembles a Gson payload with the embed, url and message
 * helpers. Most posts then go through post; a share with image cards instead goes through a
 * scheduled task that renders a PNG and sends a multipart body. Both paths end in send. The
 * is...Active checks combine a non-empty webhook URL with one config switch each. The post methods
 * do not check them themselves. Config values are read on the calling thread and captured before
 * the async task runs.
 */
package de.fendator.serverWrapped.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.fendator.serverWrapped.config.ConfigManager;
import de.fendator.serverWrapped.display.ShareTextBuilder;
import de.fendator.serverWrapped.display.WrappedImageRenderer;
import de.fendator.serverWrapped.model.ServerRecap;
import de.fendator.serverWrapped.model.WrappedStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Posts shares, season recaps and milestones to a Discord webhook. Every post leaves the main thread;
 * a failure is logged as a warning and nothing else happens.
 */
public final class DiscordWebhookService {

    /**
     * Format string filled with the player's UUID through String.format to get the thumbnail image
     * address.
     */
    private static final String AVATAR_URL = "https://mc-heads.net/avatar/%s/128";
    /**
     * Used both as the client's connect timeout and as each request's timeout. Expiry surfaces as
     * an IOException subtype and is logged in send.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ShareTextBuilder shareTextBuilder;
    /**
     * Built once with the connect timeout and reused for every request this service sends.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public DiscordWebhookService(JavaPlugin plugin, ConfigManager configManager, ShareTextBuilder shareTextBuilder) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.shareTextBuilder = shareTextBuilder;
    }

    public boolean isShareToDiscordActive() {
        return hasWebhookUrl() && configManager.isShareToDiscordEnabled();
    }

    public boolean isSeasonRecapActive() {
        return hasWebhookUrl() && configManager.isPostSeasonRecapEnabled();
    }

    public boolean isMilestonePostingActive() {
        return hasWebhookUrl() && configManager.isPostMilestonesEnabled();
    }

    public void postShare(WrappedStats stats) {
        String serverName = configManager.getServerName();
        // For player Alex in the season named Lifetime, the title reads "Alex's Lifetime Wrapped".
        JsonObject embed = embed(stats.playerName() + "'s " + stats.seasonName() + " Wrapped",
                shareTextBuilder.embedDescription(stats, serverName));
        if (configManager.isAvatarThumbnailsEnabled()) {
            embed.add("thumbnail", url(String.format(AVATAR_URL, stats.uuid())));
        }
        // Without image cards, the plain JSON message goes out through post. With them, the embed
        // points at an attachment that the multipart body below must carry under the same file
        // name.
        if (!configManager.isImageCardsEnabled()) {
            post(message(embed));
            return;
        }
        String fileName = stats.playerName() + "-wrapped.png";
        embed.add("image", url("attachment://" + fileName));
        JsonObject message = message(embed);
        // Read here, on the calling thread, so the async task works from the captured value.
        String webhookUrl = configManager.getDiscordWebhookUrl();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Rendering runs inside the async task, off the main thread. A render IOException
                // skips the post and is logged instead.
                byte[] card = new WrappedImageRenderer().render(stats, serverName, null);
                // A random UUID makes the boundary unlikely to occur inside the JSON or PNG bytes,
                // where it would split the body in the wrong place.
                String boundary = "ServerWrapped" + UUID.randomUUID().toString().replace("-", "");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Layout: a payload_json part carrying the message JSON, then a files[0] part
                // whose filename matches the attachment reference. Each part starts with
                // --boundary and CRLF-separated headers, followed by a blank line before its
                // content.
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"payload_json\"\r\n"
                        + "Content-Type: application/json\r\n\r\n" + message + "\r\n--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"files[0]\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.writeBytes(card);
                // The closing delimiter is the boundary with two trailing dashes, which ends the
                // body.
                body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                send(webhookUrl, "multipart/form-data; boundary=" + boundary, body.toByteArray());
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not render the Discord share card: " + exception.getMessage());
            }
        });
    }

    /**
     * Sends the recap as one embed titled with the season name, with no thumbnail or image.
     */
    public void postServerRecap(ServerRecap recap) {
        post(message(embed(recap.seasonName(), shareTextBuilder.serverRecapDescription(recap))));
    }

    /**
     * Milestones go out as plain content text, without an embed.
     */
    public void postMilestone(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("content", text);
        post(message);
    }

    /**
     * Only emptiness is checked here. The URL's syntax is first tested by URI.create in send,
     * where a bad URL becomes a logged warning.
     */
    private boolean hasWebhookUrl() {
        return !configManager.getDiscordWebhookUrl().isEmpty();
    }

    private JsonObject embed(String title, String description) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        return embed;
    }

    private JsonObject url(String url) {
        JsonObject media = new JsonObject();
        media.addProperty("url", url);
        return media;
    }

    /**
     * Wraps the single embed in the embeds array that the webhook body carries.
     */
    private JsonObject message(JsonObject embed) {
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject message = new JsonObject();
        message.add("embeds", embeds);
        return message;
    }

    /**
     * The payload is serialized on the calling thread; only the HTTP call runs as an async
     * scheduler task.
     */
    private void post(JsonObject message) {
        String webhookUrl = configManager.getDiscordWebhookUrl();
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> send(webhookUrl, "application/json", body));
    }

    private void send(String webhookUrl, String contentType, byte[] body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .timeout(TIMEOUT)
                    .header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 is logged with its body. For example, 204 passes
            // silently, while 400 or 429 produce a warning. Nothing is retried.
            if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Discord webhook answered " + response.statusCode() + ": " + response.body());
            }
        } catch (IOException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Could not post to the Discord webhook: " + exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the thread's owner can see the interruption. The post
            // is dropped without a log line.
            Thread.currentThread().interrupt();
        }
    }
}
