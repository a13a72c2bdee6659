// Stand-in for a server's player (online or offline): identity, operator status, statistics by the server's
// rules, and all it receives (chat, titles, action bar, sounds, books) kept and printed as plain text.
package standin.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private final Map<String, Integer> statistics = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private boolean online;
    private boolean op;
    private boolean playedBefore;
    private long firstPlayed;

    StandInPlayer(StandInServer server, UUID uuid, String name) {
        super(EntityType.PLAYER);
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    void login(boolean op) {
        this.op = op;
        this.online = true;
        this.playedBefore = firstPlayed > 0;
        if (firstPlayed == 0) {
            firstPlayed = System.currentTimeMillis();
        }
    }

    void logout() {
        online = false;
    }

    /** Everything this player received, one entry a message, title, sound or book. */
    public List<String> received() {
        return received;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Decided from operator status and the name alone; Bukkit also weighs permission
        // attachments, which this player has none of.
        return server.hasPermission(op, permission);
    }

    @Override
    public boolean hasPlayedBefore() {
        return online ? playedBefore : firstPlayed > 0;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(key(statistic, Statistic.Type.UNTYPED, null), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return statistics.getOrDefault(key(statistic, material), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        return statistics.getOrDefault(key(statistic, Statistic.Type.ENTITY, entityType), 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        statistics.put(key(statistic, Statistic.Type.UNTYPED, null), checked(newValue));
    }

    @Override
    public void setStatistic(Statistic statistic, Material material, int newValue) {
        statistics.put(key(statistic, material), checked(newValue));
    }

    @Override
    public void setStatistic(Statistic statistic, EntityType entityType, int newValue) {
        statistics.put(key(statistic, Statistic.Type.ENTITY, entityType), checked(newValue));
    }

    private static String key(Statistic statistic, Material material) {
        if (statistic.getType() == Statistic.Type.BLOCK && !material.isBlock()) {
            throw new IllegalArgumentException("Material must be a block");
        }
        return key(statistic, statistic.getType() == Statistic.Type.ITEM ? Statistic.Type.ITEM : Statistic.Type.BLOCK, material);
    }

    private static String key(Statistic statistic, Statistic.Type expected, Enum<?> qualifier) {
        if (statistic.getType() != expected) {
            throw new IllegalArgumentException(statistic + " is a statistic of type " + statistic.getType() + ", not " + expected);
        }
        return qualifier == null ? statistic.name() : statistic.name() + ":" + qualifier.name();
    }

    private static int checked(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        }
        return value;
    }

    @Override
    public Location getLocation() {
        // Always the same fixed point, as a new object each call; a real player's location follows
        // their movement.
        return new Location(0, 64, 0);
    }

    @Override
    public void sendMessage(Component message) {
        deliver(StandInServer.describe(message));
    }

    @Override
    public void sendActionBar(Component message) {
        deliver("[action bar] " + StandInServer.describe(message));
    }

    @Override
    public void showTitle(Title title) {
        deliver("[title] " + StandInServer.describe(title.title()) + " | " + StandInServer.describe(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location and volume are ignored and only the sound and pitch are recorded, where a real
        // client hears it by distance and volume.
        deliver("[sound] " + sound + " pitch " + pitch);
    }

    @Override
    public void openBook(ItemStack book) {
        // Any item whose meta is a BookMeta is shown, a writable book included; Paper's openBook
        // accepts only a written book.
        BookMeta meta = (BookMeta) book.getItemMeta();
        StringBuilder text = new StringBuilder("[book] ").append(StandInServer.describe(meta.title()))
                .append(" by ").append(StandInServer.describe(meta.author()))
                .append(" (").append(meta.getGeneration()).append(", ").append(meta.pages().size()).append(" pages)");
        for (int page = 0; page < meta.pages().size(); page++) {
            text.append("\n--- page ").append(page + 1).append(" ---\n").append(StandInServer.describe(meta.pages().get(page)));
        }
        deliver(text.toString());
    }

    private void deliver(String text) {
        server.deliver(name, received, text);
    }
}
