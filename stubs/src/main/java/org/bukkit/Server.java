// Stand-in for the Minecraft server, which no registry here serves. It loads one plugin from its jar (or
// classes folder), enables it, then reads lines until "stop" or the end of input and disables it:
//   <name> /<command> [args...]              player <name> types a command ("console" for the console)
//   <name> at <world> <x> <y> <z> [<yaw> <pitch>]   moves the player
//   <name> dies                              the player dies
// A player joins in world "world" when first named. Messages are printed as "[<name>] <text>", the
// plugin's log as "<LEVEL> [<plugin>] <text>".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console;

    public Server(PrintStream out) {
        this.out = out;
        this.console = message -> out.println("[console] " + message);
    }

    /** Arguments: the plugin's jar, then the server's folder (default: the current one). */
    public static void main(String[] args) throws Exception {
        new Server(System.out).run(new File(args[0]), new File(args.length > 1 ? args[1] : "."),
                new BufferedReader(new InputStreamReader(System.in)));
    }

    public void run(File plugin, File folder, BufferedReader input) throws Exception {
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {plugin.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin main = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        main.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        main.onEnable();
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                handle(main, line.trim().split("\\s+"));
            } catch (Exception e) {
                out.println("SEVERE could not handle '" + line + "': " + e);
            }
        }
        main.onDisable();
    }

    private void handle(JavaPlugin main, String[] words) throws Exception {
        if (words.length < 2) {
            out.println("Unknown line: " + String.join(" ", words));
            return;
        }
        CommandSender sender = words[0].equals("console") ? console
                : players.computeIfAbsent(words[0], name -> new Player(name, new Location(new World("world"), 0, 64, 0, 0, 0), out));
        if (words[1].startsWith("/")) {
            String label = words[1].substring(1);
            PluginCommand command = main.getCommand(label.toLowerCase());
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            } else {
                command.execute(sender, label, Arrays.copyOfRange(words, 2, words.length));
            }
        } else if (sender instanceof Player player && words[1].equals("at") && (words.length == 6 || words.length == 8)) {
            player.setLocation(new Location(new World(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    Double.parseDouble(words[5]), words.length == 8 ? Float.parseFloat(words[6]) : 0,
                    words.length == 8 ? Float.parseFloat(words[7]) : 0));
        } else if (sender instanceof Player player && words[1].equals("dies")) {
            pluginManager.callEvent(new PlayerDeathEvent(player));
        } else {
            out.println("Unknown line: " + String.join(" ", words));
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + " [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Names any player seen since the start; an unseen one has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : () -> null;
    }
}
