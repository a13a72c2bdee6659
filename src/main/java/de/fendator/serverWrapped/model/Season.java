/*
 * Season window; a null endedAt marks the season still running.
 */
package de.fendator.serverWrapped.model;

import java.time.Instant;

public record Season(String id, String displayName, Instant startedAt, Instant endedAt) {

    public boolean isActive() {
        return endedAt == null;
    }
}
