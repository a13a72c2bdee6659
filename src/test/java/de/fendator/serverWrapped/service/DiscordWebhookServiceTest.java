/*
 * Runs the plugin against a local WebhookReceiver whose URL goes into the config before each test,
 * then checks what the webhook receives. Covered are a share embed with an avatar thumbnail and a
 * PNG card, and a plain embed when those settings are off. Also covered are the server recap on
 * season end, a milestone post, a logged warning when posting fails, and no posts when the URL is
 * blank or sharing is off.
 */
package de.fendator.serverWrapped.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.fendator.serverWrapped.PluginHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.discord.WebhookReceiver;
import standin.paper.StandInPlayer;

class DiscordWebhookServiceTest extends PluginHarness {
    private WebhookReceiver discord;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = new WebhookReceiver(0, new File(root, "discord"), new PrintStream(OutputStream.nullOutputStream()));
        // The URL is set in the live config, so the plugin picks it up on the next post without a
        // reload.
        plugin.getConfig().set("discord.webhook-url", discord.url());
    }

    @AfterEach
    void stopDiscord() {
        discord.close();
    }

    private JsonObject onlyEmbed() {
        // Exactly one post must have arrived, and the first embed of its payload is returned.
        assertEquals(1, discord.posts().size());
        return discord.posts().get(0).payload().getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    @Test
    void shareIsPostedAsAnEmbedWithAvatarAndImageCard() throws Exception {
        StandInPlayer alex = miner("Alex", 120);
        assertTrue(run(alex, "wrapped share").contains("Your wrapped was also posted to Discord."));

        JsonObject embed = onlyEmbed();
        assertEquals("Alex's Lifetime Wrapped", embed.get("title").getAsString());
        assertTrue(embed.get("description").getAsString().contains("⛏️ **120** blocks mined (mostly Stone)"));
        assertTrue(embed.getAsJsonObject("thumbnail").get("url").getAsString().contains(alex.getUniqueId().toString()));
        assertEquals("attachment://Alex-wrapped.png", embed.getAsJsonObject("image").get("url").getAsString());
        // The attachment named Alex-wrapped.png decodes as a 1200 × 675 image.
        BufferedImage card = ImageIO.read(new ByteArrayInputStream(discord.posts().get(0).files().get("Alex-wrapped.png")));
        assertEquals(List.of(1200, 675), List.of(card.getWidth(), card.getHeight()));

        // With both switches off, the embed holds only title and description, and no file is
        // attached.
        plugin.getConfig().set("discord.image-cards", false);
        plugin.getConfig().set("discord.avatar-thumbnails", false);
        run(miner("Bo", 5), "wrapped share");
        WebhookReceiver.Post plain = discord.posts().get(1);
        assertEquals(Set.of("title", "description"), plain.payload().getAsJsonArray("embeds").get(0).getAsJsonObject().keySet());
        assertEquals(Map.of(), plain.files());
    }

    @Test
    void aFailedPostIsOnlyLoggedAsAWarning() {
        // Closing the receiver first makes the send fail. The share still reaches chat, and only a
        // warning is logged.
        discord.close();
        assertTrue(run(miner("Alex", 10), "wrapped share").contains("Alex's Lifetime Wrapped"));
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("WARNING: [ServerWrapped] Could not post to the Discord webhook"));
    }

    @Test
    void seasonEndPostsTheServerRecap() {
        StandInPlayer alex = miner("Alex", 100);
        run(server.getConsoleSender(), "wrapped season start s1 Season One");
        // Mined goes from 100 at the season start to 400, so the recap shows 300.
        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 400);
        run(server.getConsoleSender(), "wrapped season end");

        JsonObject embed = onlyEmbed();
        assertEquals("Season One", embed.get("title").getAsString());
        assertTrue(embed.get("description").getAsString().contains("⛏️ **300** blocks mined, **0** placed"));
    }

    @Test
    void reachedMilestoneIsPosted() {
        StandInPlayer alex = miner("Alex", 10);
        // 12,000 ticks are ten minutes at 20 ticks a second. The check after raising the total to
        // 10,000 mined posts the milestone, and awaitAsync lets it arrive.
        server.tick(20 * 60 * 10);
        alex.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 10_000);
        server.tick(20 * 60 * 10);
        server.awaitAsync();
        assertEquals("⛏️ This server just mined its 10,000th block!",
                discord.posts().get(0).payload().get("content").getAsString());
    }

    @Test
    void nothingIsPostedWithoutAUrlOrWhenASettingIsOff() {
        StandInPlayer alex = miner("Alex", 10);
        // Turning share-to-discord off stops the share post; after that, a blank URL stops the
        // recap post even though posting stays enabled.
        plugin.getConfig().set("discord.share-to-discord", false);
        assertTrue(run(alex, "wrapped share").contains("Alex's Lifetime Wrapped"));
        plugin.getConfig().set("discord.share-to-discord", true);
        plugin.getConfig().set("discord.webhook-url", " ");
        run(server.getConsoleSender(), "wrapped season start s1 Season One");
        run(server.getConsoleSender(), "wrapped season end");
        assertEquals(List.of(), discord.posts());
    }
}
