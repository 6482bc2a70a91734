/*
 * Checks the game's menus through Host: the splash screens and title tune, the Options list whose
 * sound flag lasts across a relaunch, the Help and About forms, and two game methods called by
 * reflection, the flag store and string decoding. tearDown stops any running game after each test,
 * but the record store and the printed log carry over between launches.
 */
package unnamed;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Host.*;

public class MenusTest {
    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the next launch starts the game anew.
        stop();
    }

    @Test
    public void splashScreensPlayTheTitleTuneThenShowTheMainMenu() {
        launch();
        waitFor(() -> screen() == 2);
        // The tune shows up in printed, which gathers the lines AudioClip prints.
        assertTrue(printed.toString().contains("play /30.mmf"));
        waitFor(() -> screen() == 3);
        List menu = (List) shown("Adventure");
        assertEquals("Adventure", menu.getTitle());
        assertEquals("New game", menu.getString(0));
        // A key on a splash screen goes on at once.
        exitGame();
        launch();
        key(FIRE);
        // There is no waitFor here: key already paused 250 ms, so the menu must have come within
        // that time.
        assertEquals(3, screen());
    }

    /**
     * Waits until Host.game finds no Adventure MIDlet, so the next launch restarts it.
     */
    private static void exitGame() {
        choose("Exit");
        waitFor(() -> game() == null);
    }

    @Test
    public void soundOptionIsKeptAcrossRestarts() {
        toMenu();
        // The select key chooses a menu entry and ticks a check box.
        key(DOWN);
        key(FIRE);
        assertTrue(((List) shown("Options")).isSelected(0));
        key(FIRE);
        command("Back");
        assertEquals(3, screen());
        exitGame();
        // Only what the new run prints is searched; sound was switched off above, so the title
        // tune must not play.
        int before = printed.length();
        launch();
        waitFor(() -> screen() == 3);
        assertFalse(printed.substring(before).contains("play /30.mmf"));
        choose("Options");
        assertFalse(((List) shown("Options")).isSelected(0));
        ((List) current()).setSelectedIndex(0, true);
        // Back stores the option that was just ticked again, so later tests run with sound on.
        command("Back");
    }

    @Test
    public void helpShowsTheStoryAndTheInstructions() {
        toMenu();
        choose("Help");
        choose("Adventure");
        // Runs of whitespace are folded into one space, so where the form breaks its lines does
        // not matter.
        assertTrue(text("Adventure").replaceAll("\\s+", " ").startsWith("You wake on a quiet road"));
        command("Back");
        shown("Help");
        choose("Instructions");
        assertTrue(text("Instructions").replaceAll("\\s+", " ").contains("Up, 2: One step back"));
        command("Back");
        // The first Back goes from Instructions to Help, the second from Help to the menu.
        command("Back");
        assertEquals(3, screen());
    }

    @Test
    public void aboutNamesTheYearPublisherGameAndVersion() {
        toMenu();
        choose("About");
        assertEquals("(c) 2005,\nUnnamed Studio\nAdventure\n1.0.0\n\n", text("About"));
        command("Back");
        assertEquals(3, screen());
    }

    @Test
    public void optionFlagsRoundTripThroughTheRecordStore() {
        toMenu();
        // Writing and reading back each value in turn makes sure a stored false is not mistaken
        // for the default true.
        call("saveFlags", new boolean[]{false}, 1);
        assertArrayEquals(new boolean[]{false}, (boolean[]) call("loadFlags", 1, 1));
        call("saveFlags", new boolean[]{true}, 1);
        assertArrayEquals(new boolean[]{true}, (boolean[]) call("loadFlags", 1, 1));
        // Without a store every option is on.
        assertArrayEquals(new boolean[]{true, true}, (boolean[]) call("loadFlags", 2, 2));
    }

    @Test
    public void getStringReadsEachEncoding() {
        toMenu();
        set("screenId", 9);
        // Encoding 0: one byte a character.
        set("langData", new byte[]{0, 1, 0, 7, 0, 10, 0, 'A', (byte) 0xE9, 'b'});
        assertEquals("A\u00e9b", call("getString", 0));
        // Encoding 1: UTF-16LE, \r a line break.
        set("langData", new byte[]{1, 1, 0, 7, 0, 13, 0, (byte) 0xE9, 0, '\r', 0, 'x', 0});
        assertEquals("\u00e9\nx", call("getString", 0));
        // Encoding 2: UTF-8.
        set("langData", new byte[]{2, 1, 0, 7, 0, 11, 0, (byte) 0xC3, (byte) 0xA9, '\r', 'y'});
        assertEquals("\u00e9\ny", call("getString", 0));
        // An id past the table is empty.
        assertEquals("", call("getString", 5));

    }
}
