// Stand-in for the Bukkit/Spigot API, which no registry here serves: a command declared in plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    /** As on the server, the owning plugin handles the command until another executor is set. */
    private CommandExecutor executor;

    public PluginCommand(String name, CommandExecutor owner) {
        super(name);
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage("/" + label);
        }
    }
}
