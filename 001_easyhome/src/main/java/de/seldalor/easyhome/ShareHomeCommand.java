/*
 * Shares one of the sender's own homes with another player: it checks the sender is a player, that
 * two arguments were given, that the target is online, and that the sender owns the named home,
 * then records the share through shareHome, which also saves the file.
 */
package de.seldalor.easyhome;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShareHomeCommand implements CommandExecutor {

    private final EasyHome plugin;

    public ShareHomeCommand(EasyHome plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can share a home.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /sharehome <player> <home>");
            return true;
        }

        Player player = (Player) sender;
        // Bukkit.getPlayer by name finds only online players, so an offline target is reported as
        // not found.
        Player target = Bukkit.getPlayer(args[0]);
        String homeName = args[1];

        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }

        // Reads the sender's live home map through the copied outer map; the home name must match
        // exactly, including case.
        HashMap<String, Location> homes = plugin.getAllHomes().get(player.getUniqueId());
        if (homes != null && homes.containsKey(homeName)) {
            // Replaces any home this sender had already shared with the same target, since each
            // owner holds one entry per target.
            plugin.shareHome(player.getUniqueId(), target.getUniqueId(), homeName);
            player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' shared with " + target.getName() + "!");
        } else {
            player.sendMessage(ChatColor.RED + "Home not found.");
        }

        return true;
    }
}
