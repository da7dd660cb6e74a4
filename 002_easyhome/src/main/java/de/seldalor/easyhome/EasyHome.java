/*
 * Keeps named home locations for each player in memory and writes them to Homes.yml in the
 * plugin's data folder. onEnable loads the file before setting the command executor, and onDisable
 * writes it back; setHome also writes it on every change when the saveImmediately option is set.
 * onCommand accepts commands only from players, defaults the home name to "default", and routes
 * each command to setHome, getHome, delHome or listHomes, which all read and change the one shared
 * playerHomes map.
 */
package de.seldalor.easyhome;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MainClass of the Minecraft Plugin EasyHome
 */
public final class EasyHome extends JavaPlugin implements CommandExecutor {

    /**
     * Maps each player's UUID to that player's homes by name; the load, save and command paths all
     * work on this map directly.
     */
    private final HashMap<UUID, HashMap<String, Location>> playerHomes = new HashMap<>();

    /**
     * A fresh configuration is filled from playerHomes alone and saved over Homes.yml, so homes
     * removed in memory also vanish from the file; the result tells whether the write succeeded.
     */
    private boolean saveHomes() {
        File homesFile = new File(getDataFolder(), "Homes.yml");
        FileConfiguration config = new YamlConfiguration();

        for (Map.Entry<UUID, HashMap<String, Location>> entry : playerHomes.entrySet()) {
            String key = entry.getKey().toString();
            HashMap<String, Location> homes = entry.getValue();

            for (Map.Entry<String, Location> homeEntry : homes.entrySet()) {
                // The dot is the section separator, so each home becomes a child of its player's
                // UUID section, and a dot in the name nests it deeper; loadHomes reads both back
                // with getKeys(true).
                String path = key + "." + homeEntry.getKey();
                // The Location is written as a serialized section, which getLocation turns back
                // into a Location in loadHomes.
                config.set(path, homeEntry.getValue());
            }
        }

        try {
            config.save(homesFile);
            return true;
        } catch (IOException e) {
            // A failed save is printed and reported to the caller; the in-memory homes stay intact.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Nothing happens when the file is absent, as on first start. Each player found in the file
     * has that player's whole home map replaced; players not in the file keep their in-memory
     * homes.
     */
    private void loadHomes() {
        File homesFile = new File(getDataFolder(), "Homes.yml");
        if (!homesFile.exists()) {
            return;
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(homesFile);
        for (String key : config.getKeys(false)) {
            // A top-level key that is not a UUID string makes fromString throw
            // IllegalArgumentException, which stops the load part way.
            UUID playerId = UUID.fromString(key);
            ConfigurationSection section = config.getConfigurationSection(key);
            if (section == null) continue;

            HashMap<String, Location> homes = new HashMap<>();
            // The sections that a dot in a home name opens hold no location and are skipped.
            for (String homeName : section.getKeys(true)) {
                Location loc = section.getLocation(homeName);
                if (loc != null) homes.put(homeName, loc);
            }
            playerHomes.put(playerId, homes);
        }
    }



    @Override
    public void onEnable() {
        // Plugin startup logic
        getLogger().info("EasyHome is starting up...");
        getLogger().info("Loading configuration...");
        // Writes the bundled config.yml only if none exists yet; setHome reads its options.
        saveDefaultConfig();
        getLogger().info("Configuration loaded successfully!");
        getLogger().info("Loading homes from file...");
        // Loaded before the executor is set, so the first command already sees the stored homes.
        loadHomes();
        getLogger().info("Homes loaded successfully!");
        getLogger().info("Registering commands...");
        // getCommand returns null for a command not declared in the plugin description, so a
        // missing entry stops startup with a NullPointerException.
        Objects.requireNonNull(this.getCommand("home")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("sethome")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("delhome")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("homes")).setExecutor(this);
        getLogger().info("Commands registered successfully!");
        getLogger().info("EasyHome version: " + getDescription().getVersion());
        getLogger().info("Author(s): " + getDescription().getAuthors());
        getLogger().info("Description: " + getDescription().getDescription());
        getLogger().info("EasyHome is ready!");
    }

    @Override
    public void onDisable() {
        // Plugin shutdown logic
        getLogger().info("EasyHome is shutting down...");
        getLogger().info("Saving homes to file...");
        // On failure saveHomes has already printed the stack trace, so only success is logged
        // here.
        if (saveHomes()) getLogger().info("Homes saved successfully!");
        getLogger().info("EasyHome has been disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get an error, and true is returned so no usage text is shown.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by a player.");
            return true;
        }

        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();
        // Only the first argument is used; with none, /home alone refers to the home named
        // "default".
        String homeName = args.length > 0 ? args[0] : "default";

        // Matches the registered command name rather than the typed label, so aliases reach the
        // same case.
        switch(command.getName().toLowerCase())
        {
            case "sethome":
                setHome(playerId, homeName, player.getLocation());
                player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' set successfully!");
                return true;

            case "home":
                Location home = getHome(playerId, homeName);
                if (home != null)
                {
                    player.teleport(home);
                    player.sendMessage(ChatColor.GREEN + "Teleported to home '" + homeName + "'.");
                }else
                {
                    player.sendMessage(ChatColor.RED + "Home '" + homeName + "' not found.");
                }
                return true;

            case "delhome":
                if (delHome(playerId, homeName))
                {
                    player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' deleted successfully.");
                } else
                {
                    player.sendMessage(ChatColor.RED + "Home '" + homeName + "' not found.");
                }
                return true;

            case "homes":
                listHomes(player);
                return true;

            case "reloadhomes":
                player.sendMessage(ChatColor.YELLOW + "Reloading homes...");
                loadHomes();
                player.sendMessage(ChatColor.GREEN + "Homes reloaded successfully!");
                return true;

            case "savehomes":
                player.sendMessage(ChatColor.YELLOW + "Saving homes...");
                if (saveHomes()) player.sendMessage(ChatColor.GREEN + "Homes saved successfully!");
                else player.sendMessage(ChatColor.RED + "Homes could not be saved.");
                return true;

        }
        // Only an unmatched command name returns false, which makes Bukkit print that command's
        // usage message.
        return false;
    }

    public HashMap<UUID, HashMap<String, Location>> getAllHomes()
    {
        // The outer map is new, but each player's inner map is the same object that playerHomes
        // holds.
        return new HashMap<>(playerHomes);
    }

    /**
     * The given Location object itself is changed and stored.
     */
    public void setHome(UUID playerId, String homeName, Location location)
    {
        //Get config values
        boolean saveDetails = this.getConfig().getBoolean("saveDetails", false);
        boolean saveAbsolute = this.getConfig().getBoolean("saveAbsolute", true);
        boolean saveImmediately = this.getConfig().getBoolean("saveImmediately", false);

        if (!saveAbsolute) //Save the relative position in the block
        {
            // getBlockX is the floor, so only the offset within the block remains, from 0 up to
            // just below 1: X 12.75 becomes 0.75, and X -3.25 becomes -3.25 - (-4) = 0.75.
            location.setX(location.getX() - location.getBlockX());
            location.setY(location.getY() - location.getBlockY());
            location.setZ(location.getZ() - location.getBlockZ());
        }
        if (!saveDetails) //Save no detailed information
        {
            // With yaw and pitch at zero, teleporting to this home turns the player to yaw 0 with
            // a level view.
            location.setYaw(0);
            location.setPitch(0);
        }

        // A new default map is not yet in playerHomes, so the put below is needed to store a
        // player's first home; reusing a name overwrites that home.
        HashMap<String, Location> homes = playerHomes.getOrDefault(playerId, new HashMap<>());
        homes.put(homeName, location);
        playerHomes.put(playerId, homes);
        // With saveImmediately the whole file is rewritten on every set; otherwise changes reach
        // disk only through savehomes or at shutdown.
        if(saveImmediately) this.saveHomes();
    }

    public Location getHome(UUID playerId, String homeName)
    {
        // Returns null both for a player with no homes and for an unknown name, and the home
        // command reports both as not found.
        if(playerHomes.containsKey(playerId))
        {
            return playerHomes.get(playerId).get(homeName);
        }
        return null;
    }

    public boolean delHome(UUID playerId, String homeName)
    {
        if (playerHomes.containsKey(playerId))
        {
            Map<String, Location> homes = playerHomes.get(playerId);
            if (homes != null && homes.containsKey(homeName))
            {
                homes.remove(homeName);
                // Dropping the empty map keeps playerHomes holding only players who have at least
                // one home.
                if (homes.isEmpty()) {
                    playerHomes.remove(playerId);
                }
                return true;
            }
        }
        return false;
    }

    private void listHomes(Player player)
    {
        UUID playerId = player.getUniqueId();
        HashMap<String, Location> homes = playerHomes.get(playerId);
        if(homes != null && !homes.isEmpty())
        {
            player.sendMessage(ChatColor.GREEN + "Your Homes:");
            // Coordinates are shown as block positions, so X 12.75 is listed as 12, and a home
            // stored as a relative offset shows 0 on each axis.
            homes.forEach((name, location) -> player.sendMessage(ChatColor.YELLOW + name + ": " + "World: " + location.getWorld().getName() + ", X: " + location.getBlockX() + ", Y: " + location.getBlockY() + ", Z: " + location.getBlockZ()));
        }
        else
        {
            player.sendMessage(ChatColor.RED + "You do not have any homes set.");
        }
    }
}
