/*
 * Plays the adventure with keys and reflection: the verb bar, the text box, the inventory,
 * talking, taking and combining items, and the way to the ending, then tests the script engine's
 * methods one at a time. The helpers read gameState and statusText from the running MIDlet, and
 * pick steps RIGHT through whatever bar or list is open until statusText names the wanted choice.
 * The direct tests first call paused, so nothing moves the world, then overwrite fields such as
 * scriptData, actionQueue and selectedTag and call the game's methods by name.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Host.*;

public class PlayTest {
    private static final int OLD_MAN = 1, COIN = 2, STRING = 3;

    @After
    public void tearDown() {
        stop();
    }

    private static int state() {
        return (Integer) get("gameState");
    }

    private static String status() {
        return (String) get("statusText");
    }

    // Starts a game, closes the intro and puts the hero on that cell of the first map.
    private static void playAt(int cell) {
        newGame();
        key(FIRE);
        waitFor(() -> state() == 150);
        // Field 1 of the player is the hero's cell, as player(1) reads it back; it is set only
        // once the intro is closed and gameState is 150.
        call("setPlayerField", 1, cell);
    }

    // Steps right through the bar or list that is open until it shows that choice, and takes it.
    private static void pick(String choice) {
        // A choice that is already shown takes no step; after eight steps the assert below fails
        // instead of looping forever.
        for (int i = 0; i < 8 && !choice.equals(status()); i++) {
            key(RIGHT);
        }
        assertEquals(choice, status());
        key(FIRE);
    }

    private static void openBar() {
        key(FIRE);
        waitFor(() -> state() == 153);
    }

    // Waits for the text box and gives its text, unwrapped.
    private static String text() {
        waitFor(() -> state() == 165);
        // wrappedLines holds the box's lines as they were wrapped for the screen; joining them and
        // folding whitespace gives one sentence to compare.
        return String.join(" ", (String[]) get("wrappedLines")).replaceAll("\\s+", " ").trim();
    }

    private static void closeText() {
        // The test waits for the text box first, so the FIRE closes the box and does not reach the
        // bar.
        text();
        key(FIRE);
        waitFor(() -> state() == 150);
    }

    private static void carry(int sprite) {
        // Gives the sprite the value 1 in fields 101 and 100, the values a taken coin has, so it
        // counts as carried without the walk to it.
        call("setSpriteField", sprite, 101, new int[]{1});
        call("setSpriteField", sprite, 100, new int[]{1});
    }

    @Test
    public void withNoSpriteMetTheBarOffersLookAndUseWithDefaultAnswers() {
        playAt(1);
        openBar();
        // With no sprite met the bar holds two entries, shown by the picks below as Examine and
        // Use.
        assertArrayEquals(new byte[]{0, 3}, (byte[]) get("dialogList"));
        pick("Examine");
        // Any of the three default answers is accepted.
        assertTrue(Arrays.asList("Nothing special.", "You see nothing of interest.", "Just as you thought.").contains(text()));
        closeText();
        openBar();
        pick("Use");
        assertEquals("You carry nothing.", text());
    }

    @Test
    public void theOldManCanBeLookedAtAndTalkedTo() {
        playAt(8);
        openBar();
        pick("Examine old man");
        assertEquals("An old man leans on his stick.", text());
        // The script's sound follows its text.
        closeText();
        assertTrue(printed.toString().contains("play /1.mmf"));
        openBar();
        pick("Talk to old man");
        // Talking opens the answer menu at gameState 167; each row of menuLines starts with an
        // answer's text.
        waitFor(() -> state() == 167);
        String[][] answers = (String[][]) get("menuLines");
        assertEquals(2, answers.length);
        assertEquals("Who are you?", answers[0][0]);
        key(FIRE);
        // FIRE takes the first answer, and the reply is recognised by its first wrapped line; then
        // menuCur marks the row that DOWN moved to.
        waitFor(() -> ((String[]) get("wrappedLines"))[0].startsWith("I keep this road."));
        key(DOWN);
        assertEquals("Goodbye.", ((String[][]) get("menuLines"))[(Byte) get("menuCur")][0]);
        key(FIRE);
        waitFor(() -> state() == 150);
    }

    @Test
    public void takingAnItemMovesItIntoTheInventory() {
        playAt(2);
        openBar();
        pick("Take coin");
        assertEquals("You take the coin.", text());
        assertTrue(printed.toString().contains("play /0.mmf"));
        assertEquals(1, call("getSpriteField", COIN, 101));
        assertEquals(1, call("getSpriteField", COIN, 100));
        assertEquals(1, call("getSpriteField", COIN, 11));
        closeText();
        openBar();
        pick("Use");
        // With an item carried, Use opens the inventory at gameState 156 instead of the "You carry
        // nothing." answer.
        waitFor(() -> state() == 156);
        assertEquals("coin", status());
    }

    @Test
    public void inventoryItemsCanBeLookedAtCombinedAndUsedToEndTheGame() {
        playAt(8);
        carry(COIN);
        carry(STRING);
        // The game is saved here, so that the ending can be seen to delete the save.
        call("saveGame");
        openBar();
        pick("Use");
        waitFor(() -> state() == 156);
        pick("coin");
        waitFor(() -> state() == 159);
        pick("Examine coin");
        assertEquals("An old copper coin with a hole.", text());
        // After the text the inventory opens again.
        key(FIRE);
        waitFor(() -> state() == 156);
        pick("coin");
        waitFor(() -> state() == 159);
        pick("Combine coin");
        // Combine opens state 162, the list of things to combine the coin with.
        waitFor(() -> state() == 162);
        pick("Combine coin with string");
        assertEquals("You thread the string through the coin. Pretty, but no use.", text());
        closeText();
        openBar();
        pick("Use");
        waitFor(() -> state() == 156);
        pick("coin");
        pick("Use coin with old man");
        waitFor(() -> state() == 166);
        // hImage is a Short field; it is cast to short so that assertEquals compares numbers.
        assertEquals(10, (short) (Short) get("hImage"));
        key(FIRE);
        waitFor(() -> screen() == 3);
        // The ending has removed the save made above.
        assertFalse(saved());
    }

    @Test
    public void soundsFollowTheSoundOption() {
        toMenu();
        choose("Options");
        ((javax.microedition.lcdui.List) shown("Options")).setSelectedIndex(0, false);
        // Back stores the option cleared on the line above; after stop, the next game reads it
        // when it starts.
        command("Back");
        stop();
        int before = printed.length();
        playAt(2);
        openBar();
        pick("Take coin");
        text();
        // Only the output since this game began is searched, and it must not hold even the take
        // sound.
        assertFalse(printed.substring(before).contains("AudioClip: play"));
        stop();
        toMenu();
        choose("Options");
        ((javax.microedition.lcdui.List) shown("Options")).setSelectedIndex(0, true);
        // Sound is switched back on for the later tests, which look for play lines.
        command("Back");
    }

    @Test
    public void aTakenItemStaysTakenThroughAutosaveAndContinue() {
        playAt(2);
        openBar();
        pick("Take coin");
        closeText();
        // From cell 11 one step RIGHT crosses to map 1, and crossing to another map saves the
        // game.
        call("setPlayerField", 1, 11);
        key(RIGHT);
        // The test waits for both the map change and the save before stopping with the coin taken.
        waitFor(() -> player(0) == 1 && saved());
        stop();
        toMenu();
        choose("New game");
        choose("Continue");
        waitFor(() -> screen() == 9 && state() == 150);
        // The coin is still carried after Continue, so it comes from the save.
        assertEquals(1, call("getSpriteField", COIN, 101));
        assertEquals(1, call("getSpriteField", COIN, 100));
    }

    // Whether a script with these conditions (and one empty action) holds in the world as it is.
    private static boolean holds(int[]... conditions) {
        // The body is two 0xFF bytes and the condition count, then each condition's bytes, then 1,
        // 6, 0; for one three-byte condition that is 9 bytes, so data is 11 bytes long with
        // data[1] = 9 and data[0] = 0.
        Vector<Byte> body = new Vector<>();
        for (int b : new int[]{0xFF, 0xFF, conditions.length}) {
            body.add((byte) b);
        }
        for (int[] condition : conditions) {
            for (int b : condition) {
                body.add((byte) b);
            }
        }
        for (int b : new int[]{1, 6, 0}) {
            body.add((byte) b);
        }
        byte[] data = new byte[body.size() + 2];
        data[1] = (byte) body.size();
        for (int i = 0; i < body.size(); i++) {
            data[i + 2] = body.get(i);
        }
        set("scriptData", data);
        set("scriptOffsets", call("buildIndex", 7));
        // buildIndex rebuilds scriptOffsets over the new scriptData before script 0 is checked;
        // without it the offsets would still be those of the game's own scripts.
        return (Boolean) call("checkConditions", 0);
    }

    @Test
    public void checkConditionsComparesEachKindOfField() {
        paused();
        // The old man's field 13 is read, so its two-byte value can be written into the last
        // conditions, high byte first.
        int name = (Integer) call("getSpriteField", OLD_MAN, 13);
        // Each failing condition matches the holding one at the same index except for its last
        // byte.
        int[][] hold = {{0, 1, 1}, {1, 0, 6, 12}, {1, 0, 8, 0x88, 0xCC, 0xFF}, {1, 0, 9, 6, 4}, {1, 0, 100, 2, 6},
                {2, 0, COIN, 101, 0}, {2, 0, OLD_MAN, 13, name >> 8, name & 0xFF}};
        int[][] fail = {{0, 1, 2}, {1, 0, 6, 8}, {1, 0, 8, 0x88, 0xCC, 0}, {1, 0, 9, 6, 5}, {1, 0, 100, 2, 7},
                {2, 0, COIN, 101, 1}, {2, 0, OLD_MAN, 13, name >> 8, (name + 1) & 0xFF}};
        for (int i = 0; i < hold.length; i++) {
            assertTrue("condition " + i, holds(hold[i]));
            assertFalse("condition " + i, holds(fail[i]));
        }
        // All must hold: the last condition is read past each kind before it.
        assertTrue(holds(hold));
        // clone copies only the outer array, which is enough here because one row is replaced and
        // none is changed.
        int[][] all = hold.clone();
        all[all.length - 1] = fail[fail.length - 1];
        assertFalse(holds(all));
    }

    // The first script that looking at the old man queues.
    private static int lookAtTheOldMan() {
        // The queue is emptied first, so the script that pickDialog queues sits at index 2.
        Vector queue = (Vector) get("actionQueue");
        queue.removeAllElements();
        set("selectedTag", (short) OLD_MAN);
        set("dialogList", new byte[]{0, 2, 3});
        set("dCur", (byte) 0);
        // selectedTag, dialogList and dCur are set by hand, so pickDialog takes entry 0 of that
        // list for the old man.
        call("pickDialog");
        return (Short) queue.elementAt(2);
    }

    @Test
    public void pickDialogRunsTheFirstScriptOfTheChainThatHoldsElseADefaultAnswer() {
        paused();
        call("setPlayerField", 1, 8);
        // Next to the old man with no coin, script 15 is queued; carrying the coin turns it to
        // script 14.
        assertEquals(15, lookAtTheOldMan());
        carry(COIN);
        assertEquals(14, lookAtTheOldMan());
        call("setSpriteField", COIN, 101, new int[]{0});
        // A door whose chain has no script that holds: the coin answer, while no coin is carried.
        byte[] doors = (byte[]) get("doorData");
        // doorData is the game's own array, so this write takes effect without a set.
        doors[((short[]) get("doorOffsets"))[0] + 3] = 22;
        assertTrue(lookAtTheOldMan() <= 2);
    }

    @Test
    public void loadMenuOffersOnlyTheAnswersWhoseConditionsHold() {
        paused();
        // With no coin carried two answers hold, as in the talk test above.
        call("loadMenu", 0);
        assertEquals(2, ((String[][]) get("menuLines")).length);
        carry(COIN);
        call("loadMenu", 0);
        String[][] answers = (String[][]) get("menuLines");
        assertEquals(3, answers.length);
        assertEquals("I found a coin.", answers[1][0]);
        // menuTargets runs alongside menuLines, so index 2 belongs to the third answer.
        assertEquals(22, ((short[]) get("menuTargets"))[2]);
    }

    private static byte[] choices(int sprite) {
        set("selectedTag", (short) sprite);
        // buildChoices reads selectedTag and writes its result into dialogList.
        call("buildChoices");
        return (byte[]) get("dialogList");
    }

    @Test
    public void buildChoicesOffersTheVerbsOfTheSpriteMetAndTheCarriedItems() {
        paused();
        assertArrayEquals(new byte[]{0, 2, 3}, choices(OLD_MAN));
        assertArrayEquals(new byte[]{1, 0, 3}, choices(COIN));
        // -1 means no sprite is met, which gives the same list as the bar test.
        assertArrayEquals(new byte[]{0, 3}, choices(-1));
        // With flag 18 (no inventory) there is no "use".
        ((boolean[]) get("flags"))[18] = true;
        assertArrayEquals(new byte[]{0, 2}, choices(OLD_MAN));
        assertArrayEquals(new byte[]{0}, choices(-1));
        // With nothing carried, choiceList is empty rather than null.
        call("buildChoiceNames");
        assertEquals(0, ((short[]) get("choiceList")).length);
        carry(STRING);
        carry(COIN);
        call("buildChoiceNames");
        // The items are carried string first but listed by sprite number, coin first.
        assertArrayEquals(new short[]{COIN, STRING}, (short[]) get("choiceList"));
    }
}
