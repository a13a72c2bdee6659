// Stand-in for Paper's API (org.bukkit.Sound): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    UI_TOAST_IN, UI_TOAST_CHALLENGE_COMPLETE, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_SNARE, BLOCK_ANVIL_LAND,
    ENTITY_PLAYER_LEVELUP
}
