// Stand-in for Paper's API (org.bukkit.command.PluginCommand): a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usageMessage, Plugin owner) {
        super(name, usageMessage);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // For a disabled plugin Paper throws a CommandException; this stub returns false instead,
        // and it checks no permission, which Paper does first.
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success) {
            sender.sendMessage(Component.text(getUsage().replace("<command>", commandLabel)));
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
