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
        call("setPlayerField", 1, cell);
    }

    // Steps right through the bar or list that is open until it shows that choice, and takes it.
    private static void pick(String choice) {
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
        return String.join(" ", (String[]) get("wrappedLines")).replaceAll("\\s+", " ").trim();
    }

    private static void closeText() {
        text();
        key(FIRE);
        waitFor(() -> state() == 150);
    }

    private static void carry(int sprite) {
        call("setSpriteField", sprite, 101, new int[]{1});
        call("setSpriteField", sprite, 100, new int[]{1});
    }

    @Test
    public void withNoSpriteMetTheBarOffersLookAndUseWithDefaultAnswers() {
        playAt(1);
        openBar();
        assertArrayEquals(new byte[]{0, 3}, (byte[]) get("dfTable"));
        pick("Examine");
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
        waitFor(() -> state() == 167);
        String[][] answers = (String[][]) get("menuLines");
        assertEquals(2, answers.length);
        assertEquals("Who are you?", answers[0][0]);
        key(FIRE);
        waitFor(() -> ((String[]) get("wrappedLines"))[0].startsWith("I keep this road."));
        key(DOWN);
        assertEquals("Goodbye.", ((String[][]) get("menuLines"))[(Byte) get("nRecords")][0]);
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
        waitFor(() -> state() == 156);
        assertEquals("coin", status());
    }

    @Test
    public void inventoryItemsCanBeLookedAtCombinedAndUsedToEndTheGame() {
        playAt(8);
        carry(COIN);
        carry(STRING);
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
        assertEquals(10, (short) (Short) get("hImage"));
        key(FIRE);
        waitFor(() -> screen() == 3);
        assertFalse(saved());
    }

    @Test
    public void soundsFollowTheSoundOption() {
        toMenu();
        choose("Options");
        ((javax.microedition.lcdui.List) shown("Options")).setSelectedIndex(0, false);
        command("Back");
        shown("Adventure");
        int before = printed.length();
        choose("New game");
        waitFor(() -> screen() == 9 || screen() == 14);
        if (screen() == 14) {
            choose("Start again");
            shown("Start again");
            command("OK");
        }
        waitFor(() -> screen() == 9 && state() == 165);
        key(FIRE);
        waitFor(() -> state() == 150);
        call("setPlayerField", 1, 2);
        openBar();
        pick("Take coin");
        text();
        assertFalse(printed.substring(before).contains("play"));
        stop();
        toMenu();
        choose("Options");
        ((javax.microedition.lcdui.List) shown("Options")).setSelectedIndex(0, true);
        command("Back");
    }

    @Test
    public void aTakenItemStaysTakenThroughAutosaveAndContinue() {
        playAt(2);
        openBar();
        pick("Take coin");
        closeText();
        call("setPlayerField", 1, 11);
        key(RIGHT);
        waitFor(() -> player(0) == 1 && saved());
        stop();
        toMenu();
        choose("New game");
        choose("Continue");
        waitFor(() -> screen() == 9 && state() == 150);
        assertEquals(1, call("getSpriteField", COIN, 101));
        assertEquals(1, call("getSpriteField", COIN, 100));
    }
}
