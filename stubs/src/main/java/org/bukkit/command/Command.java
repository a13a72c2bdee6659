// Stand-in for Paper's API (org.bukkit.command.Command): a named command with its usage line.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;

    protected Command(String name, String usageMessage) {
        this.name = name;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }
}
