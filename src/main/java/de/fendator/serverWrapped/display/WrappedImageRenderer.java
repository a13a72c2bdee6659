/*
 * Draws one player's Wrapped summary onto a 1200×675 RGB image and returns it as PNG bytes. render
 * chooses an accent color from the archetype, falling back to gold, then paints layers in a fixed
 * order: background, header, rank pill, stats grid, archetype band. Later layers paint over
 * earlier ones. Every step shares one Graphics2D and sets its own paint, font and clip before
 * drawing. The palette comes from the accent through mix and withAlpha. Text is fitted with
 * FontMetrics: the pill and its subtitle are right-aligned, and grid labels are shortened by
 * truncate.
 */
package de.fendator.serverWrapped.display;

import de.fendator.serverWrapped.model.Archetype;
import de.fendator.serverWrapped.model.PlayerStatsSnapshot;
import de.fendator.serverWrapped.model.WrappedStats;
import de.fendator.serverWrapped.util.TextFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Renders one player's Wrapped as a 1200×675 (16:9) PNG share card, using the
 * JVM-logical SansSerif font.
 */
public final class WrappedImageRenderer {

    public static final int WIDTH = 1200;
    public static final int HEIGHT = 675;

    /**
     * Shared outer margin for the header, pill, grid and band, so the layout keeps the same inset
     * on all sides.
     */
    private static final int PADDING = 64;

    private static final Color BACKGROUND = new Color(15, 15, 24);
    private static final Color TEXT_PRIMARY = Color.WHITE;
    private static final Color TEXT_MUTED = new Color(171, 171, 192);
    private static final Color GOLD = new Color(255, 170, 0);

    /**
     * Built once when the class loads; an archetype missing from the map gets GOLD in render.
     */
    private static final Map<Archetype, Color> ACCENTS = accents();

    /**
     * Renders and encodes the share card.
     *
     * @param wrapped    the computed season summary
     * @param serverName server name shown under the rank pill
     * @param avatar     head avatar, or {@code null} to skip the avatar
     */
    public byte[] render(WrappedStats wrapped, String serverName, BufferedImage avatar) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so translucent shapes blend onto whatever is already
        // painted; the background fills the whole canvas first.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Nearest-neighbor keeps the scaled avatar's pixels hard-edged instead of blurred.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

            Color accent = ACCENTS.getOrDefault(wrapped.archetype(), GOLD);
            drawBackground(g, accent);
            drawHeader(g, wrapped, accent, avatar);
            drawRankPill(g, wrapped, serverName);
            drawStatsGrid(g, wrapped, accent);
            drawArchetypeBand(g, wrapped, accent);
        } finally {
            // Disposing in finally releases the graphics context even when a draw step throws.
            g.dispose();
        }

        // The 64 KiB capacity is only a starting size; the stream grows as the PNG is written.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Dark gradient wash with two soft accent-tinted glow discs. */
    private void drawBackground(Graphics2D g, Color accent) {
        // Vertical gradient from BACKGROUND at the top to 88% background and 12% accent at the
        // bottom; for accent (255,170,0) the bottom color is (44,34,21).
        g.setPaint(new GradientPaint(0, 0, BACKGROUND, 0, HEIGHT, mix(accent, BACKGROUND, 0.88)));
        g.fillRect(0, 0, WIDTH, HEIGHT);

        // Alpha 26 of 255 is roughly 10% opacity. Both ovals extend past the canvas, so only
        // partial discs show in the top-right and bottom-left corners.
        g.setColor(withAlpha(accent, 26));
        g.fillOval(860, -260, 600, 600);
        g.setColor(withAlpha(accent, 16));
        g.fillOval(-220, 355, 520, 520);
    }

    private void drawHeader(Graphics2D g, WrappedStats wrapped, Color accent, BufferedImage avatar) {
        int avatarSize = 110;
        int textX = PADDING;
        if (avatar != null) {
            // Clipping to a rounded rectangle with 20px arcs gives the avatar rounded corners.
            RoundRectangle2D clip = new RoundRectangle2D.Float(PADDING, PADDING, avatarSize, avatarSize, 20, 20);
            // The old clip is saved and restored so later drawing is not confined to the avatar
            // square.
            Shape previous = g.getClip();
            g.setClip(clip);
            g.drawImage(avatar, PADDING, PADDING, avatarSize, avatarSize, null);
            g.setClip(previous);
            // Text moves past the avatar plus a 30px gap: 64+110+30 = 204; without an avatar it
            // starts at 64.
            textX = PADDING + avatarSize + 30;
        }

        g.setColor(mix(accent, Color.WHITE, 0.35));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 21));
        // Baselines sit at 96 for the season line and 158 for the player name.
        g.drawString("✦ SERVER WRAPPED — " + wrapped.seasonName().toUpperCase(Locale.ROOT), textX, PADDING + 32);

        g.setColor(TEXT_PRIMARY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 58));
        g.drawString(wrapped.playerName(), textX, PADDING + 94);
    }

    /** The gold rank pill with the server name below it. Skipped if there is no best percentile. */
    private void drawRankPill(Graphics2D g, WrappedStats wrapped, String serverName) {
        // The entry's key is the category label and its value the percentile; null skips both the
        // pill and the server subtitle.
        Map.Entry<String, Integer> best = wrapped.bestPercent();
        if (best == null) {
            return;
        }
        // For example, value 5 and key "miners" yield "TOP 5% MINERS".
        String label = ("TOP " + best.getValue() + "% " + best.getKey()).toUpperCase(Locale.ROOT);

        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 23));
        FontMetrics metrics = g.getFontMetrics();
        int pillHeight = 50;
        // Adds 26px of inner padding on each side of the label; x then right-aligns the pill
        // against the margin.
        int pillWidth = metrics.stringWidth(label) + 52;
        int x = WIDTH - PADDING - pillWidth;
        int y = PADDING;

        g.setColor(GOLD);
        // Arcs equal to the pill height make both ends fully round.
        g.fillRoundRect(x, y, pillWidth, pillHeight, pillHeight, pillHeight);
        g.setColor(new Color(26, 18, 0));
        // The baseline is placed at mid-height plus half the ascent, minus 3, to center the caps
        // visually.
        g.drawString(label, x + 26, y + pillHeight / 2 + metrics.getAscent() / 2 - 3);

        // A null or blank name falls back to "this server".
        String subtitle = "on " + ((serverName == null || serverName.isBlank()) ? "this server" : serverName);
        g.setColor(TEXT_MUTED);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        FontMetrics subMetrics = g.getFontMetrics();
        // Right-aligned to the pill's edge, with its baseline 28px below the pill: 64+50+28 = 142.
        g.drawString(subtitle, WIDTH - PADDING - subMetrics.stringWidth(subtitle), y + pillHeight + 28);
    }

    /** Six big numbers, three per row, each with a tiny accent dash. */
    private void drawStatsGrid(Graphics2D g, WrappedStats wrapped, Color accent) {
        PlayerStatsSnapshot stats = wrapped.stats();
        // Cell order sets grid position: index i goes to column i%3 and row i/3, so the first
        // three cells form the top row.
        String[][] cells = {
            {TextFormat.formatHours(stats.playTimeTicks()), "played"},
            {TextFormat.integer(stats.minedTotal()), "blocks mined — mostly " + wrapped.topMinedMaterial()},
            {TextFormat.integer(stats.deaths()), "deaths — cause: " + TextFormat.prettyWords(wrapped.topDeathReason())},
            {TextFormat.kilometers(stats.totalDistanceCm()), "traveled"},
            {TextFormat.integer(stats.mobKills()), "mobs defeated"},
            {String.valueOf(wrapped.awards().size()), wrapped.awards().size() == 1 ? "achievement unlocked" : "achievements unlocked"},
        };

        // gridTop (268) is the baseline of the top row's numbers; the second row sits at 372.
        int gridTop = PADDING + 204;
        int rowHeight = 104;
        // (1200 − 128) / 3 = 357 by integer division.
        int columnWidth = (WIDTH - 2 * PADDING) / 3;
        Color dash = mix(accent, Color.WHITE, 0.25);

        for (int i = 0; i < cells.length; i++) {
            int column = i % 3;
            int row = i / 3;
            int x = PADDING + column * columnWidth;
            int y = gridTop + row * rowHeight;

            g.setColor(dash);
            // The accent dash sits 52px above the number's baseline.
            g.fillRoundRect(x, y - 52, 44, 6, 6, 6);

            g.setColor(TEXT_PRIMARY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 46));
            g.drawString(cells[i][0], x, y);

            g.setColor(TEXT_MUTED);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 19));
            // The label font is set before truncate, because truncate measures with the current
            // font; labels are capped at 327px so they stay clear of the next column.
            g.drawString(truncate(g, cells[i][1], columnWidth - 30), x, y + 30);
        }
    }

    /** Archetype band along the bottom, with text colored for legibility against its fill. */
    private void drawArchetypeBand(Graphics2D g, WrappedStats wrapped, Color accent) {
        int bandHeight = 158;
        // The band spans y 453 to 611, leaving the bottom margin clear.
        int bandY = HEIGHT - PADDING - bandHeight;
        int bandX = PADDING;
        int bandWidth = WIDTH - 2 * PADDING;

        g.setColor(accent);
        g.fillRoundRect(bandX, bandY, bandWidth, bandHeight, 28, 28);

        Color onAccent = readableTextColor(accent);
        int textX = bandX + 44;

        g.setColor(withAlpha(onAccent, 200));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 17));
        g.drawString("YOUR PERSONALITY TYPE", textX, bandY + 44);

        g.setColor(onAccent);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        g.drawString(wrapped.archetype().displayName(), textX, bandY + 104);

        g.setColor(withAlpha(onAccent, 220));
        g.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 22));
        g.drawString("“" + wrapped.title() + "”", textX, bandY + 137);

        g.setColor(withAlpha(onAccent, 170));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 17));
        FontMetrics metrics = g.getFontMetrics();
        String brand = "ServerWrapped • /wrapped";
        // Right-aligned 44px inside the band's edge, with its baseline 26px above the band's
        // bottom.
        g.drawString(brand, bandX + bandWidth - 44 - metrics.stringWidth(brand), bandY + bandHeight - 26);
    }

    /** Picks dark ink or white based on the fill's luminance, so the band stays legible for any accent. */
    private Color readableTextColor(Color background) {
        // Weighted luma with 0.299/0.587/0.114. For (255,213,79) it is about 0.82, above 0.55, so
        // dark ink is used; for (229,57,53) it is about 0.42, so white is used.
        double brightness = (0.299 * background.getRed()
                + 0.587 * background.getGreen()
                + 0.114 * background.getBlue()) / 255.0;
        return brightness > 0.55 ? new Color(20, 20, 30) : Color.WHITE;
    }

    private String truncate(Graphics2D g, String text, int maxWidth) {
        FontMetrics metrics = g.getFontMetrics();
        if (metrics.stringWidth(text) <= maxWidth) {
            return text;
        }
        String truncated = text;
        // Drops one trailing character at a time until text plus ellipsis fits; at one character
        // it stops and returns that with the ellipsis even if still too wide.
        while (truncated.length() > 1 && metrics.stringWidth(truncated + "…") > maxWidth) {
            truncated = truncated.substring(0, truncated.length() - 1);
        }
        return truncated + "…";
    }

    private Color withAlpha(Color color, int alpha) {
        // The Color constructor accepts alpha only in 0–255 and throws IllegalArgumentException
        // otherwise.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Per-channel linear blend where toWeight 0 returns from and 1 returns to; mix((255,170,0),
     * WHITE, 0.35) gives (255,200,89).
     */
    private Color mix(Color from, Color to, double toWeight) {
        return new Color(
                (int) Math.round(from.getRed() * (1 - toWeight) + to.getRed() * toWeight),
                (int) Math.round(from.getGreen() * (1 - toWeight) + to.getGreen() * toWeight),
                (int) Math.round(from.getBlue() * (1 - toWeight) + to.getBlue() * toWeight));
    }

    /** One accent per archetype; the card's palette is derived from it. */
    private static Map<Archetype, Color> accents() {
        // EnumMap keyed by Archetype gives fast lookups in enum order.
        Map<Archetype, Color> accents = new EnumMap<>(Archetype.class);
        accents.put(Archetype.CAVE_GOBLIN, new Color(161, 119, 80));
        accents.put(Archetype.PROFESSIONAL_VICTIM, new Color(229, 57, 53));
        accents.put(Archetype.CERTIFIED_MENACE, new Color(211, 47, 47));
        accents.put(Archetype.SLEEP_DEPRIVED_BUILDER, new Color(255, 179, 0));
        accents.put(Archetype.THE_TOURIST, new Color(76, 175, 80));
        accents.put(Archetype.WALKING_INSURANCE_CLAIM, new Color(255, 112, 67));
        accents.put(Archetype.MOB_ACCOUNTANT, new Color(126, 87, 194));
        accents.put(Archetype.FREQUENT_FLYER, new Color(41, 182, 246));
        accents.put(Archetype.MASTER_ANGLER, new Color(38, 198, 218));
        accents.put(Archetype.ANIMAL_MATCHMAKER, new Color(236, 64, 122));
        accents.put(Archetype.EMERALD_CAPITALIST, new Color(46, 204, 113));
        accents.put(Archetype.ENCHANTMENT_GREMLIN, new Color(171, 71, 188));
        accents.put(Archetype.VILLAGE_HERO, new Color(255, 213, 79));
        accents.put(Archetype.PROFESSIONAL_SLEEPER, new Color(92, 107, 192));
        accents.put(Archetype.SECOND_CHANCE_COLLECTOR, new Color(255, 193, 7));
        accents.put(Archetype.THE_UNKILLABLE, new Color(0, 230, 118));
        accents.put(Archetype.PEACEFUL_FARMER, new Color(156, 204, 101));
        return accents;
    }
}
