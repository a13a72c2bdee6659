/*
 * One player, identified by uuid and name, paired with a stat value.
 */
package de.fendator.serverWrapped.model;

import java.util.UUID;

public record LeaderboardEntry(UUID uuid, String name, long value) {
}
