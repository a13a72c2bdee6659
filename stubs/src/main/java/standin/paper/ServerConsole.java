// Stand-in for a Paper server's console: run in a folder whose plugins/ holds plug-in jars, it loads and enables
// them, then reads one line at a time from standard input (join, quit, stat, death, totem, commands, tab, wait,
// stop) and prints what players and the console receive, and the log.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;

public final class ServerConsole {
    private ServerConsole() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line.strip());
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException exception) {
                out.println("! " + exception.getMessage());
            }
            server.awaitAsync();
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.strip().split(" +");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            // Operator status is set anew at each join, so rejoining without op drops it; a real
            // server keeps operators in ops.json.
            case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(server, words[1]));
            case "stat" -> stat(player(server, words[1]), words);
            case "death" -> server.death(player(server, words[1]),
                    EntityDamageEvent.DamageCause.valueOf(words[2].toUpperCase(Locale.ROOT)),
                    words.length > 3 ? EntityType.valueOf(words[3].toUpperCase(Locale.ROOT)) : null,
                    words.length > 4 ? EntityType.valueOf(words[4].toUpperCase(Locale.ROOT)) : null);
            case "totem" -> server.totem(player(server, words[1]));
            case "wait" -> server.tick(Long.parseLong(words[1]));
            case "tab" -> {
                String[] parts = line.split(" ", 3);
                server.print("[tab] " + String.join(", ", server.tabComplete(sender(server, parts[1]), command(parts[2]))));
            }
            default -> {
                String[] parts = line.split(" ", 2);
                if (parts.length < 2 || !parts[1].startsWith("/")) {
                    throw new IllegalArgumentException("Unknown line: " + line);
                }
                server.dispatchCommand(sender(server, parts[0]), command(parts[1].strip()));
            }
        }
    }

    private static void stat(StandInPlayer player, String[] words) {
        Statistic statistic = Statistic.valueOf(words[2].toUpperCase(Locale.ROOT));
        int value = Integer.parseInt(words[words.length - 1]);
        if (words.length == 4) {
            player.setStatistic(statistic, value);
        } else if (statistic.getType() == Statistic.Type.ENTITY) {
            player.setStatistic(statistic, EntityType.valueOf(words[3].toUpperCase(Locale.ROOT)), value);
        } else {
            player.setStatistic(statistic, Material.valueOf(words[3].toUpperCase(Locale.ROOT)), value);
        }
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    private static CommandSender sender(StandInServer server, String name) {
        if (name.equalsIgnoreCase("console")) {
            return server.getConsoleSender();
        }
        StandInPlayer player = player(server, name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String command(String typed) {
        if (!typed.startsWith("/")) {
            throw new IllegalArgumentException("Commands start with /");
        }
        return typed.substring(1);
    }
}
