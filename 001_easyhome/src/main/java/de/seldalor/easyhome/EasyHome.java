/*
 * Keeps each player's named home locations and a table of homes shared between players in memory,
 * persists both to Homes.yml in the plugin data folder, and handles the home commands. onEnable
 * loads the config and then the file, and onDisable writes everything back. saveHomes also runs
 * after each share, on /savehomes, and after each new home when saveImmediately is set. setHome
 * and the death handler both trim a location by saveAbsolute and saveDetails before storing it,
 * and the share command executors reach this state through getAllHomes, shareHome and
 * getSharedHomes.
 */
package de.seldalor.easyhome;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class EasyHome extends JavaPlugin implements CommandExecutor, Listener {
    String prefix = "";

    /**
     * Player UUID to home name to location; a player's entry is removed by delHome once their last
     * home is gone, so a missing key and an empty map both mean no homes.
     */
    private final HashMap<UUID, HashMap<String, Location>> playerHomes = new HashMap<>();

    /**
     * Returns 0 on success, 1 when the size limit blocks the write, and 2 when writing fails;
     * callers only tell the player about the cases they test for.
     */
    private int saveHomes() {
        File homesFile = new File(getDataFolder(), "Homes.yml");
        // The size is that of the file as it is on disk before this write, in whole mebibytes with
        // the fraction dropped, so a 1.9 MB file counts as 1 and passes a limit of 1.
        int homesSize = (int) (homesFile.length() / (1024.0 * 1024.0));
        FileConfiguration config = new YamlConfiguration();
        int maxFileSize = getConfig().getInt("max-filesize", -1);

        // -1 means no file size limit
        if (maxFileSize >= 0 && homesSize > maxFileSize) {
            getLogger().warning("Max File Size reached: " + homesSize + "/" + maxFileSize);
            return 1;
        }

        // Each home becomes the key "uuid.homeName", so a name containing a dot is written as
        // nested sections, which loadHomes undoes with a deep key scan.
        for (Map.Entry<UUID, HashMap<String, Location>> entry : playerHomes.entrySet()) {
            String key = entry.getKey().toString();
            HashMap<String, Location> homes = entry.getValue();
            for (Map.Entry<String, Location> homeEntry : homes.entrySet()) {
                String path = key + "." + homeEntry.getKey();
                config.set(path, homeEntry.getValue());
            }
        }

        // Speichern der geteilten Homes
        ConfigurationSection sharedSection = config.createSection("sharedHomes");
        // Written as sharedHomes.targetUuid.ownerUuid = home name, the same target-then-owner
        // layout as the in-memory map.
        for (Map.Entry<UUID, HashMap<UUID, String>> entry : sharedHomes.entrySet()) {
            String targetKey = entry.getKey().toString();
            HashMap<UUID, String> sharedHomesList = entry.getValue();
            for (Map.Entry<UUID, String> sharedHomeEntry : sharedHomesList.entrySet()) {
                String ownerKey = sharedHomeEntry.getKey().toString();
                sharedSection.set(targetKey + "." + ownerKey, sharedHomeEntry.getValue());
            }
        }

        try {
            config.save(homesFile);
            return 0;
        } catch (IOException e) {
            getLogger().warning("An error occurred while saving homes to file.");
            getLogger().warning(e.getMessage());
            return 2;
        }
    }

    /**
     * Entries are merged into the existing maps without clearing them first, so a player present
     * in memory but absent from the file keeps their in-memory homes; a player found in the file
     * has their whole home map replaced.
     */
    private void loadHomes() {
        File homesFile = new File(getDataFolder(), "Homes.yml");
        if (!homesFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(homesFile);
        for (String key : config.getKeys(false)) {
            // The sharedHomes section sits beside the player UUID keys and is read separately
            // below; any other top-level key that is not a UUID makes UUID.fromString throw.
            if (key.equals("sharedHomes")) continue;
            UUID playerId = UUID.fromString(key);
            ConfigurationSection section = config.getConfigurationSection(key);
            if (section == null) {
                continue;
            }

            HashMap<String, Location> homes = new HashMap<>();
            // A dot in a home name nests it one section deeper, so deep keys find the whole name;
            // the sections in between hold no location.
            for (String homeName : section.getKeys(true)) {
                // getLocation returns null for the intermediate sections created by dotted names,
                // so only real home entries are kept.
                Location loc = section.getLocation(homeName);
                if (loc != null) homes.put(homeName, loc);
            }
            playerHomes.put(playerId, homes);
        }

        // Laden der geteilten Homes
        ConfigurationSection sharedSection = config.getConfigurationSection("sharedHomes");
        if (sharedSection != null) {
            for (String targetKey : sharedSection.getKeys(false)) {
                UUID targetUUID = UUID.fromString(targetKey);
                ConfigurationSection targetShared = sharedSection.getConfigurationSection(targetKey);
                HashMap<UUID, String> targetHomes = new HashMap<>();
                // Each owner maps to exactly one home name for a given target, matching how
                // shareHome stores it.
                for (String ownerKey : targetShared.getKeys(false)) {
                    UUID ownerUUID = UUID.fromString(ownerKey);
                    String homeName = targetShared.getString(ownerKey);
                    targetHomes.put(ownerUUID, homeName);
                }
                sharedHomes.put(targetUUID, targetHomes);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        Location location = event.getEntity().getLocation();
        boolean allowHomeOnDeath = getConfig().getBoolean("allow-home-on-death", true);
        if (!allowHomeOnDeath) return;
        boolean replaceDeathHome = getConfig().getBoolean("replace-deathome", false);
        String homePrefix = getConfig().getString("deathome-name", "Death");
        boolean saveDetails = getConfig().getBoolean("saveDetails", false);
        boolean saveAbsolute = getConfig().getBoolean("saveAbsolute", true);
        boolean saveImmediately = getConfig().getBoolean("saveImmediately", false);

        String homeName;

        // With replace-deathome on, every death overwrites the single home named by the prefix;
        // otherwise a day.month.year-hour:minute:second stamp is appended so each death adds a new
        // home.
        if (replaceDeathHome) {
            homeName = homePrefix;
        }
        else {
            homeName = homePrefix+LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy-HH:mm:ss"));
        }

        // Keeps only the offset inside the block: getBlockX floors, so x 12.75 becomes 0.75 and x
        // -3.25 becomes -3.25 - (-4) = 0.75.
        if (!saveAbsolute) {
            location.setX(location.getX() - location.getBlockX());
            location.setY(location.getY() - location.getBlockY());
            location.setZ(location.getZ() - location.getBlockZ());
        }
        
        // Zeroing yaw and pitch means a later teleport faces a fixed direction instead of the
        // direction at death.
        if (!saveDetails) {
            location.setYaw(0);
            location.setPitch(0);
        }

        // Unlike setHome, no max-homes check is made here, so death homes are added even when the
        // limit is reached.
        HashMap<String, Location> homes = playerHomes.getOrDefault(playerId, new HashMap<>());
        homes.put(homeName, location);
        playerHomes.put(playerId, homes);
        if (saveImmediately) {
            int errorcode = saveHomes();
            if (errorcode == 1) {
                player.sendMessage(prefix + " Couldn't create home: Max File Size reached");
            }
        }
    }

    @Override
    public void onEnable() {
        getLogger().info("EasyHome is starting up...");

        getLogger().info("Loading configuration...");
        // Listener registration lets onPlayerDeath receive events; the handler reads the config on
        // each call, so it can come before the config is loaded.
        getServer().getPluginManager().registerEvents(this, this);

        // Writes the bundled default config.yml only when none exists, so getConfig below reads
        // the server's copy when present.
        saveDefaultConfig();
        prefix = getConfig().getString("prefix", "");
        int configver = getConfig().getInt("config-version");
        // Only a mismatch is reported; loading continues and missing options fall back to the
        // defaults given at each getConfig call.
        if (configver != 4) {
            getLogger().warning("-----------------EASYHOME CONFIG OUTDATED/TOO NEW-----------------");
            getLogger().warning("Your configuration file is outdated or your plugin is. Save all important config-options and then delete the config and restart the server.");
            getLogger().warning("Defaults will be loaded if there are options you haven't set yet.");
            getLogger().warning("------------------------------------------------");
        }
        getLogger().info("Configuration loaded successfully!");

        getLogger().info("Loading homes from file...");
        loadHomes();
        getLogger().info("Homes loaded successfully!");


        getLogger().info("Registering commands...");
        // getCommand returns null for a command missing from plugin.yml, so requireNonNull makes
        // enabling fail at once instead of on first use.
        Objects.requireNonNull(getCommand("home")).setExecutor(this);
        Objects.requireNonNull(getCommand("sethome")).setExecutor(this);
        Objects.requireNonNull(getCommand("delhome")).setExecutor(this);
        Objects.requireNonNull(getCommand("homes")).setExecutor(this);
        Objects.requireNonNull(getCommand("reloadhomes")).setExecutor(this);
        Objects.requireNonNull(getCommand("savehomes")).setExecutor(this);
        Objects.requireNonNull(getCommand("sharehome")).setExecutor(new ShareHomeCommand(this));
        Objects.requireNonNull(getCommand("unsharehome")).setExecutor(new UnshareHomeCommand(this));
        Objects.requireNonNull(getCommand("listsharedhomes")).setExecutor(new ListSharedHomesCommand(this));
        getLogger().info("Commands registered successfully!");
        getLogger().info("EasyHome version: " + getDescription().getVersion());
        getLogger().info("Author(s): " + getDescription().getAuthors());
        getLogger().info("Description: " + getDescription().getDescription());
        getLogger().info("EasyHome is ready!");
    }

    @Override
    public void onDisable() {
        getLogger().info("EasyHome is shutting down...");
        getLogger().info("Saving homes to file...");
        // Code 2 gets no message here; saveHomes has already logged the IO error itself.
        int errorcode = saveHomes();
        if (errorcode == 1) {
            getLogger().severe(prefix + " Couldn't save home: Max File Size reached");
        }
        else if (errorcode == 0) {
            getLogger().info("Homes saved successfully!");
        }
        getLogger().info("EasyHome has been disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read only to build the limit message; setHome does its own limit check.
        int maxHomes = getConfig().getInt("max-homes", -1);
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + "This command can only be used by a player.");
            return true;
        }

        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();
        // With no argument the name falls back to "default"; /home and /delhome use this, while
        // /sethome insists on a name.
        String homeName = args.length > 0 ? args[0] : "default";

        // All six commands bound to this executor in onEnable are told apart by name; returning
        // false in the default case makes Bukkit show the command usage.
        switch (command.getName().toLowerCase()) {
            case "sethome":
                if (args.length < 1) {
                    player.sendMessage(prefix + ChatColor.RED + "Usage: /sethome <name>");
                    return true;
                }
                // setHome returns -1 when homes are disabled, the limit itself when it is reached,
                // and 0 otherwise.
                int resultCode = setHome(playerId, homeName, player.getLocation());
                if (resultCode == -1) {
                    player.sendMessage(prefix + ChatColor.RED + "Homes are disabled");
                    return true;
                }

                if (resultCode > 0) {
                    player.sendMessage(prefix + ChatColor.RED + "You reached " + resultCode + "/" + maxHomes + " homes.");
                    return true;
                }

                player.sendMessage(prefix + ChatColor.GREEN + "Home '" + homeName + "' set successfully!");
                return true;
            case "home":
                Location home = getHome(playerId, homeName);
                if (home != null) {
                    player.teleport(home);
                    player.sendMessage(prefix + ChatColor.GREEN + "Teleported to home '" + homeName + "'.");
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "Home '" + homeName + "' not found.");
                }
                return true;
            case "delhome":
                if (delHome(playerId, homeName)) {
                    player.sendMessage(prefix + ChatColor.GREEN + "Home '" + homeName + "' deleted successfully.");
                } else {
                    player.sendMessage(prefix + ChatColor.RED + "Home '" + homeName + "' not found.");
                }
                return true;
            case "homes":
                listHomes(player);
                return true;
            case "reloadhomes":
                player.sendMessage(prefix + ChatColor.YELLOW + "Reloading homes...");
                // Merges the file into memory as described at loadHomes rather than starting from
                // an empty state.
                loadHomes();
                player.sendMessage(prefix + ChatColor.GREEN + "Homes reloaded successfully!");
                return true;
            case "savehomes":
                player.sendMessage(prefix + ChatColor.YELLOW + "Saving homes...");
                int errorcode = saveHomes();
                if (errorcode == 1) {
                    player.sendMessage(prefix + " Couldn't save home: Max File Size reached");
                }
                else if (errorcode == 2) {
                    player.sendMessage(prefix + " Couldn't save home: Writing the file failed");
                }
                else {
                    player.sendMessage(prefix + ChatColor.GREEN + "Homes saved successfully!");
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A new outer map, but the inner per-player maps are the same objects, so changing them still
     * changes the stored homes.
     */
    public HashMap<UUID, HashMap<String, Location>> getAllHomes() {
        return new HashMap<>(playerHomes);
    }

    /**
     * Returns -1 when max-homes is 0, max-homes itself when the player already holds that many
     * homes, and 0 after storing; negative limits mean no limit.
     */
    public int setHome(UUID playerId, String homeName, Location location) {
        boolean saveDetails = getConfig().getBoolean("saveDetails", false);
        boolean saveAbsolute = getConfig().getBoolean("saveAbsolute", true);
        boolean saveImmediately = getConfig().getBoolean("saveImmediately", false);
        int maxHomes = getConfig().getInt("max-homes", -1);
        Player player = Bukkit.getPlayer(playerId);

        if (maxHomes == 0) {
            return -1;
        }

        if (maxHomes > 0) {
            HashMap<String, Location> homes = playerHomes.getOrDefault(playerId, new HashMap<>());
            // The count includes the name being set, so a player at 3/3 cannot overwrite one of
            // their existing homes either.
            if (homes.size() >= maxHomes) {
                return maxHomes;
            }
        }

        // Changes the caller's Location object in place, with the same in-block offset rule as the
        // death handler.
        if (!saveAbsolute) {
            location.setX(location.getX() - location.getBlockX());
            location.setY(location.getY() - location.getBlockY());
            location.setZ(location.getZ() - location.getBlockZ());
        }

        if (!saveDetails) {
            location.setYaw(0);
            location.setPitch(0);
        }


        HashMap<String, Location> homes = playerHomes.getOrDefault(playerId, new HashMap<>());
        homes.put(homeName, location);
        playerHomes.put(playerId, homes);

        if (saveImmediately) {
            int errorcode = saveHomes();
            if (errorcode == 1) {
                // Bukkit.getPlayer returns null for an offline player, and this message is only
                // sent for result 1.
                player.sendMessage(prefix + " Couldn't create home: Max File Size reached");
            }
        }
        return 0;
    }

    /**
     * Returns null when either the player or the home name is unknown.
     */
    public Location getHome(UUID playerId, String homeName) {
        if (playerHomes.containsKey(playerId)) {
            return playerHomes.get(playerId).get(homeName);
        }
        return null;
    }

    public boolean delHome(UUID playerId, String homeName) {
        if (playerHomes.containsKey(playerId)) {
            Map<String, Location> homes = playerHomes.get(playerId);

            if (homes != null && homes.containsKey(homeName)) {
                homes.remove(homeName);

                // Dropping the empty map keeps the rule that a player without homes has no entry.
                if (homes.isEmpty()) {
                    playerHomes.remove(playerId);
                }

                return true;
            }
        }
        return false;
    }

    private void listHomes(Player player) {
        UUID playerId = player.getUniqueId();
        // Null when the player has no homes, which leads to the else branch below.
        HashMap<String, Location> homes = playerHomes.get(playerId);

        boolean showWorld = getConfig().getBoolean("homelist.show-world", true);
        boolean showCoordinates = getConfig().getBoolean("homelist.show-coordinates", true);
        int maxHomes = getConfig().getInt("max-homes", -1);
        if (homes != null && !homes.isEmpty()) {
            player.sendMessage(prefix + ChatColor.GREEN + "_____________ Your Homes ____________");

            // One hoverable chat line per home, in the HashMap's iteration order.
            homes.forEach((name, location) -> {
                StringBuilder message = new StringBuilder(ChatColor.YELLOW + name);

                // Überprüfen, ob das Home geteilt ist und welche Spieler es mit wem geteilt haben
                boolean isShared = false;
                // sharedHomes is keyed by target, so every target's map is scanned for an entry
                // where this player is owner and the shared name matches this home.
                List<String> sharedWithPlayers = new ArrayList<>();
                for (Map.Entry<UUID, HashMap<UUID, String>> entry : sharedHomes.entrySet()) {
                    HashMap<UUID, String> sharedHomesList = entry.getValue();
                    if (sharedHomesList.containsKey(playerId) && sharedHomesList.get(playerId).equals(name)) {
                        isShared = true;
                        // getOfflinePlayer(...).getName() may be null for a target the server has
                        // never seen, and is then joined as "null".
                        sharedWithPlayers.add(Bukkit.getOfflinePlayer(entry.getKey()).getName());
                    }
                }

                if (isShared) {
                    message.append(ChatColor.GOLD + " (SHARED)");
                }

                // Tooltip für Welt
                StringBuilder hoverText = new StringBuilder();
                if (showWorld) {
                    // getWorld can return null for a location whose world is not loaded, which
                    // would throw here.
                    hoverText.append("World: ").append(location.getWorld().getName()).append("\n");
                }

                if (showCoordinates) {
                    hoverText.append("Coordinates: X: ").append(location.getBlockX())
                            .append(", Y: ").append(location.getBlockY())
                            .append(", Z: ").append(location.getBlockZ()).append("\n");
                }

                // Hinzufügen der Information, mit wem das Home geteilt wird
                if (isShared) {
                    hoverText.append(ChatColor.GOLD + "Shared with: " + ChatColor.WHITE);
                    hoverText.append(String.join(", ", sharedWithPlayers));
                }

                // Sende nachricht
                player.spigot().sendMessage(createHoverableMessage(message.toString(), hoverText.toString()));
            });

            // -1 shows a plain count, 0 reports homes disabled, and any other limit shows
            // count/limit.
            int homesLength = homes.size();
            if (maxHomes == -1) {
                player.sendMessage(prefix + ChatColor.GREEN + "____________ Homes: " + homesLength + "______________");
            } else if (maxHomes == 0) {
                player.sendMessage(prefix + ChatColor.RED + "Homes are disabled.");
            } else {
                player.sendMessage(prefix + ChatColor.GREEN + "____________ Homes: " + homesLength + "/" + maxHomes + "______________");
            }
        } else {
            player.sendMessage(ChatColor.RED + "You do not have any homes set.");
        }
    }

    /**
     * Wraps the text in a chat component whose hover tooltip shows hoverText.
     */
    private TextComponent createHoverableMessage(String message, String hoverText) {
        TextComponent textComponent = new TextComponent(message);
        textComponent.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(hoverText).create()
        ));
        return textComponent;
    }

    /**
     * Target UUID to owner UUID to home name, so an owner can share only one home with a given
     * target; sharing a second one replaces the first.
     */
    private final HashMap<UUID, HashMap<UUID, String>> sharedHomes = new HashMap<>();

    public void shareHome(UUID owner, UUID target, String homeName) {
        // Creates the target's map on first share, then saves at once whatever saveImmediately
        // says.
        sharedHomes.computeIfAbsent(target, k -> new HashMap<>()).put(owner, homeName);
        Player player = Bukkit.getPlayer(owner);
        int errorcode = saveHomes();
        if (errorcode == 1) {
            // The owner is looked up again by UUID and only receives a message when the size limit
            // blocks the save.
            player.sendMessage(prefix + " Couldn't share home: Max File Size reached");
        }
    }

    public boolean unshareHome(UUID owner, UUID target, String homeName) {
        // The match is by owner and target only, so the owner's single shared entry for this
        // target is removed.
        if (sharedHomes.containsKey(target) && sharedHomes.get(target).containsKey(owner)) {
            sharedHomes.get(target).remove(owner);
            // Removing the empty map makes getSharedHomes return the empty list for this target.
            if (sharedHomes.get(target).isEmpty()) {
                sharedHomes.remove(target); // Entferne leere HashMap
            }
            saveHomes(); // Änderungen speichern
            return true;
        }
        return false; // Home nicht geteilt
    }

    /**
     * Returns only the home names shared with the target, as a new list, without saying who shared
     * them.
     */
    public List<String> getSharedHomes(UUID target) {
        HashMap<UUID, String> shared = sharedHomes.get(target);
        if (shared != null) {
            return new ArrayList<>(shared.values());
        }
        return Collections.emptyList();
    }
}
