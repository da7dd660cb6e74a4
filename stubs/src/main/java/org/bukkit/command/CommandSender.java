// Stand-in for the Bukkit/Spigot API, which no registry here serves: a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
