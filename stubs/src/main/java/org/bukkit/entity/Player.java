// Stand-in for the Bukkit/Spigot API, which no registry here serves: a player on the stand-in server,
// whose messages and teleports are printed as "[<name>] ...".
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final PrintStream out;
    private Location location;

    /** The same name gets the same UUID on every start, as on a server in offline mode. */
    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    /** A copy, so changing it does not move the player. */
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the player without a teleport; the stand-in server's own. */
    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        out.println("[" + name + "] teleported to " + location);
        return true;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Prints the component as chat JSON, so that its hover text shows. */
        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(ComponentSerializer.toString(component));
        }
    }
}
