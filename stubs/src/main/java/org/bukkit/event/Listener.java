// Stand-in for the Bukkit/Spigot API, which no registry here serves.
package org.bukkit.event;

public interface Listener {
}
