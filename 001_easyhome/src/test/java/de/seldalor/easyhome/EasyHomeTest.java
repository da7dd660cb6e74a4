/*
 * Drives the plugin end to end. Each run call loads the plugin from target/classes into the
 * scripted Server, feeds it lines as players or the console would type them, and returns all
 * printed chat and log text for substring checks. Calls within one test share the temporary
 * folder, so Homes.yml and config.yml left by one run are read by the next, which is how restarts
 * are tested. When config is not called, the plugin writes its default config on start.
 */
package de.seldalor.easyhome;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the plugin on the stand-in server and types lines as players would. */
class EasyHomeTest {
    @TempDir
    Path folder;

    /**
     * One call is one whole server life: enable, every given line in order, then disable when
     * input ends, because the lines hold no "stop".
     */
    private String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Server(new PrintStream(out, true, StandardCharsets.UTF_8)).run(new File("target/classes"), folder.toFile(),
                new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes config.yml as a server owner would before the start. */
    private void config(String yaml) throws Exception {
        Files.createDirectories(file("").toPath());
        // Every config starts with config-version: 4, the version the default config is written
        // with, so only the given keys differ from it.
        Files.writeString(file("config.yml").toPath(), "config-version: 4\n" + yaml);
    }

    private File file(String name) {
        return folder.resolve("plugins/EasyHome").resolve(name).toFile();
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
        }
    }

    @Test
    void startWritesTheDefaultConfigAndWarnsOnlyForAnotherVersion() throws Exception {
        String out = run();
        assertHas(out, "INFO [EasyHome] EasyHome version: 1.0", "INFO [EasyHome] Author(s): [Seldalor]", "EasyHome is ready!");
        assertFalse(out.contains("CONFIG OUTDATED"), out);
        assertHas(Files.readString(file("config.yml").toPath()), "config-version: 4");
        // Setting the version to 3 before a second start must bring the warning; the message text
        // covers versions both older and newer.
        Files.writeString(file("config.yml").toPath(), "config-version: 3\n");
        assertHas(run(), "WARNING [EasyHome] -----------------EASYHOME CONFIG OUTDATED/TOO NEW");
    }

    @Test
    void setHomeNeedsANameAndStoresWhereThePlayerStands() throws Exception {
        // Default settings drop yaw and pitch. Standing at 10.5 70 -3.25 facing 90 45 teleports
        // back to 10.5 70.0 -3.25 0.0 0.0, and the nameless /sethome only prints usage.
        String out = run("Alice /sethome", "Alice at world 10.5 70 -3.25 90 45", "Alice /sethome base", "Alice at world 0 0 0",
                "Alice /home base");
        assertHas(out, "[Alice] §cUsage: /sethome <name>\n", "[Alice] §aHome 'base' set successfully!\n",
                "[Alice] teleported to world 10.5 70.0 -3.25 0.0 0.0\n");
    }

    @Test
    void homeTeleportsToTheDefaultHomeWithoutAName() throws Exception {
        String out = run("Alice /home", "Alice at world 1 2 3", "Alice /sethome default", "Alice at world 0 0 0", "Alice /home");
        assertHas(out, "[Alice] §cHome 'default' not found.\n",
                "[Alice] teleported to world 1.0 2.0 3.0 0.0 0.0\n[Alice] §aTeleported to home 'default'.\n");
    }

    @Test
    void delHomeDeletesAHomeOnce() throws Exception {
        String out = run("Alice /sethome base", "Alice /delhome base", "Alice /delhome base", "Alice /home base");
        assertHas(out, "[Alice] §aHome 'base' deleted successfully.\n[Alice] §cHome 'base' not found.\n[Alice] §cHome 'base' not found.\n");
    }

    @Test
    void homesListsEachHomeWithItsPlaceAndTheCount() throws Exception {
        // The shown coordinates are block coordinates: 10.5 gives 10 and -3.25 floors to -4. The
        // count line has no limit part while max-homes is unset.
        String out = run("Alice /homes", "Alice at world 10.5 70 -3.25", "Alice /sethome base", "Alice /homes");
        assertHas(out, "[Alice] §cYou do not have any homes set.\n", "[Alice] §a_____________ Your Homes ____________\n",
                "\"text\":\"World: world\\nCoordinates: X: 10, Y: 70, Z: -4\\n\"", "\"text\":\"§ebase\"",
                "[Alice] §a____________ Homes: 1______________\n");
    }

    @Test
    void reloadHomesMergesTheFileIntoMemory() throws Exception {
        run("Alice at world 1 1 1", "Alice /sethome a");
        // Run one saves a at shutdown. In run two, b exists only in memory and a is deleted from
        // memory, yet both teleport after the reload. So a reload adds the file's homes without
        // dropping unsaved ones.
        String out = run("Bob at world 2 2 2", "Bob /sethome b", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a",
                "Bob /home b");
        assertHas(out, "[Alice] §aHomes reloaded successfully!\n", "teleported to world 1.0 1.0 1.0", "teleported to world 2.0 2.0 2.0");
    }

    @Test
    void saveHomesWritesTheFile() throws Exception {
        // The delete only touches memory, so the reload brings a back from the file that
        // /savehomes wrote.
        String out = run("Alice /sethome a", "Alice /savehomes", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a");
        assertHas(out, "[Alice] §aHomes saved successfully!\n", "[Alice] §aTeleported to home 'a'.\n");
    }

    @Test
    void saveHomesRefusesPastMaxFileSizeAndWarnsWhenWritingFails() throws Exception {
        config("max-filesize: 0\n");
        // A '#' line plus 1,048,576 x's is just over 1 MiB. Against max-filesize 0 the save is
        // refused with 1/0 in the log and to the player, and the file stays exactly as written.
        String big = "#" + "x".repeat(1024 * 1024);
        Files.writeString(file("Homes.yml").toPath(), big);
        String out = run("Alice /sethome a", "Alice /savehomes");
        assertHas(out, "WARNING [EasyHome] Max File Size reached: 1/0\n[Alice]  Couldn't save home: Max File Size reached\n",
                "SEVERE [EasyHome]  Couldn't save home: Max File Size reached\n");
        assertTrue(Files.readString(file("Homes.yml").toPath()).equals(big));

        Files.delete(file("Homes.yml").toPath());
        // A directory where Homes.yml should be makes the write fail, after which the plugin logs
        // a warning and disables itself.
        Files.createDirectory(file("Homes.yml").toPath());
        out = run("Alice /sethome a", "Alice /savehomes");
        assertHas(out, "[Alice] §eSaving homes...\nWARNING [EasyHome] An error occurred while saving homes to file.\nWARNING [EasyHome] ",
                "EasyHome has been disabled.");
    }

    @Test
    void shareHomeSharesAnOwnHomeWithAnOnlinePlayer() throws Exception {
        // The first share fails because Bob has typed nothing yet and is unknown to the server.
        // Once he is known, lowercase "bob" still finds him. A missing second argument gives
        // usage, and an unknown home gives "Home not found".
        String out = run("Alice /sethome base", "Alice /sharehome Bob base", "Bob /listsharedhomes", "Alice /sharehome Bob",
                "Alice /sharehome Bob nope", "Alice /sharehome bob base", "Bob /listsharedhomes");
        assertHas(out, "[Alice] §cPlayer not found.\n", "[Alice] §cUsage: /sharehome <player> <home>\n", "[Alice] §cHome not found.\n",
                "[Alice] §aHome 'base' shared with Bob!\n[Bob] §aShared Homes:\n[Bob] §ebase\n");
    }

    @Test
    void unshareHomeTakesTheShareBack() throws Exception {
        // Bob is made known before the share. Carol never appears, so she is not found, and the
        // second unshare of the same home fails.
        String out = run("Alice /sethome base", "Bob /homes", "Alice /sharehome Bob base", "Alice /unsharehome Bob",
                "Alice /unsharehome Carol base", "Alice /unsharehome Bob base", "Bob /listsharedhomes", "Alice /unsharehome Bob base");
        assertHas(out, "[Alice] §cUsage: /unsharehome <player> <home>\n", "[Alice] §cPlayer not found.\n",
                "[Alice] §aHome 'base' is no longer shared with Bob.\n[Bob] §cNo homes have been shared with you.\n"
                        + "[Alice] §cYou have no home shared with Bob.\n");
    }

    @Test
    void listSharedHomesNamesTheHomesOfEveryOwner() throws Exception {
        String out = run("Bob /listsharedhomes", "Alice /sethome a", "Carol /sethome c", "Alice /sharehome Bob a",
                "Carol /sharehome Bob c", "Bob /listsharedhomes");
        assertHas(out, "[Bob] §cNo homes have been shared with you.\n", "[Bob] §aShared Homes:\n", "[Bob] §ea\n", "[Bob] §ec\n");
    }

    @Test
    void deathSetsATimedHomeThatSurvivesARestart() throws Exception {
        // The death home's full name is not fixed in advance, so it is read back from the /homes
        // output, where it starts with "Death", and used in the next run.
        Matcher name = Pattern.compile("§e(Death[^\"]*)\"").matcher(run("Alice at world 5 60 5", "Alice dies", "Alice /homes"));
        assertTrue(name.find());
        String out = run("Alice /homes", "Alice /home " + name.group(1));
        assertHas(out, "[Alice] §a____________ Homes: 1______________\n", "[Alice] teleported to world 5.0 60.0 5.0 0.0 0.0\n");
    }

    @Test
    void stopSavesHomesAndSharesForTheNextStart() throws Exception {
        // The dot in my.base matters because configuration paths split on '.'. After a restart it
        // must still list and teleport as one name, and the share must be in the file under
        // sharedHomes.
        run("Alice at world 1.5 2 3", "Alice /sethome base", "Alice /sethome my.base", "Bob /homes", "Alice /sharehome Bob base");
        assertHas(Files.readString(file("Homes.yml").toPath()), "sharedHomes:");
        String out = run("Alice /home base", "Bob /listsharedhomes", "Alice /homes", "Alice /home my.base");
        assertHas(out, "[Alice] teleported to world 1.5 2.0 3.0 0.0 0.0\n", "[Bob] §ebase\n", "\"text\":\"§emy.base\"",
                "[Alice] §aTeleported to home 'my.base'.\n");
    }

    @Test
    void theConsoleIsRefused() throws Exception {
        String out = run("console /home", "console /sharehome Bob a", "console /unsharehome Bob a", "console /listsharedhomes");
        assertHas(out, "[console] §cThis command can only be used by a player.\n", "[console] §cOnly players can share a home.\n",
                "[console] §cOnly players can unshare a home.\n", "[console] §cOnly players can list shared homes.\n");
    }

    @Test
    void maxHomesLimitsOrDisablesHomes() throws Exception {
        // With max-homes 1 the second home is refused as 1/1 and the count line shows the limit.
        // At 0, both /sethome and /homes say homes are disabled, each with its own punctuation.
        config("max-homes: 1\n");
        assertHas(run("Alice /sethome a", "Alice /sethome b", "Alice /homes"), "[Alice] §cYou reached 1/1 homes.\n",
                "[Alice] §a____________ Homes: 1/1______________\n");
        config("max-homes: 0\n");
        assertHas(run("Alice /sethome c", "Alice /homes"), "[Alice] §cHomes are disabled\n", "[Alice] §cHomes are disabled.\n");
    }

    @Test
    void saveAbsoluteFalseKeepsTheOffsetInTheBlockAndSaveDetailsKeepsYawAndPitch() throws Exception {
        config("saveAbsolute: false\nsaveDetails: true\n");
        // With saveAbsolute false only the offset inside the block is kept: 10.75 gives 0.75, 64
        // gives 0.0, and -3.25 gives 0.75 because its block is -4. saveDetails keeps yaw 90 and
        // pitch 45.
        String out = run("Alice at world 10.75 64 -3.25 90 45", "Alice /sethome a", "Alice /home a");
        assertHas(out, "[Alice] teleported to world 0.75 0.0 0.75 90.0 45.0\n");
    }

    @Test
    void saveImmediatelyWritesTheFileWhenAHomeIsSet() throws Exception {
        config("saveImmediately: true\n");
        String out = run("Alice /sethome a", "Alice /delhome a", "Alice /reloadhomes", "Alice /home a");
        assertHas(out, "[Alice] §aTeleported to home 'a'.\n");
    }

    @Test
    void deathHomesFollowTheirSettings() throws Exception {
        // Each config call replaces the whole file, so the settings of one step do not carry into
        // the next.
        config("allow-home-on-death: false\n");
        assertHas(run("Alice dies", "Alice /homes"), "[Alice] §cYou do not have any homes set.\n");
        config("replace-deathome: true\ndeathome-name: Grave\n");
        // With replace-deathome, a second death moves the single Grave home to where Bob died
        // last, 2 2 2.
        String out = run("Bob at world 1 1 1", "Bob dies", "Bob at world 2 2 2", "Bob dies", "Bob /homes", "Bob /home Grave");
        assertHas(out, "\"text\":\"§eGrave\"", "[Bob] §a____________ Homes: 1______________\n", "[Bob] teleported to world 2.0 2.0 2.0");
        config("saveImmediately: true\n");
        out = run("Carol dies", "Carol /reloadhomes", "Carol /homes");
        assertHas(out, "[Carol] §a____________ Homes: 1______________\n");
    }

    @Test
    void homesMarksSharedHomesAndFollowsHomelistSettings() throws Exception {
        // Bob types a line first so the server has seen him and can name him. The owner's list
        // then marks the shared home and adds a "Shared with" line after the coordinates.
        String out = run("Alice /sethome base", "Bob /homes", "Alice /sharehome Bob base", "Alice /homes");
        assertHas(out, "\"text\":\"§ebase§6 (SHARED)\"", "Coordinates: X: 0, Y: 64, Z: 0\\n§6Shared with: §fBob\"");
        config("homelist:\n  show-world: false\n  show-coordinates: false\n");
        assertHas(run("Bob /homes", "Alice /homes"), "\"value\":[{\"text\":\"§6Shared with: §fBob\"}]");
    }
}
