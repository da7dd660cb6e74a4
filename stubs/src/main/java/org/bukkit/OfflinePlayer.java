// Stand-in for the Bukkit/Spigot API, which no registry here serves.
package org.bukkit;

public interface OfflinePlayer {
    /** Null for a player the server has not seen. */
    String getName();
}
