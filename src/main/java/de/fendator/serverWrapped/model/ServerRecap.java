/*
 * Flat season-wide summary: totals, the most common death reason with its count, and two standout
 * player names.
 */
package de.fendator.serverWrapped.model;

public record ServerRecap(String seasonName, int playerCount, long totalPlayTimeTicks, long totalMined, long totalPlaced,
                          long totalDeaths, long totalDistanceCm, long totalMobKills, long totalPlayerKills,
                          long totalTotemUses, String topDeathReason, int topDeathReasonCount,
                          String mostActivePlayer, String mostDeathsPlayer) {
}
