/*
 * Plays a player's season recap as a timed sequence of beats, each sending chat lines and
 * optionally a title and a sound. start asks buildBeats for the ordered list and then schedules
 * every beat on the server scheduler at a cumulative tick delay. The activeReveals set is shared
 * between start and playBeat so that one player has at most one reveal running. A player's id is
 * released when the last beat plays, or earlier when a beat finds the player offline.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WrappedRevealRenderer {

    /**
     * Gap between consecutive beats. At the nominal 20 ticks per second this is 2.75 seconds,
     * slightly less than the 3.1-second title in playBeat (300 ms fade in, 2200 ms stay, 600 ms
     * fade out).
     */
    private static final long BEAT_TICKS = 55L;
    /**
     * Extra pause used only by the archetype beat, which therefore lands at 400 ticks instead of
     * 385.
     */
    private static final long CLIFFHANGER_EXTRA_TICKS = 15L;

    private final JavaPlugin plugin;
    private final WrappedChatRenderer chatRenderer;
    /**
     * Holds the id of each player whose reveal is in progress. start adds the id, and playBeat
     * removes it on the final beat or when it finds the player offline.
     */
    private final Set<UUID> activeReveals = ConcurrentHashMap.newKeySet();

    public WrappedRevealRenderer(JavaPlugin plugin, WrappedChatRenderer chatRenderer) {
        this.plugin = plugin;
        this.chatRenderer = chatRenderer;
    }

    /**
     * Returns false and schedules nothing if the player already has a reveal running. Each beat
     * fires at the sum of all earlier gaps and extra delays plus its own extra delay. For the nine
     * beats built below that gives 0, 55, 110, 165, 220, 275, 330, 400 and 455 ticks.
     */
    public boolean start(Player player, WrappedStats wrapped) {
        if (!activeReveals.add(player.getUniqueId())) {
            return false;
        }
        List<Beat> beats = buildBeats(wrapped);
        long delay = 0L;
        for (int index = 0; index < beats.size(); index++) {
            Beat beat = beats.get(index);
            // Only the final beat clears the player from activeReveals on normal completion.
            final boolean last = index == beats.size() - 1;
            delay += beat.extraDelayTicks();
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> playBeat(player, beat, last), delay);
            delay += BEAT_TICKS;
        }
        return true;
    }

    private void playBeat(Player player, Beat beat, boolean last) {
        // Going offline releases the guard so a later start can succeed. The remaining scheduled
        // beats still run and hit this same branch harmlessly.
        if (!player.isOnline()) {
            activeReveals.remove(player.getUniqueId());
            return;
        }
        for (Component line : beat.lines()) {
            player.sendMessage(line);
        }
        // Beats without a title only send chat. A null subtitle is shown as empty text under the
        // title.
        if (beat.title() != null) {
            player.showTitle(Title.title(
                    beat.title(),
                    beat.subtitle() == null ? Component.empty() : beat.subtitle(),
                    Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(2200), Duration.ofMillis(600))
            ));
        }
        if (beat.sound() != null) {
            player.playSound(player.getLocation(), beat.sound(), 0.8f, beat.pitch());
        }
        if (last) {
            activeReveals.remove(player.getUniqueId());
        }
    }

    /**
     * Builds nine beats in a fixed order: intro, play time, mining, travel and kills, deaths, flex
     * stats, teaser, archetype reveal and footer.
     */
    private List<Beat> buildBeats(WrappedStats wrapped) {
        PlayerStatsSnapshot stats = wrapped.stats();
        List<Beat> beats = new ArrayList<>();

        beats.add(new Beat(
                List.of(
                        Component.text("✦ YOUR " + wrapped.seasonName().toUpperCase(Locale.ROOT) + " WRAPPED ✦", NamedTextColor.GOLD, TextDecoration.BOLD),
                        Component.text("Let's see what you've been up to...", NamedTextColor.GRAY)
                ),
                Component.text("✦ Wrapped ✦", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(wrapped.seasonName(), NamedTextColor.WHITE),
                Sound.BLOCK_NOTE_BLOCK_PLING,
                1.4f,
                0L
        ));
        beats.add(beat("You played for ", TextFormat.formatHours(stats.playTimeTicks()), ".", NamedTextColor.AQUA, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f));
        beats.add(beat("You mined ", TextFormat.integer(stats.minedTotal()), " blocks — mostly " + wrapped.topMinedMaterial() + ".", NamedTextColor.AQUA, Sound.BLOCK_NOTE_BLOCK_PLING, 1.1f));
        beats.add(beat("You traveled ", TextFormat.kilometers(stats.totalDistanceCm()), " and defeated " + TextFormat.integer(stats.mobKills()) + " mobs.", NamedTextColor.AQUA, Sound.BLOCK_NOTE_BLOCK_PLING, 1.2f));

        String roast = chatRenderer.deathComment(stats.deaths());
        // The death comment is appended after a space only when it is non-empty, so no trailing
        // space is left.
        beats.add(beat("You died ", TextFormat.integer(stats.deaths()), " times." + (roast.isEmpty() ? "" : " " + roast), NamedTextColor.RED, Sound.BLOCK_ANVIL_LAND, 0.9f));

        List<Component> flexLines = new ArrayList<>();
        // When this is null the flex beat has only the achievement line. An entry of (Miner, 5)
        // renders as "top 5% of Miners on this server".
        Map.Entry<String, Integer> best = wrapped.bestPercent();
        if (best != null) {
            flexLines.add(Component.text("▸ ", NamedTextColor.DARK_GRAY)
                    .append(Component.text("You're in the ", NamedTextColor.WHITE))
                    .append(Component.text("top " + best.getValue() + "%", NamedTextColor.GOLD, TextDecoration.BOLD))
                    .append(Component.text(" of " + best.getKey() + "s on this server.", NamedTextColor.WHITE)));
        }
        // The singular word is used only for exactly one award. Zero awards reads "0
        // achievements."
        flexLines.add(Component.text("▸ ", NamedTextColor.DARK_GRAY)
                .append(Component.text("You unlocked ", NamedTextColor.WHITE))
                .append(Component.text(wrapped.awards().size(), NamedTextColor.GOLD))
                .append(Component.text(wrapped.awards().size() == 1 ? " achievement." : " achievements.", NamedTextColor.WHITE)));
        beats.add(new Beat(flexLines, null, null, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 0L));

        beats.add(new Beat(
                List.of(Component.text("And your personality type this season is...", NamedTextColor.GRAY, TextDecoration.ITALIC)),
                null,
                null,
                Sound.BLOCK_NOTE_BLOCK_SNARE,
                0.7f,
                0L
        ));
        // Only this beat carries CLIFFHANGER_EXTRA_TICKS, which lengthens the pause after the
        // teaser line.
        beats.add(new Beat(
                List.of(
                        Component.text("✦ " + wrapped.archetype().displayName().toUpperCase(Locale.ROOT) + " ✦", NamedTextColor.GOLD, TextDecoration.BOLD),
                        Component.text(wrapped.archetype().description(), NamedTextColor.GRAY),
                        Component.text("Your server title: ", NamedTextColor.WHITE).append(Component.text(wrapped.title(), NamedTextColor.YELLOW))
                ),
                Component.text(wrapped.archetype().displayName(), NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(wrapped.title(), NamedTextColor.YELLOW),
                Sound.UI_TOAST_CHALLENGE_COMPLETE,
                1.0f,
                CLIFFHANGER_EXTRA_TICKS
        ));
        // The footer has no sound, so playBeat skips playSound. Being last, it also ends the
        // reveal.
        beats.add(new Beat(List.of(chatRenderer.footer(wrapped)), null, null, null, 1.0f, 0L));
        return beats;
    }

    /**
     * Builds a single chat line with a white prefix, a bold value in valueColor and a white
     * suffix, with no title and no extra delay.
     */
    private Beat beat(String prefix, String value, String suffix, NamedTextColor valueColor, Sound sound, float pitch) {
        return new Beat(
                List.of(Component.text("▸ ", NamedTextColor.DARK_GRAY)
                        .append(Component.text(prefix, NamedTextColor.WHITE))
                        .append(Component.text(value, valueColor, TextDecoration.BOLD))
                        .append(Component.text(suffix, NamedTextColor.WHITE))),
                null,
                null,
                sound,
                pitch,
                0L
        );
    }

    /**
     * A single step of the reveal. A null title or sound is skipped, and extraDelayTicks is added
     * on top of the normal gap before this beat.
     */
    private record Beat(List<Component> lines, Component title, Component subtitle, Sound sound, float pitch, long extraDelayTicks) {
    }
}
