/*
 * Answers a player's request to see which homes others have shared with them, by printing the
 * names returned by getSharedHomes one per line, or a notice when there are none.
 */
package de.seldalor.easyhome;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListSharedHomesCommand implements CommandExecutor {

    private final EasyHome plugin;

    public ListSharedHomesCommand(EasyHome plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can list shared homes.");
            return true;
        }

        Player player = (Player) sender;
        // Only home names come back, so two owners sharing homes with the same name show as two
        // identical lines.
        List<String> sharedHomes = plugin.getSharedHomes(player.getUniqueId());

        if (sharedHomes.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No homes have been shared with you.");
        } else {
            player.sendMessage(ChatColor.GREEN + "Shared Homes:");
            for (String home : sharedHomes) {
                player.sendMessage(ChatColor.YELLOW + home);
            }
        }

        return true;
    }
}
