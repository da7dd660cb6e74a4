/*
 * Checks a plugin build whose nameless /sethome stores 'default' and whose /homes prints plain
 * lines. It uses the same harness: each run is one server life over the scripted lines, and runs
 * in one test share the temporary folder, so files carry across restarts.
 */
package de.seldalor.easyhome;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the earlier plugin on the stand-in server and types lines as players would. */
class EasyHomeTest {
    @TempDir
    Path folder;

    private String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Server(new PrintStream(out, true, StandardCharsets.UTF_8)).run(new File("target/classes"), folder.toFile(),
                new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes config.yml as a server owner would before the start. */
    private void config(String yaml) throws Exception {
        // The plugin folder does not exist before the first start, so it is created first. The
        // YAML is then written exactly as given, with no version line added.
        Path file = folder.resolve("plugins/EasyHome/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
        }
    }

    @Test
    void startWritesTheDefaultConfigAndRegistersTheCommands() throws Exception {
        assertHas(run("Alice /homes"), "INFO [EasyHome] EasyHome version: 1.0\n", "EasyHome is ready!\n",
                "[Alice] §cYou do not have any homes set.\n");
        assertHas(Files.readString(folder.resolve("plugins/EasyHome/config.yml")), "saveAbsolute: true");
    }

    @Test
    void setHomeWithoutANameSetsDefaultAndHomeTeleportsBack() throws Exception {
        // A nameless /sethome stores 'default'. Yaw 90 and pitch 45 come back as 0.0 under the
        // default settings.
        String out = run("Alice /home", "Alice at world 1.5 2 3 90 45", "Alice /sethome", "Alice at world 0 0 0", "Alice /home");
        assertHas(out, "[Alice] §cHome 'default' not found.\n", "[Alice] §aHome 'default' set successfully!\n",
                "[Alice] teleported to world 1.5 2.0 3.0 0.0 0.0\n[Alice] §aTeleported to home 'default'.\n");
    }

    @Test
    void delHomeDeletesAHomeOnce() throws Exception {
        String out = run("Alice /sethome base", "Alice /delhome base", "Alice /delhome base", "Alice /home base");
        assertHas(out, "[Alice] §aHome 'base' deleted successfully.\n[Alice] §cHome 'base' not found.\n[Alice] §cHome 'base' not found.\n");
    }

    @Test
    void homesListsEachHomeOnAPlainLine() throws Exception {
        String out = run("Alice /homes", "Alice at nether 10.5 70 -3.25", "Alice /sethome base", "Alice /homes");
        // Each line shows the world and block coordinates: 10.5 gives 10 and -3.25 floors to -4.
        assertHas(out, "[Alice] §cYou do not have any homes set.\n",
                "[Alice] §aYour Homes:\n[Alice] §ebase: World: nether, X: 10, Y: 70, Z: -4\n");
    }

    @Test
    void reloadHomesMergesTheFileIntoMemory() throws Exception {
        run("Alice at world 1 1 1", "Alice /sethome a");
        // Alice's a comes only from the first run's file and Bob's b only from memory. Both
        // teleporting shows that the reload merges rather than replaces.
        String out = run("Bob at world 2 2 2", "Bob /sethome b", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a",
                "Bob /home b");
        assertHas(out, "[Alice] §aHomes reloaded successfully!\n", "teleported to world 1.0 1.0 1.0", "teleported to world 2.0 2.0 2.0");
    }

    @Test
    void saveHomesWritesTheFile() throws Exception {
        String out = run("Alice /sethome a", "Alice /savehomes", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a");
        assertHas(out, "[Alice] §aHomes saved successfully!\n", "[Alice] §aTeleported to home 'a'.\n");
    }

    @Test
    void stopSavesHomesForTheNextStart() throws Exception {
        // The dotted name my.base must survive the restart as one home, listed with 1.5 shown as
        // block 1.
        run("Alice at world 1.5 2 3", "Alice /sethome base", "Alice /sethome my.base");
        assertHas(run("Alice /home base", "Alice /homes", "Alice /home my.base"), "[Alice] teleported to world 1.5 2.0 3.0 0.0 0.0\n",
                "[Alice] §emy.base: World: world, X: 1, Y: 2, Z: 3\n", "[Alice] §aTeleported to home 'my.base'.\n");
    }

    @Test
    void theConsoleIsRefused() throws Exception {
        // Even the nameless /sethome refuses the console.
        assertHas(run("console /sethome"), "[console] §cThis command can only be used by a player.\n");
    }

    @Test
    void saveAbsoluteFalseKeepsTheOffsetInTheBlockAndSaveDetailsKeepsYawAndPitch() throws Exception {
        config("saveAbsolute: false\nsaveDetails: true\n");
        // Only the offset in the block is kept: 10.75 gives 0.75, 64 gives 0.0, and -3.25 gives
        // 0.75 in block -4. Yaw 90 and pitch 45 stay.
        String out = run("Alice at world 10.75 64 -3.25 90 45", "Alice /sethome a", "Alice /home a");
        assertHas(out, "[Alice] teleported to world 0.75 0.0 0.75 90.0 45.0\n");
    }

    @Test
    void saveImmediatelyWritesTheFileWhenAHomeIsSet() throws Exception {
        config("saveImmediately: true\n");
        // The file holds a as soon as it is set, so the reload after the delete restores it.
        String out = run("Alice /sethome a", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a");
        assertHas(out, "[Alice] §aTeleported to home 'a'.\n");
    }
}
