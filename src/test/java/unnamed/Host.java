package unnamed;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Drives the built MIDlet jar in MicroEmulator's headless host the way a player does.
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * The host is started only once per run; every later launch restarts the MIDlet inside that
     * same host through Common.initMIDlet.
     */
    private static boolean started;

    // What the game has printed (the sound stand-in's lines) since the host started.
    static final StringBuffer printed = new StringBuffer();

    // Opens the jar in the host, which starts its one MIDlet; later, has the host start it anew.
    static void launch() {
        if (!started) {
            started = true;
            final PrintStream console = System.out;
            // Only println(String) is recorded into printed, and each line is still echoed to the
            // real console; other print forms pass straight through unrecorded.
            System.setOut(new PrintStream(console, true) {
                public void println(String line) {
                    printed.append(line).append('\n');
                    console.println(line);
                }
            });
            // The jar path is relative to the working directory, so tests must run from the
            // project root after the jar is built.
            Headless.main(new String[]{"target/adventure.jar"});
        } else {
            ((Common) call(Common.class, null, "getInstance")).initMIDlet(true);
        }
        // Screen 1 is the first splash screen; the MIDlet counts as started only once it reaches
        // it.
        waitFor(() -> game() != null && screen() == 1);
    }

    // Ends the game the way its Exit entry does, if it still runs.
    static void stop() {
        if (game() != null) {
            call("destroyApp", true);
            waitFor(() -> game() == null);
        }
    }

    // Starts the game and goes past the splash screens to the main menu.
    static void toMenu() {
        launch();
        key(FIRE);
        waitFor(() -> screen() == 3);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Between runs there may be no MIDlet access or display, so null stands for "nothing
        // shown" and callers keep waiting.
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    // Waits until the screen with that title is shown, and gives it.
    static Displayable shown(String title) {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    // The text of the form with that title.
    static String text(String title) {
        return ((StringItem) ((Form) shown(title)).get(0)).getText();
    }

    static void key(int code) {
        waitFor(() -> current() != null);
        display().keyPressed(code);
        display().keyReleased(code);
        // Every key press gets 250 ms, so the game has reacted before the next check.
        pause(250);
    }

    // Chooses the list entry shown with that text.
    static void choose(String text) {
        waitFor(() -> entry(text) >= 0);
        List list = (List) current();
        // The index is looked up again because the list shown may have been replaced since the
        // wait ended.
        list.setSelectedIndex(entry(text), true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    private static int entry(String text) {
        if (current() instanceof List) {
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Fires the command of the current screen with that label.
    static void command(String label) {
        command(label, -1);
    }

    // Fires the command of the current screen with that label and type (-1: any type).
    static void command(String label, int type) {
        waitFor(() -> find(label, type) != null);
        // find runs again on the current screen so that the command fired is the one it actually
        // holds.
        display().commandAction(find(label, type), current());
        pause(100);
    }

    private static Command find(String label, int type) {
        Displayable screen = current();
        // getCommands is reached by reflection; with no screen an empty list makes find give null,
        // and the wait goes on.
        Vector commands = screen == null ? new Vector() : (Vector) call(Displayable.class, screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label) && (type == -1 || c.getCommandType() == type)) {
                return c;
            }
        }
        return null;
    }

    // Starts a new game from the main menu, starting again over a saved game, and waits for its first screen.
    static void newGame() {
        toMenu();
        choose("New game");
        waitFor(() -> screen() == 9 || screen() == 14);
        if (screen() == 14) {
            choose("Start again");
            shown("Start again");
            command("OK");
        }
        // State 165 is the text box; a new game opens with the intro in it.
        waitFor(() -> screen() == 9 && (Integer) get("gameState") == 165);
    }

    // Starts a game and pauses it, so that only the test moves the world.
    static void paused() {
        newGame();
        key(FIRE);
        waitFor(() -> (Integer) get("gameState") == 150);
        // Key 0 pauses the game and sets confirmPending.
        key('0');
        waitFor(() -> (Boolean) get("confirmPending"));
    }

    static int player(int field) {
        return (Integer) call("getPlayerField", field);
    }

    static boolean saved() {
        return (Boolean) call("storeExists", 1);
    }

    static void waitFor(BooleanSupplier condition) {
        // After ten seconds the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // The running game, as the host loaded it from the jar; null while none runs.
    static Object game() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The class is matched by name, so the check holds whichever class loader defined it.
        return midlet != null && midlet.getClass().getName().equals("unnamed.Adventure") ? midlet : null;
    }

    static int screen() {
        return (Integer) get("screenId");
    }

    static Object get(String name) {
        try {
            // Only fields declared on the game class itself are found. While no game runs, game()
            // is null and the failure comes wrapped in a RuntimeException.
            Field f = game().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = game().getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(game(), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Calls a method of the game by name (the first of that name with that many arguments).
    static Object call(String name, Object... args) {
        return call(game().getClass(), game(), name, args);
    }

    private static Object call(Class type, Object target, String name, Object... args) {
        try {
            // Methods are told apart only by name and argument count, so overloads with equal
            // counts must not be called this way. Boxed arguments are unboxed by invoke.
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This is reached only when no declared method has that name and that number of
        // parameters.
        throw new AssertionError("no method " + name);
    }
}
