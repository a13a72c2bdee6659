/*
 * Pins the death-comment tiers of WrappedChatRenderer, built directly over the running plugin's
 * config. The tiers are checked at the default intensity, at intensity 3, at 99, at 0, and with
 * roast mode turned off.
 */
package de.fendator.serverWrapped.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fendator.serverWrapped.PluginHarness;
import de.fendator.serverWrapped.config.ConfigManager;

import org.junit.jupiter.api.Test;

class WrappedChatRendererTest extends PluginHarness {

    @Test
    void roastTiersFollowDeathsAndIntensity() {
        WrappedChatRenderer renderer = new WrappedChatRenderer(new ConfigManager(plugin), new ShareTextBuilder());
        // At the default intensity, 0 and 9 deaths give milder lines and 10 starts the next tier.
        // At intensity 3, the boundary between 29 and 30 is checked.
        assertEquals("Suspiciously competent.", renderer.deathComment(0));
        assertEquals("Respectable survival instincts.", renderer.deathComment(9));
        assertEquals("That is not ideal.", renderer.deathComment(10));
        plugin.getConfig().set("roast-mode.intensity", 3);
        assertEquals("Room for improvement, to put it kindly.", renderer.deathComment(29));
        assertEquals("The respawn screen knows you personally.", renderer.deathComment(30));
        // Intensity 99 yields the harshest line for 30 deaths. Intensity 0, or a disabled roast
        // mode, yields an empty string.
        plugin.getConfig().set("roast-mode.intensity", 99);
        assertEquals("The Grim Reaper has your coordinates on speed dial.", renderer.deathComment(30));
        plugin.getConfig().set("roast-mode.intensity", 0);
        assertEquals("", renderer.deathComment(30));
        plugin.getConfig().set("roast-mode.intensity", 5);
        plugin.getConfig().set("roast-mode.enabled", false);
        assertEquals("", renderer.deathComment(30));
    }
}
