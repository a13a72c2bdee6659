/*
 * Builds the plain-text and Discord-markdown summaries of a player's wrapped stats and of a
 * whole-server season recap. Both player variants share appendStatLines, and the only difference
 * between them is the marker placed around highlighted values: nothing for the clipboard card,
 * "**" for a Discord embed. Optional lines, such as totems, awards, best percentile and the
 * server-recap leaders, appear only when their data is present. No builder adds a trailing newline
 * after its final line.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.ServerRecap;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.util.Map;

public final class ShareTextBuilder {
    /**
     * Plain text for copying: a sparkle header naming the player and season comes first, then the
     * stat lines with no bold markers.
     */
    public String clipboardCard(WrappedStats wrapped, String serverName) {
        StringBuilder text = new StringBuilder();
        text.append("✨ ").append(wrapped.playerName()).append("'s ").append(wrapped.seasonName()).append(" Wrapped ✨\n");
        appendStatLines(text, wrapped, serverName, "");
        return text.toString();
    }

    /**
     * The embed gets no header line, and "**" makes each highlighted value bold in Discord
     * markdown.
     */
    public String embedDescription(WrappedStats wrapped, String serverName) {
        StringBuilder text = new StringBuilder();
        appendStatLines(text, wrapped, serverName, "**");
        return text.toString();
    }

    public String serverRecapDescription(ServerRecap recap) {
        StringBuilder text = new StringBuilder();
        text.append("👥 **").append(recap.playerCount()).append("** players made memories together\n");
        text.append("⏰ **").append(TextFormat.formatHours(recap.totalPlayTimeTicks())).append("** of combined playtime\n");
        text.append("⛏️ **").append(TextFormat.integer(recap.totalMined())).append("** blocks mined, **")
                .append(TextFormat.integer(recap.totalPlaced())).append("** placed\n");
        text.append("🗺️ **").append(TextFormat.kilometers(recap.totalDistanceCm())).append("** traveled\n");
        text.append("⚔️ **").append(TextFormat.integer(recap.totalMobKills())).append("** mobs defeated\n");
        // The death line ends without "\n", so each optional leader line below begins with its own
        // newline, and the text never ends in a blank line.
        text.append("💀 **").append(TextFormat.integer(recap.totalDeaths())).append("** deaths — top cause: ")
                .append(TextFormat.prettyWords(recap.topDeathReason()));
        if (recap.mostActivePlayer() != null) {
            text.append("\n🏆 Most active: **").append(recap.mostActivePlayer()).append("**");
        }
        if (recap.mostDeathsPlayer() != null) {
            text.append("\n🪦 Most deaths: **").append(recap.mostDeathsPlayer()).append("**");
        }
        return text.toString();
    }

    /**
     * The bold marker wraps only the numbers and names, never the surrounding words. Passing ""
     * leaves the layout the same but unformatted.
     */
    private void appendStatLines(StringBuilder text, WrappedStats wrapped, String serverName, String bold) {
        PlayerStatsSnapshot stats = wrapped.stats();
        text.append("⏰ ").append(bold).append(TextFormat.formatHours(stats.playTimeTicks())).append(bold).append(" played\n");
        text.append("⛏️ ").append(bold).append(TextFormat.integer(stats.minedTotal())).append(bold)
                .append(" blocks mined (mostly ").append(wrapped.topMinedMaterial()).append(")\n");
        text.append("💀 ").append(bold).append(TextFormat.integer(stats.deaths())).append(bold)
                .append(" deaths — natural predator: ").append(TextFormat.prettyWords(wrapped.topDeathReason())).append("\n");
        if (wrapped.totemUses() > 0) {
            text.append("🛡️ Saved by totems ").append(bold).append(wrapped.totemUses()).append(bold).append(" times\n");
        }
        if (!wrapped.awards().isEmpty()) {
            // The noun follows the count: 1 gives "1 achievement unlocked", and 3 gives "3
            // achievements unlocked".
            text.append("🎖️ ").append(bold).append(wrapped.awards().size()).append(bold)
                    .append(wrapped.awards().size() == 1 ? " achievement unlocked\n" : " achievements unlocked\n");
        }
        Map.Entry<String, Integer> best = wrapped.bestPercent();
        // When there is no best percentile, the line is skipped. An entry of key "mining" and
        // value 3, with a blank server name, gives "Top 3% mining on this server".
        if (best != null) {
            text.append("📊 Top ").append(bold).append(best.getValue()).append('%').append(bold).append(' ')
                    .append(best.getKey()).append(" on ").append(displayServerName(serverName)).append("\n");
        }
        // The archetype line is always last and has no trailing newline.
        text.append("🏆 ").append(bold).append(wrapped.archetype().displayName()).append(bold)
                .append(" — \"").append(wrapped.title()).append("\"");
    }

    /**
     * A null, empty or whitespace-only name falls back to "this server".
     */
    private String displayServerName(String serverName) {
        return serverName == null || serverName.isBlank() ? "this server" : serverName;
    }
}
