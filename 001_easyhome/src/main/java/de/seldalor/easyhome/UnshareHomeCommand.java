/*
 * Lets a player take back a home share from another player. It refuses the console and any call
 * with fewer than two arguments, then looks the target up by name through Bukkit.getPlayer. It
 * then passes both UUIDs and the home name to the plugin's unshareHome. Every path returns true,
 * so the server never adds its own usage reply, and each kind of bad input gets its own red
 * message.
 */
package de.seldalor.easyhome;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /unsharehome <player> <home>. Takes back what the sender shared with an online player.
 */
public class UnshareHomeCommand implements CommandExecutor {

    private final EasyHome plugin;

    public UnshareHomeCommand(EasyHome plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can unshare a home.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /unsharehome <player> <home>");
            return true;
        }

        Player player = (Player) sender;
        Player target = Bukkit.getPlayer(args[0]);
        String homeName = args[1];

        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }

        // The plugin's boolean decides the reply: false gives the red message, for example when
        // the same share is removed a second time.
        if (plugin.unshareHome(player.getUniqueId(), target.getUniqueId(), homeName)) {
            player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' is no longer shared with " + target.getName() + ".");
        } else {
            player.sendMessage(ChatColor.RED + "You have no home shared with " + target.getName() + ".");
        }

        return true;
    }
}
