/*
 * Pins the display formats of the text helpers at their precision thresholds and the title-casing
 * of statistic keys.
 */
package de.fendator.serverWrapped.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextFormatTest {

    @Test
    void numbersHoursAndDistancesSwitchPrecisionAtTheirThresholds() {
        assertEquals("1,234,567", TextFormat.integer(1_234_567));
        // Inputs are ticks: 712,800 / 72,000 per hour is 9.9, shown with one decimal, while
        // 720,000 is 10 hours and drops the decimal.
        assertEquals("9.9 hours", TextFormat.formatHours(712_800));
        assertEquals("10 hours", TextFormat.formatHours(720_000));
        assertEquals("0.5h", TextFormat.compactHours(36_000));
        assertEquals("12h", TextFormat.compactHours(864_000));
        // Inputs are centimetres: 9,990,000 cm is 99.9 km with a decimal, and from 100 km on the
        // decimal is dropped.
        assertEquals("99.9 km", TextFormat.kilometers(9_990_000));
        assertEquals("100 km", TextFormat.kilometers(10_000_000));
        assertEquals("999", TextFormat.compactNumber(999));
        assertEquals("1.5k", TextFormat.compactNumber(1_500));
        assertEquals("2.0m", TextFormat.compactNumber(2_000_000));
    }

    @Test
    void prettyWordsTitleCasesKeysSplitOnUnderscoresSpacesAndColons() {
        assertEquals("Projectile Skeleton", TextFormat.prettyWords("PROJECTILE:SKELETON"));
        assertEquals("Entity Attack Zombie", TextFormat.prettyWords("ENTITY_ATTACK:ZOMBIE"));
        assertEquals("", TextFormat.prettyWords(null));
        assertEquals("", TextFormat.prettyWords("  "));
    }
}
