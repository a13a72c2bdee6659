/*
 * Static helpers that turn counts, tick totals and centimeter distances into short display strings
 * with US number formatting.
 */
package de.fendator.serverWrapped.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextFormat {
    private static final NumberFormat INTEGER_FORMAT =
            NumberFormat.getIntegerInstance(Locale.US);

    private TextFormat() {
    }

    public static String integer(long value) {
        // Uses US grouping, so 1234567 becomes "1,234,567".
        return INTEGER_FORMAT.format(value);
    }

    public static String prettyWords(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        // Splitting on underscores, spaces and colons turns "minecraft:diamond_ore" into
        // "Minecraft Diamond Ore"; empty pieces from adjacent separators are skipped.
        String[] words = key.toLowerCase(Locale.ROOT).split("[_ :]");
        List<String> prettyWords = new ArrayList<>();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            prettyWords.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", prettyWords);
    }

    public static double hours(long ticks) {
        // 72000 ticks count as one hour here, so 36000 ticks give 0.5.
        return ticks / 72000.0;
    }

    public static String formatHours(long ticks) {
        double hours = hours(ticks);
        // From 10 hours up decimals are dropped: 1080000 ticks print as "15 hours", 36000 as "0.5
        // hours".
        if (hours >= 10) {
            return String.format(Locale.US, "%.0f hours", hours);
        }
        return String.format(Locale.US, "%.1f hours", hours);
    }

    public static String compactHours(long ticks) {
        double hours = hours(ticks);
        if (hours >= 10) {
            return String.format(Locale.US, "%.0fh", hours);
        }
        return String.format(Locale.US, "%.1fh", hours);
    }

    public static String kilometers(long centimeters) {
        // 250000 centimeters become 2.5, printed as "2.5 km".
        double km = centimeters / 100000.0;
        if (km >= 100) {
            return String.format(Locale.US, "%.0f km", km);
        }
        return String.format(Locale.US, "%.1f km", km);
    }

    public static String compactNumber(long value) {
        // 1500 prints as "1.5k" and 2500000 as "2.5m"; negative values fall through to plain
        // digits.
        if (value >= 1_000_000) {
            return String.format(Locale.US, "%.1fm", value / 1_000_000.0);
        }
        if (value >= 1_000) {
            return String.format(Locale.US, "%.1fk", value / 1_000.0);
        }
        return Long.toString(value);
    }
}
