// Stand-in for the Bukkit/Spigot API, which no registry here serves: a configuration kept in a YAML file
// through snakeyaml. A Location is stored as a map tagged "==: org.bukkit.Location".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static final String LOCATION = "org.bukkit.Location";

    /** An empty configuration when the file is missing. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                read(map, config);
            }
        } catch (FileNotFoundException e) {
            return config;
        } catch (IOException e) {
            // An IOException is rethrown here, and a YAML syntax error from load escapes too;
            // Bukkit logs both and returns the configuration.
            throw new UncheckedIOException(e);
        }
        return config;
    }

    private static void read(Map<?, ?> map, ConfigurationSection section) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child && LOCATION.equals(child.get("=="))) {
                // Any world name yields a new World here; Bukkit's Location deserialization looks
                // the world up and rejects an unknown one.
                section.set(key.toString(), new Location(new World((String) child.get("world")), number(child, "x"),
                        number(child, "y"), number(child, "z"), (float) number(child, "yaw"), (float) number(child, "pitch")));
            } else if (value instanceof Map<?, ?> child) {
                read(child, section.createSection(key.toString()));
            } else {
                section.set(key.toString(), value);
            }
        });
    }

    private static double number(Map<?, ?> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    @Override
    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toYaml(this), writer);
        }
    }

    private static Object toYaml(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Location location) {
            map.put("==", LOCATION);
            map.put("world", location.getWorld().getName());
            map.put("x", location.getX());
            map.put("y", location.getY());
            map.put("z", location.getZ());
            map.put("yaw", location.getYaw());
            map.put("pitch", location.getPitch());
        } else if (value instanceof ConfigurationSection section) {
            section.getKeys(false).forEach(key -> map.put(key, toYaml(section.get(key))));
        } else {
            return value;
        }
        return map;
    }
}
