/*
 * Base class for the integration tests. Before each test it builds a StandInServer in a fresh
 * temporary folder, with all output printed into a shared buffer, and enables the plugin through
 * it. After each test it stops the server. Subclasses use its helpers to join players with a
 * mined-stone statistic, run commands and collect the replies, and read files in the plugin's data
 * folder.
 */
package de.fendator.serverWrapped;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInPlayer;
import standin.paper.StandInServer;

/** Runs ServerWrapped on the stand-in server, enabled from its plugin.yml as a server would. */
public abstract class PluginHarness {
    /**
     * JUnit gives each test a new empty directory, so saved data never carries over between tests.
     */
    @TempDir
    protected File root;
    protected StandInServer server;
    protected ServerWrapped plugin;
    /** All the server printed: the log and what everyone received. */
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (ServerWrapped) server.enablePlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Joins the player, then sets the stone MINE_BLOCK statistic that the tests' mined totals come
     * from.
     */
    protected StandInPlayer miner(String name, int stone) {
        StandInPlayer player = server.join(name, false);
        player.setStatistic(Statistic.MINE_BLOCK, Material.STONE, stone);
        return player;
    }

    /** What {@code sender} receives while it types {@code command}. */
    protected String run(CommandSender sender, String command) {
        List<String> inbox = inbox(sender);
        // Clearing first means the result holds only this command's replies. awaitAsync then lets
        // async work scheduled by the command deliver its messages before they are joined.
        inbox.clear();
        server.dispatchCommand(sender, command);
        server.awaitAsync();
        return String.join("\n", inbox);
    }

    protected List<String> inbox(CommandSender sender) {
        return sender instanceof StandInPlayer player ? player.received() : server.getConsoleSender().received();
    }

    protected String dataFile(String path) throws IOException {
        File file = new File(plugin.getDataFolder(), path);
        // A missing file reads as an empty string, which tests use to assert that nothing was
        // saved yet.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }
}
