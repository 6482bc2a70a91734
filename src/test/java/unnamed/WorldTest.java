/*
 * Tests the world: walking over a map's height profile, crossing to the next map and the save that
 * follows, pause and its digit input, the leave dialog, Continue and Start again. It also calls
 * the game's save, stream-reading, moving and event-triggering methods directly. walk waits on the
 * game's step counter and flag 12, so each step has ended before the next check. The direct tests
 * begin with paused, so nothing moves the hero between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Host.*;

public class WorldTest {
    @After
    public void tearDown() {
        stop();
    }

    private static int state() {
        return (Integer) get("gameState");
    }

    // Walks one cell and waits until the step is over.
    private static void walk(int key) {
        key(key);
        // counters[0] and flag 12 are checked together, so the wait ends only once the step is
        // fully over.
        waitFor(() -> ((byte[]) get("counters"))[0] == 0 && !((boolean[]) get("flags"))[12]);
    }

    @Test
    public void newGameShowsTheIntroOnTheFirstMapWithTheGameTune() {
        newGame();
        // The intro text is what the text box shows at the end of newGame.
        assertEquals("A quiet road.", ((String[]) get("wrappedLines"))[0]);
        assertEquals(0, player(0));
        assertEquals(1, player(1));
        // loops -1 is the count that AudioClip.play received for the game tune.
        assertTrue(printed.toString().contains("play /33.mmf loops -1"));
    }

    @Test
    public void heroWalksTheHeightProfileAndStopsAtTheLeftEnd() {
        newGame();
        key(FIRE);
        waitFor(() -> state() == 150);
        walk(LEFT);
        walk(LEFT);
        // Two LEFT steps from cell 1 end on cell 0, because the second is refused at the map's
        // left end.
        assertEquals(0, player(1));
        for (int cell = 1; cell <= 6; cell++) {
            walk(RIGHT);
            assertEquals(cell, player(1));
        }
        // The road steps up from row 5 to row 4 at cell 6.
        assertEquals(4 * 16, (short) (Short) get("pY"));
        walk(RIGHT);
        walk(RIGHT);
        assertTrue(((short[]) get("viewOffset"))[0] > 0);
    }

    @Test
    public void walkingOffAnEdgeEntersTheOtherMapAndSaves() {
        newGame();
        key(FIRE);
        // The hero is put on the last cell of map 0, so one RIGHT leaves the map.
        call("setPlayerField", 1, 11);
        assertFalse(saved());
        walk(RIGHT);
        assertEquals(1, player(0));
        assertEquals(0, player(1));
        // Entering map 1 saves at once; walking LEFT again puts the hero on cell 11 of map 0.
        assertTrue(saved());
        walk(LEFT);
        assertEquals(0, player(0));
        assertEquals(11, player(1));
    }

    @Test
    public void pauseResumesWithZeroAndTheCheatPutsTheHeroBackAtTheStart() {
        newGame();
        key(FIRE);
        call("setPlayerField", 1, 5);
        // 0 pauses and sets confirmPending; the digits typed while paused put the hero on cell 1
        // and save, and a second 0 resumes.
        key('0');
        assertTrue(Adventure.class.getName(), (Boolean) get("confirmPending"));
        for (char digit : "73787666".toCharArray()) {
            key(digit);
        }
        assertEquals(1, player(1));
        assertTrue(saved());
        key('0');
        assertFalse((Boolean) get("confirmPending"));
    }

    @Test
    public void leftSoftKeyAsksBeforeLeavingTheGame() {
        newGame();
        // The left soft key is a BACK command labelled with one space, so the label and the type
        // together find it.
        command(" ", Command.BACK);
        shown("Leave game");
        command("Back");
        // Back in the leave dialog returns to the game screen; OK on the second try leaves to the
        // menu.
        waitFor(() -> screen() == 9);
        command(" ", Command.BACK);
        command("OK");
        shown("Adventure");
        assertEquals(3, screen());
    }

    @Test
    public void continueRestoresTheSavedGameAndStartAgainDeletesIt() {
        newGame();
        key(FIRE);
        // Sprite 2 gets 1 in fields 101 and 11, so the save carries them; field 101 is checked
        // after Continue and again after Start again.
        call("setSpriteField", 2, 101, new int[]{1});
        call("setSpriteField", 2, 11, new int[]{1});
        call("setPlayerField", 1, 11);
        walk(RIGHT);
        stop();
        // The save outlives the MIDlet.
        toMenu();
        choose("New game");
        choose("Continue");
        waitFor(() -> screen() == 9 && state() == 150);
        assertEquals(1, player(0));
        assertEquals(0, player(1));
        assertEquals(1, call("getSpriteField", 2, 101));
        command(" ", Command.BACK);
        command("OK");
        choose("New game");
        choose("Start again");
        shown("Start again");
        // Back on the confirmation returns to the New game list and keeps the save.
        command("Back");
        shown("New game");
        choose("Start again");
        shown("Start again");
        command("OK");
        waitFor(() -> screen() == 9 && state() == 165);
        // Start again removes the save and gives a fresh world, with sprite 2's field 101 back at
        // 0.
        assertFalse(saved());
        assertEquals(0, call("getSpriteField", 2, 101));
    }

    @Test
    public void saveGameKeepsTheRegionsMapsItsSpritesAndTheItems() {
        paused();
        call("setCodeField", 1, 8, new int[]{1, 2, 3});
        // An item is saved wherever it is; another sprite only in the region.
        call("setSpriteField", 3, 4, new int[]{5});
        call("setSpriteField", 3, 11, new int[]{1});
        call("setSpriteField", 1, 4, new int[]{5});
        call("setSpriteField", 1, 11, new int[]{1});
        call("setPlayerField", 1, 7);
        call("saveGame");
        call("resetState", true, false);
        // getField packs the three bytes stored in field 8 into one number, the first byte
        // highest: 1, 2, 3 gives 0x010203.
        assertEquals(0x010203, call("getField", 1, 8, 0));
        assertEquals(5, call("getSpriteField", 3, 4));
        // Sprite 1 was given the same fields as item sprite 3, but it reads 0 after the reset.
        assertEquals(0, call("getSpriteField", 1, 4));
        assertEquals(7, player(1));
    }

    @Test
    public void readBlockReadsATableThatTheStreamDeliversInChunks() {
        launch();
        // The stream gives at most one byte per read, so readBlock has to keep reading until the
        // whole table is in.
        InputStream chunks = new ByteArrayInputStream(new byte[]{0, 3, 7, 8, 9}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The first two bytes, 0 and 3, give the length 3, and only the three bytes after them
        // come back.
        assertArrayEquals(new byte[]{7, 8, 9}, (byte[]) call("readBlock", chunks));
    }

    // Where the hero stands (map,cell) after one step that way (0 left, 1 right) from that cell of its map.
    private static String step(int cell, int direction) {
        call("setPlayerField", 1, cell);
        // The cell is set, but the map stays where the last step left it, so the four checks below
        // run in order.
        call("movePlayer", direction);
        return player(0) + "," + player(1);
    }

    @Test
    public void movePlayerStopsAtAnEndWithoutANeighbourAndCrossesToOne() {
        paused();
        // Map 0, cell 0 has no left neighbour, so the hero stays; cell 11 going right crosses to
        // map 1, cell 0; on map 1, cell 7 going right is refused; cell 0 going left returns to map
        // 0, cell 11.
        assertEquals("0,0", step(0, 0));
        assertEquals("1,0", step(11, 1));
        assertEquals("1,7", step(7, 1));
        assertEquals("0,11", step(0, 0));
    }

    // The scripts that the arrival (1) or the leaving (0) of the hero's cell queues.
    private static String queued(int map, int cell, int arriving) {
        // Each queued script takes four entries, with its id at the third, so the loop reads
        // indexes 2, 6, 10 and on.
        Vector queue = (Vector) get("actionQueue");
        queue.removeAllElements();
        call("setPlayerField", 0, map);
        call("setPlayerField", 1, cell);
        call("triggerEvents", arriving);
        String scripts = "";
        for (int i = 2; i < queue.size(); i += 4) {
            scripts += queue.elementAt(i) + " ";
        }
        return scripts.trim();
    }

    @Test
    public void triggerEventsRunsOnceEveryTimeOrAlsoOnLeaving() {
        paused();
        // The intro on the start cell has run once.
        assertEquals("", queued(0, 1, 0));
        assertEquals("", queued(0, 1, 1));
        // The thought bubble, every time.
        assertEquals("11 11", queued(0, 6, 1));
        // A second arrival without leaving queues nothing; after leaving, the next arrival queues
        // the bubble again.
        assertEquals("", queued(0, 6, 1));
        assertEquals("", queued(0, 6, 0));
        assertEquals("11 11", queued(0, 6, 1));
        // The bridge, on arriving and on leaving.
        assertEquals("12", queued(1, 3, 1));
        // Leaving the bridge queues a different script from arriving on it.
        assertEquals("13", queued(1, 3, 0));
    }
}
