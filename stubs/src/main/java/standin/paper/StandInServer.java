// Stand-in for a Paper server, the host program: it loads plug-ins from their plugin.yml, registers their
// commands, permissions and listeners, keeps players and their statistics, fires the events a server fires,
// lets ticks pass, and prints as plain text what each player and the console receive, and the log.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInServer implements Server, PluginManager {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Console console = new Console();

    /** Starts a server in {@code root}: plug-ins and their data live in {@code root/plugins}. */
    public StandInServer(File root, PrintStream out) throws IOException {
        this.pluginsFolder = new File(root, "plugins");
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                StringWriter text = new StringWriter().append(record.getLevel().getName()).append(": ")
                        .append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    text.append(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        // Nothing here may reach bStats' servers: its own config switches it off.
        File bStatsConfig = new File(pluginsFolder, "bStats/config.yml");
        if (!bStatsConfig.exists()) {
            bStatsConfig.getParentFile().mkdirs();
            Files.writeString(bStatsConfig.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
        }
    }

    /** Loads and enables every plug-in jar in the plugins folder, as a server does at start. */
    public void loadPlugins() throws Exception {
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars are taken in file-name order and each plug-in is enabled as soon as it is loaded,
        // with depend, softdepend and loadbefore left unread, whereas Bukkit loads every plug-in
        // first, orders them by those entries, and enables them afterwards.
        Arrays.sort(jars);
        for (File jar : jars) {
            enablePlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
    }

    /** Loads the plug-in whose plugin.yml and classes {@code classLoader} serves, registers it and enables it. */
    public JavaPlugin enablePlugin(ClassLoader classLoader) throws Exception {
        JavaPlugin plugin = loader.loadPlugin(classLoader, pluginsFolder);
        plugin.getDescription().getPermissions().forEach(permission -> permissions.put(permission.getName(), permission));
        // Only each command's name and usage are read, so a command answers to no aliases, unlike
        // Bukkit, which also registers the aliases given in plugin.yml.
        plugin.getDescription().getCommands().forEach((name, settings) -> commands.put(name.toLowerCase(Locale.ROOT),
                new PluginCommand(name, (String) settings.get("usage"), plugin)));
        plugins.add(plugin);
        logger.info("Enabling " + plugin.getDescription().getFullName());
        loader.enablePlugin(plugin);
        return plugin;
    }

    /** Disables every plug-in, as a server does when it stops. */
    public void stop() {
        for (int index = plugins.size() - 1; index >= 0; index--) {
            JavaPlugin plugin = plugins.get(index);
            logger.info("Disabling " + plugin.getDescription().getFullName());
            loader.disablePlugin(plugin);
            scheduler.cancelTasks(plugin);
        }
        scheduler.shutdown();
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = players.computeIfAbsent(offlineUuid(name), uuid -> new StandInPlayer(this, uuid, name));
        player.login(op);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.logout();
    }

    /** A player who has joined, by name, or null. */
    public StandInPlayer player(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The player dies as a server has it: the last damage (by {@code damager}, or by a projectile of that type shot
     * by {@code shooter}), a resurrection that no totem saves, then the death.
     */
    public void death(StandInPlayer player, EntityDamageEvent.DamageCause cause, EntityType damager, EntityType shooter) {
        EntityDamageEvent damage = damager == null ? new EntityDamageEvent(player, cause)
                : new EntityDamageByEntityEvent(shooter == null ? new StandInEntity(damager)
                        : new StandInEntity.Projectile(damager, new StandInEntity(shooter)), player, cause);
        callEvent(damage);
        player.setLastDamageCause(damage);
        EntityResurrectEvent resurrect = new EntityResurrectEvent(player);
        resurrect.setCancelled(true);
        callEvent(resurrect);
        if (resurrect.isCancelled()) {
            player.setStatistic(Statistic.DEATHS, player.getStatistic(Statistic.DEATHS) + 1);
            callEvent(new PlayerDeathEvent(player));
        }
    }

    /** A totem of undying saves the player. */
    public void totem(StandInPlayer player) {
        callEvent(new EntityResurrectEvent(player));
    }

    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are scanned, and handlers later run in
        // registration order with EventHandler's priority and ignoreCancelled left unread, whereas
        // Bukkit also picks up inherited public handler methods, runs them by priority and skips
        // cancelled events for handlers that ignore them.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (RegisteredHandler handler : List.copyOf(handlers)) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException exception) {
                    Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                    logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + handler.plugin().getDescription().getFullName(), cause);
                }
            }
        }
    }

    boolean hasPermission(boolean op, String name) {
        Permission permission = permissions.get(name);
        return (permission == null ? Permission.DEFAULT_PERMISSION : permission.getDefault()).getValue(op);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in for the Paper API";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(OfflinePlayer[]::new);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null ? player : new StandInPlayer(this, id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = player(name);
        return player != null ? player : new StandInPlayer(this, offlineUuid(name), name);
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps what {@code who} received and prints it. */
    void deliver(String who, List<String> inbox, String text) {
        inbox.add(text);
        print("[" + who + "] " + text.replace("\n", "\n    "));
    }

    void print(String text) {
        synchronized (out) {
            out.println(text);
        }
    }

    /**
     * A component as plain text, followed by the text of its hover and click events: those of the whole message
     * first, then each part's, named by its text.
     */
    static String describe(Component component) {
        StringBuilder text = new StringBuilder(PLAIN.serialize(component));
        appendEvents(component, "", text);
        return text.toString();
    }

    private static void appendEvents(Component component, String label, StringBuilder text) {
        HoverEvent<?> hover = component.hoverEvent();
        if (hover != null && hover.value() instanceof Component shown) {
            text.append("\n  (hover").append(label).append(": ").append(PLAIN.serialize(shown)).append(')');
        }
        ClickEvent click = component.clickEvent();
        if (click != null) {
            text.append("\n  (click").append(label).append(": ")
                    .append(click.action().name().toLowerCase(Locale.ROOT)).append(' ').append(click.value()).append(')');
        }
        component.children().forEach(child -> appendEvents(child, " " + PLAIN.serialize(child).strip(), text));
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method) {
    }

    /** The server console: it holds every permission. */
    public final class Console implements ConsoleCommandSender {
        private final List<String> received = new ArrayList<>();

        public List<String> received() {
            return received;
        }

        @Override
        public void sendMessage(Component message) {
            deliver("console", received, describe(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted here, whereas Bukkit's console counts as an operator, so
            // a permission whose default is false is still refused to it.
            return true;
        }
    }
}
