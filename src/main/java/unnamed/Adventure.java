/*
 * Runs a MIDlet that offers a menu interface built from a packed screen table and a side-scrolling
 * adventure game. The game's maps, sprites, scripts, dialogs and quests are byte tables read from
 * the resource "/t", indexed by offset arrays and edited in place. startApp spawns a thread whose
 * run calls initApp once and opens screen 1; later menu choices pass from commandAction to
 * dispatchAction, which switches screens through gotoScreen or openScreen, each tearing down the
 * old screen before building the new one. In the game, tick, paintScreen, onKeyAction and
 * keyReleased are the public per-frame and input entry points, gameState numbers 150 to 167 form a
 * state machine, and scripts run through actionQueue, four elements per action, consumed by
 * processActions. Nearly all state is static and shared across methods, and progress is kept in
 * record stores by saveGame and loadSaveData.
 */
package unnamed;

import com.samsung.util.LCDLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Adventure extends MIDlet implements CommandListener, Runnable {

    // Pairs of packed screen entries: type/string/flags and command/screen id.
    private int[] screenTable;

    /**
     * Id of the shown screen: -1 until run opens the first one, 9 for the game canvas and 11 for
     * the canvas shown while a resume request is handled; getString skips its 128-pixel wrapping
     * while it is 9, so game text is wrapped only at the widths its callers choose.
     */
    public static int screenId;

    /**
     * First packed word of the last table entry that built a canvas, form or list;
     * hideCurrentScreen reads its low nibble to know which widget to release and bits 4 to 7 to
     * recognise an implicit list, whose selection it remembers.
     */
    private static int screenFlags;

    /**
     * Game canvas built on the first entry to screen 9 and reused on later entries, so its
     * commands are added only once; dispatchAction action 8 drops it so the next game builds a
     * fresh one.
     */
    public static MainCanvas gameCanvas;

    /**
     * Set by openScreen and setResumeFlag; while true, showCurrentScreen shows screen 11 and
     * starts a StartupThread instead of building the requested screen.
     */
    private static boolean resumeRequested;

    /**
     * Screen id passed to openScreen, kept for getResumeSlot and setResumeSlot.
     */
    private static int resumeSlot;

    /**
     * True while the in-game pause prompt is up; onKeyPressed sets it on key 48, onKeyAction
     * clears it on the next 48 and sends other keys to appendCheatDigit, and paintGame draws the
     * prompt box while it holds.
     */
    public static boolean confirmPending;

    /**
     * Language table loaded by loadLanguage: byte 0 picks the encoding getString decodes, and from
     * index 3 on each string id owns a two-byte little-endian start offset whose following entry
     * doubles as its end.
     */
    public static byte[] langData;

    /**
     * Game state: 200 when no game runs, 150 walking, 151 to 162 the icon bar in its dialog, item,
     * action and second-item stages, 163 to 165 the text list, 166 a text page and 167 a quest
     * menu page.
     */
    public static int gameState;

    /**
     * List selections remembered per screen, each Integer packing the screen id above bit 8 and
     * the selected index in the low byte.
     */
    private static Vector savedStates;

    /**
     * Set when the cancel command leaves the game for screen 10; showCurrentScreen clears it when
     * the game canvas reports itself hidden.
     */
    public static boolean exitRequested;

    /**
     * Checkbox states of the options list on screen 4, stored inverted in record store
     * "BooleanStorage1"; element 0 gates every playSound call in this class.
     */
    public static boolean[] optionFlags;

    public static SoundManager soundManager;

    /**
     * This MIDlet, set in initApp; the static loaders use its class to open resources.
     */
    public static Adventure instance;

    /**
     * Command with a blank label that commandAction turns into key code 120, which the walking
     * state treats as select and the bar states as close.
     */
    private Command pAccept;

    /**
     * Blank-labelled back command that commandAction turns into key code 125, which onKeyAction
     * uses to leave the game for screen 10.
     */
    private Command pCancel;

    /**
     * True after menu action 5 and false after actions 2 and 13.
     */
    public boolean continueSaved;

    /**
     * Displayable last made current; commandAction ignores list and indexed commands coming from
     * any other displayable, such as one that was just replaced.
     */
    private Displayable currentDisplay;

    /**
     * List being shown, or null once hideCurrentScreen releases it.
     */
    private List currentList;

    /**
     * Action code for each item of currentList, appended in the same order as the items so a
     * selected index maps straight to its code.
     */
    private Vector listCodes;

    /**
     * Form being shown; cleared on leaving a form so createScreen's item entries for a later list
     * are not appended to it.
     */
    private Form currentForm;

    /**
     * Game flags by index: 0 and 1 splash drawn, 2 return to the item bar after a reply, 3 swallow
     * input this tick, 4 idle pose, 5 key handled, 6 key held, 7 walk key held, 8 head action
     * already removed, 9 text layout due, 10 image reload due, 11 images loaded, 12 map just
     * changed, 13 single-line text box, 14 text auto-scroll, 16 terrain cache stale, 17 autosave
     * off, 18 item menu off, 19 input locked by script, 20 set by action 2.
     */
    public static boolean[] flags = new boolean[21];

    /**
     * View offsets in pixels: 0 and 1 the camera scroll, 2 and 3 the centring margins for maps
     * smaller than the 128 by 140 view, 4 and 5 the slide translation applied by paintGame.
     */
    private static short[] viewOffset = new short[6];

    /**
     * Text box: 0 to 3 the clip x, y, width and height, 4 the scroll position, 5 the content
     * extent (label width for the one-line bar, content height otherwise).
     */
    private static short[] textBox = new short[10];

    /**
     * Image cache indexed by resource number, each slot loaded from "/<n>.png"; drawing code skips
     * slots that are null.
     */
    private static Image[] images = new Image[110];

    /**
     * Map geometry: 0 columns, 1 rows, 2 tile width, 3 tile height, 4 and 5 the map size in
     * pixels; filled by loadScreenImages.
     */
    private static short[] tileInfo = new short[6];

    /**
     * Sprite indices drawn and animated on the current map, rebuilt by markVisibleSprites whenever
     * images reload.
     */
    private static short[] visibleSprites;

    /**
     * Counters, read unsigned: 0 step progress (2 down to 0), 1 icon bar height in 7-pixel units,
     * 2 bubble time, 3 shake time (255 endless), 4 slide steps left, 5 idle toggle, 6 and 7 pose
     * timers.
     */
    private static byte[] counters;

    /**
     * Per-counter tick delays read unsigned; 0 lets the matching counter change every tick, while
     * 5 delays text scrolling and 7 and 9 pace the idle and pose timers.
     */
    private static byte[] countdowns;

    /**
     * Key code waiting for tick to pass to onKeyPressed; -1000 means none.
     */
    private static int pendingAction;

    /**
     * Label drawn in the icon bar, null while walking.
     */
    private static String statusText;

    /**
     * Wrapped lines for the text list or text page, or null when neither is up.
     */
    private static String[] wrappedLines;

    /**
     * Wrapped text of each quest response kept by loadMenu, one array per menu entry.
     */
    private static String[][] menuLines;

    /**
     * Image number of the terrain sheet for the current map.
     */
    private static short bkImage;

    /**
     * Tile columns in the terrain sheet, used to find each tile's source column and row.
     */
    private static byte bkColumns;

    /**
     * Tile number per map cell, row-major with tileInfo[0] cells per row; 0xFF leaves the cell
     * undrawn.
     */
    private static byte[] imageWmap;

    /**
     * Hero position in map pixels, including the part-way offset while stepping.
     */
    private static short pX;

    private static short pY;

    /**
     * Hero frame within its sheet, chosen each tick by updatePlayerFrame.
     */
    private static byte cFrame;

    /**
     * Response-table record whose bytes list the map entries saveGame stores; set by action 21 and
     * written as the first byte of the save.
     */
    private static byte saveRegion;

    /**
     * State to enter once the current walk or bar stage finishes, set by processActions and the
     * bar handlers; 200 means none.
     */
    private static int pendingState;

    /**
     * Sprite beside the hero that the icon bar addresses, or -1 when findSprite found none.
     */
    private static short selectedTag;

    /**
     * Script actions waiting to run, four elements each: a Boolean started flag, a Byte delay in
     * ticks, the Short script number and the Byte action number.
     */
    private static Vector actionQueue;

    /**
     * Selected dialog icon.
     */
    private static byte dCur;

    /**
     * Dialog ids offered for the selected sprite; the id dialogOffsets.length - 1 is the item-use
     * entry, and dCur may equal the length to select the extra leave icon.
     */
    private static byte[] dialogList;

    /**
     * Selected item icon.
     */
    private static byte cCur;

    /**
     * Carried sprites (sprite field 101 set); cCur and lCur may also equal the length for back and
     * the length + 1 for leave.
     */
    private static short[] choiceList;

    /**
     * Action icon 0 to 4 in the action bar; 1 is skipped when fewer than two items are carried.
     */
    private static byte aCur;

    /**
     * Second item picked for combining, never left equal to cCur by the key handlers.
     */
    private static byte lCur;

    /**
     * Image shown above a text page, or -1 for none.
     */
    private static short hImage;

    /**
     * Selected quest response, or -1 when none is selected yet.
     */
    private static byte menuCur;

    /**
     * Script and quest number pair for each kept response, in menu order; a script of -1 or a
     * quest of 255 means none.
     */
    private static short[] menuTargets;

    /**
     * Y position of each response within the page content, filled by layoutText.
     */
    private static short[] menuOffsets;

    /**
     * Column the hero walks to for action 1, or -1 (0xFF unsigned) when not walking.
     */
    private static byte targetIndex;

    /**
     * Sprite movement slots, 20 entries in each of these arrays by slot: sprite index (-1 free),
     * ticks until the next step, direction bits, steps left and ticks per step.
     */
    private static short[] spriteIds;

    private static byte[] spriteTimers;

    private static byte[] spriteFlags;

    private static byte[] spriteRepeats;

    private static byte[] spriteSpeeds;

    /**
     * Direction bits for the slide: 0x83 moves the view left, 0x38 right, 0xE0 up and 0x0E down.
     */
    private static byte slideDirection;

    /**
     * Slide step in pixels per tick, 14 for vertical and 12 for horizontal slides.
     */
    private static byte animationSpeed;

    /**
     * Frame of sheet 2 drawn as the bubble above the hero.
     */
    private static byte bubbleFrame;

    private static Random random = new Random();

    private static Font font = Font.getDefaultFont();

    /**
     * Default font line height; every multi-line layout steps by it.
     */
    private static int lineHeight = font.getHeight();

    /**
     * Visible cell rectangle: 0 first column, 1 last column, 2 first row, 3 last row, clamped to
     * the map.
     */
    private static byte[] regions = new byte[4];

    /**
     * Copy of regions from the last terrain redraw; tick compares the two to mark the cache stale.
     */
    private static byte[] regionCache = new byte[4];

    /**
     * Off-screen terrain cache created with screen 1; drawTerrain paints whole cells into it and
     * drawSprites copies it to the screen before layer 1.
     */
    private static Image backBuffer;

    private static Graphics backGraphics;

    /**
     * Map records, one per map, edited in place by scripts and partly saved by saveGame.
     */
    private static byte[] mapData;

    /**
     * Sprite records, 15 bytes each, edited in place and partly saved.
     */
    private static byte[] spriteData;

    /**
     * The hero's record, read through getPlayerField and replaced from a save.
     */
    private static byte[] playerData;

    /**
     * Door records linking a sprite and dialog, and for the item-use dialog an item, to the script
     * chain to run.
     */
    private static byte[] doorData;

    private static byte[] itemData;

    /**
     * Sheet records: columns, rows and the image numbers that hold their frames.
     */
    private static byte[] monsterData;

    private static byte[] dialogData;

    /**
     * Scripts: each a next-script link, conditions and actions behind a length prefix.
     */
    private static byte[] scriptData;

    private static byte[] questData;

    /**
     * Animation records: a loop flag, a frame count and the frame numbers.
     */
    private static byte[] eventData;

    /**
     * Length-prefixed byte lists indexed by choiceOffsets; saveGame reads the one chosen by
     * saveRegion.
     */
    private static byte[] responseData;

    /**
     * Start offsets of every record in the matching table, built by buildIndex in resetState;
     * offsets are shorts, so each table must stay under 32768 bytes.
     */
    private static short[] codeOffsets;

    private static short[] spriteOffsets;

    private static short[] doorOffsets;

    private static short[] itemOffsets;

    private static short[] monsterOffsets;

    private static short[] dialogOffsets;

    private static short[] scriptOffsets;

    private static short[] questOffsets;

    private static short[] eventOffsets;

    private static short[] choiceOffsets;

    /**
     * Last ten characters typed while the pause prompt is up, shifted left by appendCheatDigit;
     * reset to ten placeholder characters on each pause.
     */
    private static String pCheat = "XXXXXXXXXX";

    /**
     * Set by the first run so initApp runs once even if startApp starts more threads.
     */
    private boolean initialized;

    /**
     * Opens "ByteStorage<id>" without creating it; an exception means the store is absent,
     * otherwise the handle is closed again and true returned.
     */
    private static boolean storeExists(int id) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Removes the save store: its sole record is deleted when exactly one exists, then the store
     * itself; any failure is ignored.
     */
    private static void deleteStore(int id) {
        if (storeExists(id) == false) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
            if (store.getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns record 1 of "ByteStorage<id>"; if the store or record is missing the result is a
     * one-byte array holding 0, so callers never receive null.
     */
    private static byte[] loadStore(int id) {
        RecordStore store = null;
        byte[] temp = null;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
            temp = store.getRecord(1);
        } catch (Exception e) {
            temp = new byte[1];
            temp[0] = (byte) 0;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return temp;
    }

    /**
     * Writes src as record 1 of "ByteStorage<id>", creating the store if needed.
     */
    private static void saveStore(byte[] src, int id) {
        RecordStore store = null;
        // Set while only the one-byte placeholder record exists, so a store that could not take
        // the real data is removed again.
        boolean delete = false;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + id, true);
            // Creates a record.
            if (store.getNumRecords() < 1) {
                // A one-byte placeholder from src gives record id 1 for setRecord to overwrite.
                store.addRecord(src, 0, 1);
                delete = true;
            }
            // Only write when there is room for twice the data.
            if (store.getSizeAvailable() >= src.length << 1) {
                // For example, a 600-byte bank is written only when at least 1200 bytes remain
                // free.
                store.setRecord(1, src, 0, src.length);
                delete = false;
            }
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                // A store left holding just the placeholder would make storeExists report a save,
                // so it is deleted.
                if (delete) {
                    deleteStore(id);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads `flags` booleans from record id of "BooleanStorage<id>", where a stored 0 means true;
     * any failure, including a record shorter than flags, returns all true.
     */
    private static boolean[] loadFlags(int id, int flags) {
        boolean[] data = new boolean[flags];
        try {
            RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, false);
            byte[] temp = store.getRecord(id);
            for (int loop = 0; loop < flags; loop++) {
                if (temp[loop] == 0) {
                    data[loop] = true;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            for (int loop = 0; loop < flags; loop++) {
                data[loop] = true;
            }
        }
        return data;
    }

    /**
     * Writes the booleans inverted, true as 0, matching loadFlags.
     */
    private static void saveFlags(boolean[] flags, int id) {
        byte[] temp = new byte[flags.length];
        for (int loop = 0; loop < flags.length; loop++) {
            temp[loop] = (flags[loop] ? (byte) 0 : (byte) 1);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, true);
            // Adds placeholder records until one exists so setRecord has a target; with id 1 one
            // record suffices.
            while (store.getNumRecords() < 1) {
                store.addRecord(temp, 0, 1);
            }
            store.setRecord(id, temp, 0, temp.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads "/<language>.lng" into langData; on any failure langData keeps its previous value.
     */
    private static void loadLanguage(String language) {
        try {
            byte[] temp = new byte[2];
            DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream("/" + language + ".lng"));
            input.readFully(temp, 0, 2);
            // The first two bytes are a little-endian total length that counts themselves, e.g.
            // bytes 0x10, 0x27 give 10000, so 9998 bytes follow.
            int size = ((temp[1] & 0xFF) << 8 | (temp[0] & 0xFF)) - 2;
            temp = new byte[size];
            input.readFully(temp);
            langData = temp;
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Decodes string id from langData, or returns "" when its offset entry lies outside the table.
     */
    public static String getString(int id) {
        String result = null;
        // Example: id 5 reads its start from bytes 13 and 14 and its end, the next id's start,
        // from bytes 15 and 16.
        int offset = (id << 1) + 3;
        if (offset >= 0 && offset < langData.length) {
            int start = (langData[offset + 1] & 0xFF) << 8 | (langData[offset] & 0xFF);
            byte[] buffer = new byte[((langData[offset + 3] & 0xFF) << 8 | (langData[offset + 2] & 0xFF)) - start];
            System.arraycopy(langData, start, buffer, 0, buffer.length);
            switch (langData[0]) {
                // Encoding 0: one byte per character, taken as code 0 to 255.
                case 0: {
                    result = new String();
                    for (int loop = 0; loop < buffer.length; loop++) {
                        result = result + (char) (buffer[loop] & 0xFF);
                    }
                    break;
                }
                case 1: {
                    // Encoding 1: little-endian 16-bit units, with carriage returns turned into
                    // line feeds.
                    StringBuffer temp = new StringBuffer(buffer.length >> 1);
                    for (int loop = 0; loop < buffer.length - 1; loop += 2) {
                        temp.append((char) ((buffer[loop + 1] & 0xFF) << 8 | (buffer[loop] & 0xFF)));
                    }
                    result = temp.toString().replace('\r', '\n');
                    break;
                }
                case 2: {
                    // Encoding 2: modified UTF-8; a big-endian length prefix is added so readUTF
                    // can parse it, and a failure leaves the result null.
                    byte[] temp = new byte[buffer.length + 2];
                    temp[0] = (byte) (buffer.length >>> 8);
                    temp[1] = (byte) (buffer.length);
                    System.arraycopy(buffer, 0, temp, 2, buffer.length);
                    try {
                        DataInputStream data = new DataInputStream(new ByteArrayInputStream(temp));
                        result = data.readUTF().replace('\r', '\n');
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            // Outside the game screen each string is rewrapped to 128 pixels, the screen width,
            // joining the lines with line feeds.
            if (screenId != 9) {
                // Split the string into manageable chunks for the screen size.
                String[] temp = wrapText(result, Font.getDefaultFont(), 128);
                result = "";
                for (int loop = 0; loop < temp.length; loop++) {
                    result += temp[loop];
                    if (loop < temp.length - 1) {
                        result += "\n";
                    }
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Body of the thread started by startApp: initialises once, then opens screen 1 only if no
     * screen has been shown yet, so a later startApp keeps the current screen.
     */
    public void run() {
        if (initialized == false) {
            initialized = true;
            initApp();
        }
        if (screenId == -1) {
            gotoScreen(1);
        }
    }

    // Called by the framework when the MIDlet suspends.
    @Override
    public void pauseApp() {
    }

    // Called by the framework when the MIDlet terminates.
    @Override
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Turns commands into actions: the two blank commands become key codes for onKeyAction
     * whatever screen sent them, while list selections and IndexedCommands become action codes for
     * dispatchAction.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == pAccept) {
            onKeyAction(120);
            return;
        }
        if (command == pCancel) {
            onKeyAction(125);
            return;
        }
        if (displayable != currentDisplay) {
            return;
        }
        if (command == List.SELECT_COMMAND) {
            if (currentList.getSelectedIndex() > -1) {
                // The stored code is masked to 14 bits; bit 10 (0x400) asks dispatchAction to
                // switch screens and the low 10 bits name the target or action.
                dispatchAction(((Integer) listCodes.elementAt(currentList.getSelectedIndex())).intValue() & 0x3FFF, false);
            }
        } else if (command instanceof IndexedCommand) {
            IndexedCommand indexed = (IndexedCommand) command;
            // The command priority is shifted to bit 13 and ORed with its two stored fields; a
            // BACK-typed command passes back as true.
            dispatchAction((indexed.getPriority() << 13 | indexed.actionId | indexed.actionParam) & 0x3FFF, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Builds screen id by applying, in table order, every pair whose second word's low 10 bits
     * equal id: type 0 makes a canvas, 1 a form, 2 a list, 3 adds a command and 5 adds an item, so
     * command and item entries must follow their container.
     */
    private Displayable createScreen(int id) {
        Displayable screen = null;
        for (int loop = 0; loop < screenTable.length; loop += 2) {
            int s = screenTable[loop];
            int i = screenTable[loop + 1];
            if (id == (i & 0x03FF)) {
                switch (s & 0x0F) {
                    case 0: {
                        screen = new MainCanvas(this, s >>> 14, (i & 0x3C00) | ((s >> 4) & 0x03FF));
                        screen.setCommandListener(this);
                        // Only container entries update screenFlags, so hideCurrentScreen later
                        // sees the container type rather than that of the last command or item.
                        screenFlags = s;
                        break;
                    }
                    case 1: {
                        currentForm = new Form(getString((s >> 4) & 0x03FF));
                        screen = currentForm;
                        screen.setCommandListener(this);
                        screenFlags = s;
                        break;
                    }
                    case 2: {
                        int type;
                        // Bits 4 to 7 pick the list type, e.g. 1 gives IMPLICIT; bits 8 to 17 hold
                        // the title string id.
                        switch ((s >> 4) & 0x0F) {
                            case 1: {
                                type = List.IMPLICIT;
                                break;
                            }
                            case 2: {
                                type = List.EXCLUSIVE;
                                break;
                            }
                            case 3: {
                                type = List.MULTIPLE;
                                break;
                            }
                            default: {
                                type = 0;
                                break;
                            }
                        }
                        currentList = new List(getString((s >> 8) & 0x03FF), type);
                        listCodes = new Vector();
                        screen = currentList;
                        screen.setCommandListener(this);
                        screenFlags = s;
                        break;
                    }
                    case 3: {
                        // Bit 24 makes the command BACK, bits 25 and up become its priority, bits
                        // 4 to 13 its label, and the last two arguments carry bits 10 to 13 of the
                        // second word and bits 14 to 23 of the first.
                        screen.addCommand(new IndexedCommand(getString((s >> 4) & 0x03FF), ((s >> 24) & 0x01) == 1 ? Command.BACK : Command.SCREEN, s >>> 25, i & 0x3C00, (s >> 14) & 0x03FF));
                        break;
                    }
                    case 5: {
                        // Items go to the form when one is open; list items also record bits 14 to
                        // 23 plus bits 10 to 13 of the second word as the action code
                        // commandAction dispatches.
                        if (currentForm != null) {
                            currentForm.append(getString((s >> 4) & 0x03FF));
                        } else if (currentList != null) {
                            currentList.append(getString((s >> 4) & 0x03FF), null);
                            listCodes.addElement(new Integer(((s >> 14) & 0x03FF) | (i & 0x3C00)));
                        }
                        break;
                    }
                    default: {
                        // Unhandled type.
                        break;
                    }
                }
            }
        }
        return screen;
    }

    /**
     * Linear search of savedStates for the entry whose upper bits match id; -1 when none.
     */
    private int findStateIndex(int id) {
        for (int loop = 0; loop < savedStates.size(); loop++) {
            if (((Integer) savedStates.elementAt(loop)).intValue() >>> 8 == id) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * Stores or replaces the remembered selection for screen id; state must fit in 8 bits.
     */
    private void saveState(int id, int state) {
        int buffer = (id << 8) | state;
        int index = findStateIndex(id);
        if (index == -1) {
            savedStates.addElement(new Integer(buffer));
        } else {
            savedStates.setElementAt(new Integer(buffer), index);
        }
    }

    /**
     * Returns the remembered selection for id, or 0 when none was stored.
     */
    private int loadState(int id) {
        int index = findStateIndex(id);
        return index == -1 ? 0 : ((Integer) savedStates.elementAt(index)).intValue() & 0x00FF;
    }

    public void gotoScreen(int id) {
        // hideCurrentScreen runs while screenId still names the old screen, because it saves the
        // old list's selection under that id.
        hideCurrentScreen();
        screenId = id;
        showCurrentScreen();
    }

    /**
     * Like gotoScreen but first records the resume request and slot; with resume true,
     * showCurrentScreen shows screen 11 instead of id.
     */
    public void openScreen(int id, boolean resume) {
        hideCurrentScreen();
        Adventure.resumeRequested = resume;
        Adventure.resumeSlot = id;
        screenId = id;
        showCurrentScreen();
    }

    /**
     * Restores a save written by saveGame over the freshly loaded tables: the region byte, the
     * flags[18] byte, the map block, the sprite block and the player record; it needs the offset
     * tables built first.
     */
    private void loadSaveData() {
        try {
            ByteArrayInputStream data = new ByteArrayInputStream(loadStore(1));
            int start;
            int index;
            int offset = 0;
            saveRegion = (byte) data.read();
            if (data.read() == 1) {
                flags[18] = true;
            }
            // Entries in each block lie back to back with no stored length; lengths come from the
            // offset tables, which stay valid because the setters only overwrite bytes in place.
            byte[] cell_bank = readBlock(data);
            byte[] sprite_bank = readBlock(data);
            playerData = readBlock(data);
            // Restore map entries.
            for (int loop = 0; loop < cell_bank.length; loop += offset + 1) {
                index = cell_bank[loop++] & 0xFF;
                start = codeOffsets[index];
                // offset is the entry length minus one, up to the next entry's start or the table
                // end; e.g. codeOffsets[3] = 40 and codeOffsets[4] = 52 give 11, so 12 bytes are
                // copied and loop moves 12 further.
                offset = 0 - start + (index == codeOffsets.length - 1 ? mapData.length - 1 : codeOffsets[index + 1] - 1);
                for (int subloop = 0; subloop <= offset; subloop++) {
                    mapData[start + subloop] = cell_bank[loop + subloop];
                }
            }
            // Restore sprite entries.
            for (int loop = 0; loop < sprite_bank.length; loop += offset + 1) {
                // Sprite entries carry a two-byte big-endian index instead of one byte.
                index = (sprite_bank[loop++] & 0xFF) << 8 | (sprite_bank[loop++] & 0xFF);
                start = spriteOffsets[index];
                offset = 0 - start + (index == spriteOffsets.length - 1 ? spriteData.length - 1 : spriteOffsets[index + 1] - 1);
                for (int subloop = 0; subloop <= offset; subloop++) {
                    spriteData[start + subloop] = sprite_bank[loop + subloop];
                }
            }
            data.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads eleven length-prefixed blocks from resource "/t" in a fixed order that must match the
     * assignments below; on failure the remaining tables keep their old values.
     */
    private static void loadTables() {
        try {
            InputStream input = instance.getClass().getResourceAsStream("/t");
            mapData = readBlock(input);
            spriteData = readBlock(input);
            playerData = readBlock(input);
            doorData = readBlock(input);
            itemData = readBlock(input);
            monsterData = readBlock(input);
            dialogData = readBlock(input);
            scriptData = readBlock(input);
            questData = readBlock(input);
            eventData = readBlock(input);
            responseData = readBlock(input);
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a two-byte big-endian length and exactly that many bytes; readFully throws if the
     * stream ends early.
     */
    private static byte[] readBlock(InputStream stream) throws Exception {
        byte[] data = new byte[(stream.read() & 0xFF) << 8 | (stream.read() & 0xFF)];
        new DataInputStream(stream).readFully(data);
        return data;
    }

    /**
     * Writes the save record: region byte, flags[18], a size-prefixed block of map entries, a
     * size-prefixed block of sprite entries and the size-prefixed player record.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The response record chosen by saveRegion lists the map entry numbers that may be
            // saved.
            byte[] region = getEventBytes(saveRegion & 0xFF, 0);
            int cell_bank_offset = 0;
            int sprite_bank_offset = 0;
            buffer.write(saveRegion);
            buffer.write(flags[18] ? 1 : 0);
            // Two placeholder bytes, patched below once the map block size is known.
            buffer.write(0);
            buffer.write(0);
            // Add all modified map entries that belong to the current region.
            for (int loop = 0; loop < codeOffsets.length; loop++) {
                // Only map entries whose byte 7 is nonzero and whose number appears in region are
                // saved.
                if (getField(loop, 7, 0) == 0) {
                    continue;
                }
                int loop2;
                for (loop2 = 0; loop2 < region.length && loop != (region[loop2] & 0xFF); loop2++) {
                }
                if (loop2 == region.length) {
                    continue;
                }
                int offset = codeOffsets[loop];
                int current_length = 1 - offset + (loop == codeOffsets.length - 1 ? mapData.length - 1 : codeOffsets[loop + 1] - 1);
                // The number is written as one byte, so only map entries 0 to 255 round-trip
                // through loadSaveData.
                buffer.write((byte) loop);
                buffer.write(mapData, offset, current_length);
                cell_bank_offset += current_length + 1;
            }
            // Add all modified sprite entries.
            buffer.write(0);
            // These two bytes hold the sprite block size, patched below.
            buffer.write(0);
            for (int loop = 0; loop < spriteOffsets.length; loop++) {
                // Sprites with byte 11 nonzero are saved; those whose byte 12 is 0xFF are saved
                // only when their map (byte 4) appears in region.
                if (getSpriteField(loop, 11) == 0) {
                    continue;
                }
                if (getSpriteField(loop, 12) == 0xFF) {
                    int loop2;
                    for (loop2 = 0; loop2 < region.length && getSpriteField(loop, 4) != (region[loop2] & 0xFF); loop2++) {
                    }
                    if (loop2 == region.length) {
                        continue;
                    }
                }
                int offset = spriteOffsets[loop];
                int current_length = 1 - offset + (loop == spriteOffsets.length - 1 ? spriteData.length - 1 : spriteOffsets[loop + 1] - 1);
                buffer.write((byte) (loop >> 8));
                buffer.write((byte) (loop & 0xFF));
                buffer.write(spriteData, offset, current_length);
                sprite_bank_offset += current_length + 2;
            }
            // Add player entry.
            buffer.write(playerData.length >> 8);
            buffer.write(playerData.length & 0xFF);
            buffer.write(playerData, 0, playerData.length);
            byte[] bank = buffer.toByteArray();
            // Write the bank sizes.
            bank[2] = (byte) (cell_bank_offset >> 8);
            bank[3] = (byte) (cell_bank_offset & 0xFF);
            bank[4 + cell_bank_offset] = (byte) (sprite_bank_offset >> 8);
            bank[5 + cell_bank_offset] = (byte) (sprite_bank_offset & 0xFF);
            // The old store is deleted first so saveStore starts from an empty store and its
            // placeholder handling applies.
            deleteStore(1);
            saveStore(bank, 1);
            buffer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Walks one table and records where each record starts, sizing records by that table's layout;
     * at most 1500 records, returned as a trimmed array.
     */
    private static short[] buildIndex(int table) {
        short offset = 0;
        short temp = 0;
        short[] working = new short[1500];
        switch (table) {
            case 0: {
                // Map record: bytes 0 to 5, byte 6 the column count n, byte 7, a 3-byte colour at
                // 8, n per-column rows from 11, a condition count, then conditions of 4 bytes, or
                // 6 when the top two bits of their second byte are 2.
                while (offset < mapData.length) {
                    working[temp] = offset;
                    short current_offset = (short) (offset + 6);
                    short conditions_offset = (short) (current_offset + (5 + mapData[current_offset]));
                    short nConditions = (short) mapData[conditions_offset];
                    offset = (short) (conditions_offset + 1);
                    // Condition processing.
                    for (byte loop = 0; loop < nConditions; loop++) {
                        short entry = (short) (offset + 1);
                        if (((mapData[entry] & 0xFF) >> 6 & 0x03) == 2) {
                            offset = (short) (entry + 5);
                        } else {
                            offset = (short) (entry + 3);
                        }
                    }
                    temp++;
                }
                break;
            }
            case 1: {
                while (offset < spriteData.length) {
                    // Sprite records are a fixed 15 bytes.
                    working[temp] = offset;
                    offset += 15;
                    temp++;
                }
                break;
            }
            case 3: {
                while (offset < doorData.length) {
                    // Door record: 5 bytes, or 7 when byte 4 is the item-use dialog id, which adds
                    // a two-byte item sprite; dialogOffsets must therefore be built first.
                    working[temp] = offset;
                    short current_offset = (short) (offset + 4);
                    if (doorData[current_offset] == dialogOffsets.length - 1) {
                        offset = (short) (current_offset + 3);
                    } else {
                        offset = (short) (current_offset + 1);
                    }
                    temp++;
                }
                break;
            }
            case 4: {
                while (offset < itemData.length) {
                    // Item record: a sheet byte and a two-byte length, 0xFFFF meaning no cell
                    // data, then the cell bytes.
                    working[temp] = offset;
                    short current_offset = (short) (offset + 1);
                    if (((itemData[current_offset] & 0xFF) << 8 | (itemData[current_offset + 1] & 0xFF)) == 0xFFFF) {
                        offset = (short) (current_offset + 2);
                    } else {
                        offset = (short) (current_offset + (2 + ((itemData[current_offset] & 0xFF) << 8 | (itemData[current_offset + 1] & 0xFF))));
                    }
                    temp++;
                }
                break;
            }
            case 5: {
                while (offset < monsterData.length) {
                    // Sheet record: columns, rows, an image count k and k two-byte image numbers,
                    // 3 + 2k bytes.
                    working[temp] = offset;
                    short current_offset = (short) (offset + 2);
                    offset = (short) (current_offset + ((monsterData[current_offset] << 1) + 1));
                    temp++;
                }
                break;
            }
            case 6: {
                while (offset < dialogData.length) {
                    // Dialog records are a fixed 3 bytes: icon and label string id.
                    working[temp] = offset;
                    offset += 3;
                    temp++;
                }
                break;
            }
            case 7: {
                while (offset < scriptData.length) {
                    // Script records start with a two-byte length; the stored offset skips it,
                    // e.g. length 10 records offset + 2 and the next record begins at offset + 12.
                    working[temp] = (short) (offset + 2);
                    offset += ((scriptData[offset] & 0xFF) << 8 | (scriptData[offset + 1] & 0xFF)) + 2;
                    temp++;
                }
                break;
            }
            case 8: {
                while (offset < questData.length) {
                    // Quest record: a two-byte title, a response count c, then c five-byte
                    // responses, 3 + 5c bytes.
                    working[temp] = offset;
                    short current_offset = (short) (offset + 2);
                    offset = (short) (current_offset + (1 + 5 * questData[current_offset]));
                    temp++;
                }
                break;
            }
            case 9: {
                while (offset < eventData.length) {
                    // Animation record: loop flag, frame count k, then k frames.
                    working[temp] = offset;
                    short current_offset = (short) (offset + 1);
                    offset = (short) (current_offset + (1 + eventData[current_offset]));
                    temp++;
                }
                break;
            }
            case 10: {
                while (offset < responseData.length) {
                    // Response record: a length byte then that many bytes.
                    working[temp] = offset;
                    offset += 1 + responseData[offset];
                    temp++;
                }
                break;
            }
        }
        // working only holds the walk; the copy keeps exactly the records found.
        short holding[] = new short[temp];
        System.arraycopy(working, 0, holding, 0, temp);
        return holding;
    }

    /**
     * Reads a field of map record index: 8 gives the 24-bit colour, 9 the hero's row at column
     * token, 10 the condition count, 100 to 105 parts of condition token, and other numbers the
     * raw byte.
     */
    private static int getField(int index, int property, int token) {
        switch (property) {
            case 8: {
                return ((mapData[codeOffsets[index] + 8] & 0xFF) << 16) + ((mapData[codeOffsets[index] + 8 + 1] & 0xFF) << 8 | (mapData[codeOffsets[index] + 8 + 2] & 0xFF));
            }
            case 9: {
                return mapData[codeOffsets[index] + 9 + 2 + token] & 0xFF;
            }
            case 10:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                // buffer_offset lands on the condition count byte, which also serves as the byte
                // just before condition 1.
                int buffer_offset = codeOffsets[index] + 9 + 2 + (mapData[codeOffsets[index] + 6] & 0xFF);
                if (token == 0) {
                    return mapData[buffer_offset] & 0xFF;
                }
                // Loop all conditions to reach the chained condition.
                for (int loop = 0; loop + 1 < token; loop++) {
                    buffer_offset += 2;
                    if (((mapData[buffer_offset] & 0xFF) >> 6 & 0x03) == 2) {
                        buffer_offset += 4;
                    } else {
                        buffer_offset += 2;
                    }
                }
                // Extract the value.
                switch (property) {
                    // 100 is the column, 101 the type bits, 102 the used bit, 103 the inside bit,
                    // 104 the arrival script and 105 the leaving script, read relative to the byte
                    // before the condition.
                    case 100: {
                        return mapData[buffer_offset + 1] & 0xFF;
                    }
                    case 101: {
                        return ((mapData[buffer_offset + 2] & 0xFF) >> 6) & 0x03;
                    }
                    case 102: {
                        return ((mapData[buffer_offset + 2] & 0xFF) >> 5) & 0x01;
                    }
                    case 103: {
                        return ((mapData[buffer_offset + 2] & 0xFF) >> 4) & 0x01;
                    }
                    case 104: {
                        return (mapData[buffer_offset + 3] & 0xFF) << 8 | (mapData[buffer_offset + 4] & 0xFF);
                    }
                    case 105: {
                        return (mapData[buffer_offset + 5] & 0xFF) << 8 | (mapData[buffer_offset + 6] & 0xFF);
                    }
                    default: {
                        // Unknown property.
                        return -1;
                    }
                }
            }
            default: {
                return mapData[codeOffsets[index] + property] & 0xFF;
            }
        }
    }

    /**
     * Item record parts: 0 returns the sheet byte, 1 the per-cell tile bytes or null when the
     * length is 0xFFFF.
     */
    private static byte[] getItemBytes(int index, int data) {
        byte[] result = null;
        switch (data) {
            case 0: {
                result = new byte[1];
                result[0] = itemData[itemOffsets[index]];
                break;
            }
            case 1: {
                int temp = (itemData[itemOffsets[index] + 1] & 0xFF) << 8 | (itemData[itemOffsets[index] + 2] & 0xFF);
                if (temp == 0xFFFF) {
                    break;
                }
                result = new byte[temp];
                for (int loop = 0; loop < temp; loop++) {
                    result[loop] = itemData[itemOffsets[index] + 3 + loop];
                }
                break;
            }
        }
        return result;
    }

    /**
     * Sheet record parts: 0 columns, 1 rows, 2 the image count for token 0 or the two-byte number
     * of image token, counted from 1.
     */
    private static int getMonsterField(int index, int data, int token) {
        int result = -1;
        switch (data) {
            case 0:
            case 1: {
                result = monsterData[monsterOffsets[index] + data] & 0xFF;
                break;
            }
            case 2: {
                if (token == 0) {
                    result = monsterData[monsterOffsets[index] + data] & 0xFF;
                } else {
                    // Image token k sits at bytes 1 + 2k and 2 + 2k, so token 1 reads bytes 3 and
                    // 4.
                    result = (monsterData[monsterOffsets[index] + 1 + (token << 1)] & 0xFF) << 8 | (monsterData[monsterOffsets[index] + 2 + (token << 1)] & 0xFF);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Door record parts: 0 the two sprite bytes, 1 the two script bytes, 2 the dialog id plus the
     * two item bytes when the dialog is the item-use one.
     */
    private static int[] getDoorInfo(int index, int data) {
        int[] result = null;
        switch (data) {
            case 0:
            case 1: {
                result = new int[2];
                result[0] = doorData[doorOffsets[index] + (data << 1)] & 0xFF;
                result[1] = doorData[doorOffsets[index] + (data << 1) + 1] & 0xFF;
                break;
            }
            case 2: {
                if ((doorData[doorOffsets[index] + 4] & 0xFF) == dialogOffsets.length - 1) {
                    result = new int[3];
                    result[0] = doorData[doorOffsets[index] + 4] & 0xFF;
                    result[1] = doorData[doorOffsets[index] + 5] & 0xFF;
                    result[2] = doorData[doorOffsets[index] + 6] & 0xFF;
                    break;
                }
                result = new int[1];
                result[0] = doorData[doorOffsets[index] + 4] & 0xFF;
                break;
            }
        }
        return result;
    }

    /**
     * Sprite record fields: 7 and 8 are signed cell coordinates, 13 a two-byte name string, 100
     * bit 7 of byte 2 (skipped by findSprite and markVisibleSprites), 101 the carried bit 6 and
     * 102 the 3-bit layer; others are raw bytes.
     */
    private static int getSpriteField(int index, int data) {
        switch (data) {
            case 7:
            case 8: {
                // Signed values.
                return spriteData[spriteOffsets[index] + data];
            }
            case 13: {
                return ((spriteData[spriteOffsets[index] + 13] & 0xFF) << 8) + (spriteData[spriteOffsets[index] + 13 + 1] & 0xFF);
            }
            case 100: {
                return spriteData[spriteOffsets[index] + 2] >> 7 & 0x01;
            }
            case 101: {
                return spriteData[spriteOffsets[index] + 2] >> 6 & 0x01;
            }
            case 102: {
                return spriteData[spriteOffsets[index] + 2] >> 3 & 0x07;
            }
            default: {
                return spriteData[spriteOffsets[index] + data] & 0xFF;
            }
        }
    }

    /**
     * Quest parts: data 0 is the title string; data 1 with index_table 0 is the response count,
     * and with response k token 0, 1 and 2 read its string, script and next quest; e.g. k = 1
     * reads bytes 3 to 4, 5 to 6 and 7.
     */
    private static int getQuestField(int index, int data, int index_table, int token) {
        int result = 0;
        switch (data) {
            case 0: {
                result = ((questData[questOffsets[index]] & 0xFF) << 8 | (questData[questOffsets[index] + 1] & 0xFF));
                break;
            }
            case 1: {
                if (index_table == 0) {
                    result = questData[questOffsets[index] + 2] & 0xFF;
                    break;
                }
                switch (token) {
                    case 0: {
                        result = ((questData[questOffsets[index] - 2 + index_table * 5] & 0xFF) << 8 | (questData[questOffsets[index] - 1 + index_table * 5] & 0xFF));
                        break;
                    }
                    case 1: {
                        result = ((questData[questOffsets[index] + index_table * 5] & 0xFF) << 8 | (questData[questOffsets[index] + 1 + index_table * 5] & 0xFF));
                        break;
                    }
                    case 2: {
                        result = (questData[questOffsets[index] + 2 + index_table * 5] & 0xFF);
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Dialog parts: 0 icon, 1 label string id.
     */
    private static int getDialogField(int index, int data) {
        int result = 0;
        switch (data) {
            case 0: {
                result = dialogData[dialogOffsets[index]] & 0xFF;
                break;
            }
            case 1: {
                result = (dialogData[dialogOffsets[index] + 1] & 0xFF) << 8 | (dialogData[dialogOffsets[index] + 2] & 0xFF);
                break;
            }
        }
        return result;
    }

    /**
     * Reads script parts: type 0 the two next-script bytes, type 1 the condition count (token 0)
     * or condition token, type 2 the action count or action token; returned arrays start at the
     * item's type byte.
     */
    private static int[] getScriptInfo(int script, int type, int token) {
        int[] buffer = null;
        switch (type) {
            // Next script pointer.
            case 0: {
                int start = scriptOffsets[script];
                buffer = new int[]{scriptData[start] & 0xFF, scriptData[start + 1] & 0xFF};
                break;
            }
            // Condition count or a single condition.
            case 1: {
                int start = scriptOffsets[script];
                int loop = 1;
                // Conditions start at byte 3: type 0 compares a player field (3 bytes), type 1 a
                // map field (4 bytes, 6 for field 8, 5 for fields 9 and 100 to 103), type 2 a
                // sprite field (5 bytes, 6 for field 13).
                int buffer0 = 3;
                if (token == 0) {
                    buffer = new int[]{scriptData[start + 2] & 0xFF};
                    break;
                }
                // Skips token - 1 conditions by their sizes; the inner switches continue the for
                // loop directly.
                for (; loop < token; loop++) {
                    switch (scriptData[start + buffer0]) {
                        case 0:
                            buffer0 += 3;
                            break;
                        case 1:
                            buffer0 += 2;
                            switch (scriptData[start + buffer0]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    buffer0 += 2;
                                    continue;
                                case 8:
                                    buffer0 += 4;
                                    continue;
                                case 9:
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                    buffer0 += 3;
                                    continue;
                                default:
                                    continue;
                            }
                        case 2:
                            buffer0 += 3;
                            switch (scriptData[start + buffer0]) {
                                case 13:
                                    buffer0 += 3;
                                    continue;
                                default:
                                    buffer0 += 2;
                                    continue;
                            }
                        default:
                            break;
                    }
                }
                // Copies the condition, type byte included, into the result; the map and sprite
                // cases step forward to the field byte first and index back from it.
                switch (scriptData[start + buffer0]) {
                    case 0:
                        buffer = new int[]{scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF, scriptData[start + buffer0 + 2] & 0xFF};
                        break;
                    case 1:
                        buffer0 += 2;
                        switch (scriptData[start + buffer0]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                buffer = new int[]{scriptData[start + buffer0 - 2] & 0xFF, scriptData[start + buffer0 - 1] & 0xFF, scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF};
                                break;
                            case 8:
                                buffer = new int[]{scriptData[start + buffer0 - 2] & 0xFF, scriptData[start + buffer0 - 1] & 0xFF, scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF, scriptData[start + buffer0 + 2] & 0xFF, scriptData[start + buffer0 + 3] & 0xFF};
                                break;
                            case 9:
                            case 100:
                            case 101:
                            case 102:
                            case 103:
                                buffer = new int[]{scriptData[start + buffer0 - 2] & 0xFF, scriptData[start + buffer0 - 1] & 0xFF, scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF, scriptData[start + buffer0 + 2] & 0xFF};
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        buffer0 += 3;
                        switch (scriptData[start + buffer0]) {
                            case 13:
                                buffer = new int[]{scriptData[start + buffer0 - 3] & 0xFF, scriptData[start + buffer0 - 2] & 0xFF, scriptData[start + buffer0 - 1] & 0xFF, scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF, scriptData[start + buffer0 + 2] & 0xFF};
                                break;
                            default:
                                buffer = new int[]{scriptData[start + buffer0 - 3] & 0xFF, scriptData[start + buffer0 - 2] & 0xFF, scriptData[start + buffer0 - 1] & 0xFF, scriptData[start + buffer0] & 0xFF, scriptData[start + buffer0 + 1] & 0xFF};
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Action count or a single action.
            case 2: {
                // Actions follow the conditions: a count byte, then actions sized by their type
                // byte.
                int start = scriptOffsets[script];
                int buffer1 = 3;
                // Skip the conditions.
                for (int buffer0 = 0; buffer0 < scriptData[start + 2]; buffer0++) {
                    switch (scriptData[start + buffer1]) {
                        case 0:
                            buffer1 += 3;
                            break;
                        case 1:
                            buffer1 += 2;
                            switch (scriptData[start + buffer1]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    buffer1 += 2;
                                    continue;
                                case 8:
                                    buffer1 += 4;
                                    continue;
                                case 9:
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                    buffer1 += 3;
                                    continue;
                                default:
                                    continue;
                            }
                        case 2:
                            buffer1 += 3;
                            switch (scriptData[start + buffer1]) {
                                case 13:
                                    buffer1 += 3;
                                    continue;
                                default:
                                    buffer1 += 2;
                                    continue;
                            }
                        default:
                            break;
                    }
                }
                if (token == 0) {
                    buffer = new int[]{scriptData[start + buffer1] & 0xFF};
                    break;
                }
                // Moves past the count byte to action 1.
                buffer1++;
                for (int buffer0 = 1; buffer0 < token; buffer0++) {
                    // Sizes: types 0 to 6, 15, 16 and 21 take 2 bytes; 7, 8, 17, 19, 20 and 22
                    // take 3; 9 five; 10 four; 13 and 24 one; 14, 18 and 23 six; 11 and 12 are
                    // sized like map and sprite conditions.
                    switch (scriptData[start + buffer1] & 0xFF) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 15:
                        case 16:
                        case 21:
                            buffer1 += 2;
                            break;
                        case 7:
                        case 8:
                        case 17:
                        case 19:
                        case 20:
                        case 22:
                            buffer1 += 3;
                            break;
                        case 9:
                            buffer1 += 5;
                            break;
                        case 10:
                            buffer1 += 4;
                            break;
                        case 11:
                            buffer1 += 2;
                            switch (scriptData[start + buffer1]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    buffer1 += 2;
                                    continue;
                                case 8:
                                    buffer1 += 4;
                                    continue;
                                case 9:
                                case 100:
                                case 102:
                                case 103:
                                    buffer1 += 3;
                                    continue;
                                default:
                                    continue;
                            }
                        case 12:
                            buffer1 += 3;
                            switch (scriptData[start + buffer1]) {
                                case 13:
                                    buffer1 += 3;
                                    continue;
                                default:
                                    buffer1 += 2;
                                    continue;
                            }
                        case 13:
                        case 24:
                            buffer1++;
                            break;
                        case 14:
                        case 18:
                        case 23:
                            buffer1 += 6;
                            break;
                        default:
                            break;
                    }
                }
                // Returns the selected action; e.g. a type 7 action yields {7, high, low} of its
                // string id.
                switch (scriptData[start + buffer1] & 0xFF) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 15:
                    case 16:
                    case 21:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF};
                        break;
                    case 7:
                    case 8:
                    case 17:
                    case 19:
                    case 20:
                    case 22:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF};
                        break;
                    case 9:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF, scriptData[start + buffer1 + 3] & 0xFF, scriptData[start + buffer1 + 4] & 0xFF};
                        break;
                    case 10:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF, scriptData[start + buffer1 + 3] & 0xFF};
                        break;
                    case 11:
                        buffer1 += 2;
                        switch (scriptData[start + buffer1]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                buffer = new int[]{scriptData[start + buffer1 - 2] & 0xFF, scriptData[start + buffer1 - 1] & 0xFF, scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF};
                                break;
                            case 8:
                                buffer = new int[]{scriptData[start + buffer1 - 2] & 0xFF, scriptData[start + buffer1 - 1] & 0xFF, scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF, scriptData[start + buffer1 + 3] & 0xFF};
                                break;
                            case 9:
                            case 100:
                            case 102:
                            case 103:
                                buffer = new int[]{scriptData[start + buffer1 - 2] & 0xFF, scriptData[start + buffer1 - 1] & 0xFF, scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF};
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        buffer1 += 3;
                        switch (scriptData[start + buffer1]) {
                            case 13:
                                buffer = new int[]{scriptData[start + buffer1 - 3] & 0xFF, scriptData[start + buffer1 - 2] & 0xFF, scriptData[start + buffer1 - 1] & 0xFF, scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF};
                                break;
                            default:
                                buffer = new int[]{scriptData[start + buffer1 - 3] & 0xFF, scriptData[start + buffer1 - 2] & 0xFF, scriptData[start + buffer1 - 1] & 0xFF, scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF};
                                break;
                        }
                        break;
                    case 13:
                    case 24:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF};
                        break;
                    case 14:
                    case 18:
                    case 23:
                        buffer = new int[]{scriptData[start + buffer1] & 0xFF, scriptData[start + buffer1 + 1] & 0xFF, scriptData[start + buffer1 + 2] & 0xFF, scriptData[start + buffer1 + 3] & 0xFF, scriptData[start + buffer1 + 4] & 0xFF, scriptData[start + buffer1 + 5] & 0xFF};
                        break;
                    default:
                        break;
                }
                break;
            }
            default: {
                break;
            }
        }
        return buffer;
    }

    /**
     * For value 0 returns the bytes of response record index without its length byte; other values
     * give null.
     */
    private static byte[] getEventBytes(int index, int value) {
        byte[] buffer = null;
        switch (value) {
            case 0: {
                buffer = new byte[responseData[choiceOffsets[index]]];
                for (int loop = 0; loop < buffer.length; loop++) {
                    buffer[loop] = responseData[choiceOffsets[index] + 1 + loop];
                }
                break;
            }
        }
        return buffer;
    }

    /**
     * Player record: byte 0 map, 1 column, 2 flags (100 the facing bit 7, 101 the layer in bits 4
     * to 6), 3 sheet, 4 which sheet image the hero uses, minus one; other indices read raw bytes.
     */
    private static int getPlayerField(int index) {
        switch (index) {
            case 100: {
                return playerData[2] >> 7 & 0x01;
            }
            case 101: {
                return playerData[2] >> 4 & 0x07;
            }
            default: {
                return playerData[index] & 0xFF;
            }
        }
    }

    /**
     * Writes map record fields: 0 to 6 one byte, 8 the three colour bytes, 9 column data[0]'s row
     * as data[1], and 100, 102 and 103 a part of condition data[0] as data[1].
     */
    private static void setCodeField(int index, int field, int[] data) {
        switch (field) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                mapData[field + codeOffsets[index]] = (byte) data[0];
                break;
            case 8:
                mapData[field + codeOffsets[index]] = (byte) data[0];
                mapData[field + codeOffsets[index] + 1] = (byte) data[1];
                mapData[field + codeOffsets[index] + 2] = (byte) data[2];
                break;
            case 9: {
                mapData[codeOffsets[index] + 9 + 2 + data[0]] = (byte) data[1];
                break;
            }
            case 100:
            case 102:
            case 103: {
                // Same condition walk as getField, starting from the count byte.
                int buffer_offset = codeOffsets[index] + 9 + 2 + (mapData[codeOffsets[index] + 6] & 0xFF);
                // Loop all conditions to reach the chained condition.
                for (int loop = 0; loop + 1 < data[0]; loop++) {
                    buffer_offset += 2;
                    if (((mapData[buffer_offset] & 0xFF) >> 6 & 0x03) == 2) {
                        buffer_offset += 4;
                    } else {
                        buffer_offset += 2;
                    }
                }
                switch (field) {
                    case 100: {
                        buffer_offset++;
                        mapData[buffer_offset] = (byte) data[1];
                        break;
                    }
                    case 102: {
                        buffer_offset += 2;
                        int temp = mapData[buffer_offset] & 0xFF;
                        // The used and inside bits are toggled only when they differ, leaving the
                        // other bits of the flags byte intact.
                        if (data[1] != ((temp >> 5) & 0x01)) {
                            mapData[buffer_offset] = (byte) (temp ^ 0x20);
                        }
                        break;
                    }
                    case 103: {
                        buffer_offset += 2;
                        int temp = mapData[buffer_offset] & 0xFF;
                        if (data[1] != ((temp >> 4) & 0x01)) {
                            mapData[buffer_offset] = (byte) (temp ^ 0x10);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes sprite fields; 13 takes two bytes and 100 to 102 update bits of byte 2.
     */
    private static void setSpriteField(int index, int property, int[] value) {
        switch (property) {
            case 9:
                // Resets the animation counter.
                spriteData[10 + spriteOffsets[index]] = 0;
            // Field 9 falls through to this default write, so setting an animation also restarts
            // it from position 0.
            default: {
                spriteData[property + spriteOffsets[index]] = (byte) value[0];
                break;
            }
            case 13: {
                spriteData[spriteOffsets[index] + 13] = (byte) value[0];
                spriteData[spriteOffsets[index] + 14] = (byte) value[1];
                break;
            }
            case 100: // Flip the state if it doesn't match the supplied value.
            {
                int current_flags = (spriteData[spriteOffsets[index] + 2] & 0xFF);
                if (value[0] != ((current_flags >> 7) & 0x01)) {
                    spriteData[2 + spriteOffsets[index]] = (byte) (current_flags ^ 0x80);
                }
                break;
            }
            case 101: {
                int current_flags = spriteData[2 + spriteOffsets[index]] & 0xFF;
                if (value[0] != ((current_flags >> 6) & 0x01)) {
                    spriteData[2 + spriteOffsets[index]] = (byte) (current_flags ^ 0x40);
                }
                break;
            }
            case 102: {
                int current_flags = spriteData[2 + spriteOffsets[index]] & 0xFF;
                // Layer bits 3 to 5 are replaced and the rest kept; value must be 0 to 7 or it
                // spills into bits 6 and 7.
                spriteData[2 + spriteOffsets[index]] = (byte) ((current_flags & 0xC7) | (value[0] << 3));
                break;
            }
        }
    }

    /**
     * Writes player fields: 100 toggles bit 7 only when it differs, 101 replaces bits 4 to 6,
     * others write a byte.
     */
    private static void setPlayerField(int index, int value) {
        switch (index) {
            case 100: {
                if (getPlayerField(100) != value) {
                    playerData[2] ^= 0x80;
                }
                break;
            }
            case 101: {
                playerData[2] = (byte) (playerData[2] & 0x8F | (value << 4));
                break;
            }
            default: {
                playerData[index] = (byte) value;
                break;
            }
        }
    }

    /**
     * Paints the canvas screens: 1 and 2 draw their image once (flags 0 and 1 stop redraws), 9
     * paints the game and 11 a boxed string.
     */
    public void paintScreen(Graphics g) {
        g.setFont(font);
        switch (screenId) {
            case 1: {
                if (flags[0] == false) {
                    flags[0] = true;
                    g.setColor(0x00FFFFFF);
                    g.setClip(0, 0, 128, 140);
                    g.fillRect(0, 0, 128, 140);
                    try {
                        g.drawImage(Image.createImage("/65000.png"), 64, 70, Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 2: {
                if (flags[1] == false) {
                    flags[1] = true;
                    g.setColor(0x0025003A);
                    g.setClip(0, 0, 128, 140);
                    g.fillRect(0, 0, 128, 140);
                    try {
                        g.drawImage(Image.createImage("/65001.png"), 64, 70, Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 9: {
                paintGame(g);
                break;
            }
            case 11: {
                System.gc();
                // Main text.
                String text = getString(132);
                g.setColor(0);
                g.setClip(0, 0, 128, 140);
                g.fillRect(0, 0, 128, 140);
                // The slide translation is cleared so drawBox centres the box on the real screen.
                viewOffset[4] = 0;
                viewOffset[5] = 0;
                drawBox(g, text, 1, 1, 0, 0, new int[]{0x00FFFFFF}, true);
                break;
            }
        }
    }

    /**
     * Records a key from the canvas or a command; flags 5 false and 6 true mark it held and not
     * yet handled, so tick passes it to onKeyPressed.
     */
    public void onKeyAction(int key) {
        pendingAction = key;
        flags[5] = false;
        flags[6] = true;
        if (key == 125) {
            // Leave the game for the pause screen.
            if (screenId == 9 && gameCanvas != null && flags[12] == false) {
                Adventure.exitRequested = true;
                gameCanvas.active = false;
                // -1000 clears the key so tick ignores it.
                pendingAction = -1000;
                gotoScreen(10);
                soundManager.stopAllSounds();
            }
            return;
        }
        // While paused, key 48 resumes; every key here is also fed to appendCheatDigit unless
        // input is locked, and none reaches the game.
        if (confirmPending) {
            if (key == 48) {
                if (optionFlags[0] == true) {
                    soundManager.playSound(31);
                }
                confirmPending = false;
                gameCanvas.active = true;
            }
            if (flags[19] == false) {
                appendCheatDigit(key);
            }
            pendingAction = -1000;
        }
    }

    /**
     * A key already handled is dropped on release, and the held mark is cleared so tick stops
     * repeating it.
     */
    public void keyReleased(int key) {
        if (flags[5]) {
            pendingAction = -1000;
        }
        flags[6] = false;
    }

    /**
     * Advances the game one frame on screen 9: animations, key handling, the state machine, sprite
     * slots, timers, the action queue, the hero frame, images, camera, shake, text scrolling and
     * slides, in that order.
     */
    public void tick() {
        switch (screenId) {
            case 9: {
                // Frame handler.
                if ((countdowns[1] & 0xFF) == 0) {
                    updateAnimations();
                    countdowns[1] = 0;
                } else {
                    countdowns[1]--;
                }
                // flags[3] swallows input for one tick after a map change or arrival event; the
                // else branch also clears the walk-key mark.
                if (flags[3] == false && pendingAction != -1000) {
                    onKeyPressed(pendingAction);
                    flags[5] = true;
                } else {
                    flags[7] = false;
                    flags[3] = false;
                }
                // A key no longer held is dropped so one press acts once; walking keys stay
                // pending while held because onKeyPressed leaves them unconsumed.
                if (flags[6] == false) {
                    pendingAction = -1000;
                }
                switch (gameState) {
                    case 150: {
                        // Walk towards a scripted target cell.
                        if ((counters[0] & 0xFF) == 0 && (targetIndex & 0xFF) != 0xFF) {
                            if ((targetIndex & 0xFF) == getPlayerField(1)) {
                                targetIndex = -1;
                                if (flags[8] == false) {
                                    actionQueue.removeElementAt(0);
                                    actionQueue.removeElementAt(0);
                                    actionQueue.removeElementAt(0);
                                    actionQueue.removeElementAt(0);
                                } else {
                                    flags[8] = false;
                                }
                                processActions();
                            } else if ((targetIndex & 0xFF) < getPlayerField(1)) {
                                movePlayer(0);
                            } else {
                                movePlayer(1);
                            }
                        }
                        // pendingState carries a request from processActions or the bar: 156 opens
                        // the item bar, 165 the text list, 166 a text page and 167 a quest page.
                        switch (pendingState) {
                            case 156: {
                                pendingState = 200;
                                gameState = 154;
                                flags[9] = true;
                                flags[10] = true;
                                selectedTag = findSprite();
                                updateChoiceText();
                                // Full bar height is 4 steps (28 pixels) for the icon bars and 6
                                // (42 pixels) for the text list.
                                counters[1] = 4;
                                break;
                            }
                            case 165: {
                                pendingState = 200;
                                gameState = 163;
                                flags[9] = true;
                                flags[4] = true;
                                resetScroll();
                                counters[1] = 6;
                                break;
                            }
                            case 166: {
                                pendingState = 200;
                                gameState = 166;
                                flags[9] = true;
                                flags[10] = true;
                                resetScroll();
                                break;
                            }
                            case 167: {
                                pendingState = 200;
                                gameState = 167;
                                flags[9] = true;
                                flags[10] = true;
                                resetScroll();
                                break;
                            }
                        }
                        break;
                    }
                    // Each bar stage has an opening state that waits for counters[1] to reach full
                    // height, growing it by one if lower, an interactive state, and a closing
                    // state that waits for 0; the code here that enters them sets counters[1] to
                    // the target directly, so each passes on its first tick.
                    case 151: {
                        if ((counters[1] & 0xFF) == 4) {
                            gameState = 153;
                            resetScroll();
                        } else {
                            moveSelection(true);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 152: {
                        // Closing the dialog bar reopens as the item bar when pendingState is 156,
                        // otherwise returns to walking.
                        if ((counters[1] & 0xFF) == 0) {
                            flags[10] = true;
                            if (pendingState == 156) {
                                resetScroll();
                                gameState = 154;
                                pendingState = 200;
                                updateChoiceText();
                                counters[1] = 4;
                            } else {
                                gameState = 150;
                                selectedTag = -1;
                                statusText = null;
                            }
                        } else {
                            moveSelection(false);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 154: {
                        if ((counters[1] & 0xFF) == 4) {
                            gameState = 156;
                            resetScroll();
                        } else {
                            moveSelection(true);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 155: {
                        if ((counters[1] & 0xFF) == 0) {
                            // Closing the item bar goes back to the dialog bar (153), on to the
                            // action bar (159) or back to walking.
                            switch (pendingState) {
                                case 153: {
                                    gameState = 151;
                                    pendingState = 200;
                                    flags[10] = true;
                                    updateDialogText();
                                    resetScroll();
                                    counters[1] = 4;
                                    break;
                                }
                                case 159: {
                                    gameState = 157;
                                    pendingState = 200;
                                    updateSubText();
                                    resetScroll();
                                    counters[1] = 4;
                                    break;
                                }
                                default: {
                                    flags[10] = true;
                                    statusText = null;
                                    selectedTag = -1;
                                    gameState = 150;
                                    break;
                                }
                            }
                        } else {
                            moveSelection(false);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 157: {
                        if ((counters[1] & 0xFF) == 4) {
                            gameState = 159;
                            resetScroll();
                        } else {
                            moveSelection(true);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 158: {
                        if ((counters[1] & 0xFF) == 0) {
                            // Closing the action bar goes back to the item bar (156), on to
                            // second-item selection (162) or back to walking.
                            switch (pendingState) {
                                case 156: {
                                    gameState = 154;
                                    pendingState = 200;
                                    updateChoiceText();
                                    resetScroll();
                                    counters[1] = 4;
                                    break;
                                }
                                case 162: {
                                    gameState = 160;
                                    pendingState = 200;
                                    updateCursorText();
                                    resetScroll();
                                    counters[1] = 4;
                                    break;
                                }
                                default: {
                                    gameState = 150;
                                    selectedTag = -1;
                                    flags[10] = true;
                                    statusText = null;
                                    break;
                                }
                            }
                        } else {
                            moveSelection(false);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 160: {
                        if ((counters[1] & 0xFF) == 4) {
                            gameState = 162;
                            resetScroll();
                        } else {
                            moveSelection(true);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 161: {
                        if ((counters[1] & 0xFF) == 0) {
                            // Closing second-item selection goes back to the action bar (159) or
                            // back to walking.
                            switch (pendingState) {
                                case 159: {
                                    gameState = 157;
                                    pendingState = 200;
                                    updateSubText();
                                    resetScroll();
                                    counters[1] = 4;
                                    break;
                                }
                                default: {
                                    gameState = 150;
                                    selectedTag = -1;
                                    statusText = null;
                                    flags[10] = true;
                                    break;
                                }
                            }
                        } else {
                            moveSelection(false);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 163: {
                        // The text list needs 6 steps before it becomes interactive.
                        if ((counters[1] & 0xFF) == 6) {
                            gameState = 165;
                            pendingState = 200;
                            resetScroll();
                        } else {
                            moveSelection(true);
                        }
                        flags[9] = true;
                        break;
                    }
                    case 164: {
                        // After the text list closes, a reply that came from an item choice
                        // (flags[2]) reopens the item bar unless input is locked, the pose timers
                        // stop and the finished text action is removed so the queue continues.
                        if ((counters[1] & 0xFF) == 0) {
                            gameState = 150;
                            if (flags[2]) {
                                if (flags[19] == false) {
                                    pendingState = 156;
                                }
                                flags[2] = false;
                            }
                            wrappedLines = null;
                            counters[7] = 0;
                            counters[6] = 0;
                            if (flags[8] == false) {
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                            } else {
                                flags[8] = false;
                            }
                            processActions();
                            break;
                        }
                        moveSelection(false);
                        flags[9] = true;
                        break;
                    }
                }
                // Process each sprites state and handle animation.
                for (int loop = 0; loop < spriteIds.length; loop++) {
                    // Each used slot steps its sprite when its timer is 0; updateSpriteFrame
                    // reloads the timer with the speed and the decrement follows, so e.g. speed 4
                    // moves one cell every 4 ticks.
                    if ((spriteIds[loop] & 0xFFFF) != 0xFFFF) {
                        if (spriteTimers[loop] == 0) {
                            updateSpriteFrame(loop);
                        }
                        spriteTimers[loop]--;
                    }
                }
                // A step lasts two ticks; when it ends, arrival events fire for the new column.
                if ((counters[0] & 0xFF) != 0) {
                    if ((countdowns[0] & 0xFF) == 0) {
                        counters[0]--;
                        countdowns[0] = 0;
                        if ((counters[0] & 0xFF) == 0) {
                            triggerEvents(1);
                        }
                    } else {
                        countdowns[0]--;
                    }
                }
                // counters[6] falls every 2 ticks and counters[7] every 16, holding the hero's
                // pose while text is up; e.g. action 20 with 40 characters holds it 80 ticks.
                if ((counters[6] & 0xFF) != 0) {
                    if ((countdowns[8] & 0xFF) == 0) {
                        counters[6]--;
                        countdowns[8] = 1;
                    } else {
                        countdowns[8]--;
                    }
                }
                if ((counters[7] & 0xFF) != 0) {
                    if ((countdowns[9] & 0xFF) == 0) {
                        counters[7]--;
                        countdowns[9] = 15;
                    } else {
                        countdowns[9]--;
                    }
                }
                // When the bubble time runs out, images reload without the bubble sheet.
                if ((counters[2] & 0xFF) != 0) {
                    if ((countdowns[3] & 0xFF) == 0) {
                        counters[2]--;
                        countdowns[3] = 0;
                        if ((counters[2] & 0xFF) == 0) {
                            flags[10] = true;
                        }
                    } else {
                        countdowns[3]--;
                    }
                }
                if (actionQueue.size() != 0) {
                    // Count down the delay of every queued action.
                    for (int loop = 0; loop < actionQueue.size(); loop += 4) {
                        int buffer = ((Byte) actionQueue.elementAt(loop + 1)).byteValue() & 0xFF;
                        if (buffer > 0) {
                            actionQueue.setElementAt(new Byte((byte) --buffer), loop + 1);
                        }
                    }
                    // An unstarted head is run; a started head waits for its state to finish,
                    // except that any queued action of type 23 removes the head at once and sets
                    // flags[8] so the finishing state skips its own removal.
                    if (((Boolean) actionQueue.elementAt(0)).booleanValue() == false) {
                        processActions();
                    } else {
                        for (int loop = 0; loop < actionQueue.size(); loop += 4) {
                            if (getScriptInfo(((Short) actionQueue.elementAt(loop + 2)).shortValue(), 2, ((Byte) actionQueue.elementAt(loop + 3)).byteValue() & 0xFF)[0] == 23) {
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                                actionQueue.removeElementAt(0);
                                flags[8] = true;
                                break;
                            }
                        }
                    }
                }
                // Update the player sprite frame.
                updatePlayerFrame();
                // During a map change the rest of the tick is skipped; paintGame clears flags[12]
                // after drawing its box.
                if (flags[12]) {
                    return;
                }
                if (flags[10]) {
                    loadScreenImages();
                    flags[10] = false;
                }
                updateWorldPos();
                clampCamera(true);
                // Screen shake.
                if ((counters[3] & 0xFF) != 0) {
                    if ((countdowns[4] & 0xFF) == 0) {
                        // Each shake tick adds half a tile on each axis for even random numbers,
                        // then reclamps to the map.
                        viewOffset[0] += random.nextInt() % 2 == 0 ? tileInfo[2] / 2 : 0;
                        viewOffset[1] += random.nextInt() % 2 == 0 ? tileInfo[3] / 2 : 0;
                        clampCamera(false);
                        // A shake time of 255 keeps shaking without counting down.
                        if ((counters[3] & 0xFF) != 0xFF) {
                            counters[3]--;
                        }
                        countdowns[4] = 0;
                    } else {
                        countdowns[4]--;
                    }
                }
                // Outside a shake, a change of first column or row marks the terrain cache stale;
                // during a shake it is marked when the first column or row grew or the last shrank
                // against the cached region.
                if ((counters[3] & 0xFF) == 0) {
                    if (regionCache[0] != regions[0] || regionCache[2] != regions[2]) {
                        flags[16] = true;
                    }
                } else if (regionCache[0] < regions[0] || regionCache[2] < regions[2] || regionCache[1] > regions[1] || regionCache[3] > regions[3]) {
                    flags[16] = true;
                }
                // Text is laid out again when flags[9] asks, and text too big for its box scrolls
                // 10 pixels per tick in the one-line bar or 3 in the list, after the 8-tick pause
                // set by resetScroll, restarting one box width or height before the start once it
                // passes the end.
                if (gameState != 150) {
                    if (flags[9]) {
                        // Recalculate the size of the text box.
                        layoutText();
                        flags[9] = false;
                    }
                    if (flags[14] && textBox[5] < textBox[4]) {
                        textBox[4] = (short) (0 - textBox[flags[13] ? 2 : 3]);
                    }
                    if ((countdowns[5] & 0xFF) == 0) {
                        if (flags[14]) {
                            if (flags[13]) {
                                textBox[4] += 10;
                            } else {
                                textBox[4] += 3;
                            }
                        }
                        countdowns[5] = 0;
                    } else {
                        countdowns[5]--;
                    }
                }
                // Slide the screen in from a direction.
                if ((counters[4] & 0xFF) != 0) {
                    counters[4]--;
                    if ((slideDirection & 0x83) != 0) {
                        viewOffset[4] -= animationSpeed & 0xFF;
                    }
                    if ((slideDirection & 0x38) != 0) {
                        viewOffset[4] += animationSpeed & 0xFF;
                    }
                    if ((slideDirection & 0xE0) != 0) {
                        viewOffset[5] -= animationSpeed & 0xFF;
                    }
                    if ((slideDirection & 0x0E) != 0) {
                        viewOffset[5] += animationSpeed & 0xFF;
                    }
                    countdowns[7] = 45;
                }
                break;
            }
        }
    }

    /**
     * Clears the screen, applies the slide translation and draws the map, sprites, hero and bar,
     * or a text page for states 166 and 167, then the map-change and pause boxes on top.
     */
    public void paintGame(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 128, 140);
        g.fillRect(0, 0, 128, 140);
        if ((viewOffset[4] | viewOffset[5]) != 0) {
            g.translate(viewOffset[4], viewOffset[5]);
        }
        if (gameState != 166 && gameState != 167) {
            drawBackground(g);
            if (gameState != 150) {
                drawHud(g);
            }
            switch (gameState) {
                case 151:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                    drawDialog(g);
                    break;
                case 163:
                case 164:
                case 165:
                    drawList(g);
                    break;
            }
        } else {
            drawTextPage(g);
        }
        if (flags[12]) {
            drawBox(g, getString(132), 20, 20, 0, 0x00FFFFFF, new int[]{0x00FFFFFF}, false);
            // Cleared after one draw, so the map-change box shows for a single frame.
            flags[12] = false;
        }
        if (confirmPending) {
            drawBox(g, getString(131) + " " + getString(107), 20, 20, 0, 0x00FFFFFF, new int[]{0x00FFFFFF}, false);
        }
    }

    /**
     * Handles a key within the game state machine; keys other than walking and scrolling are
     * consumed at the end so they act once.
     */
    public void onKeyPressed(int key) {
        // consume 0 keeps the key pending, so a held key repeats every tick.
        int consume = 1;
        // Key 48 pauses: the canvas stops, the pause prompt shows, sounds stop and the digit
        // buffer is cleared.
        if (key == 48) {
            // Pause the game.
            gameCanvas.active = false;
            confirmPending = true;
            flags[5] = true;
            pendingAction = -1000;
            soundManager.stopAllSounds();
            pCheat = "XXXXXXXXXX";
            return;
        }
        // Each case pairs a negative device code with a digit code: 53 (KEY_NUM5) selects, 52 and
        // 54 move left and right, 50 and 56 move up and down.
        switch (gameState) {
            case 150: {
                // Walking keys work only between steps, with input unlocked, no slide and no
                // pending state.
                if ((counters[0] & 0xFF) == 0 && flags[19] == false && (viewOffset[4] | viewOffset[5]) == 0 && pendingState == 200) {
                    switch (key) {
                        case -5:
                        case 53:
                        case 120: {
                            // Select opens the dialog bar for the sprite beside the hero, or for
                            // no sprite when findSprite returns -1.
                            selectedTag = findSprite();
                            buildChoices();
                            dCur = 0;
                            updateDialogText();
                            flags[10] = true;
                            flags[9] = true;
                            resetScroll();
                            gameState = 151;
                            flags[4] = true;
                            counters[1] = 4;
                            break;
                        }
                        case -4:
                        case 54: {
                            consume = 0;
                            flags[7] = true;
                            // Right moves toward higher columns (direction 1), left toward lower
                            // ones (direction 0).
                            movePlayer(1);
                            break;
                        }
                        case -3:
                        case 52: {
                            consume = 0;
                            flags[7] = true;
                            movePlayer(0);
                            break;
                        }
                    }
                    break;
                }
                return;
            }
            case 153: {
                switch (key) {
                    case -5:
                    case 53: {
                        // dCur equal to the list length is the leave icon; the item-use dialog
                        // opens the item bar when items are carried and flags[18] allows it,
                        // otherwise runs a random reply; any other dialog runs its script chain.
                        if (dCur == dialogList.length) {
                            gameState = 152;
                            pendingState = 200;
                        } else if (dialogList[dCur] == dialogOffsets.length - 1) {
                            cCur = 0;
                            buildChoiceNames();
                            flags[10] = true;
                            flags[9] = true;
                            gameState = 152;
                            if (choiceList.length != 0 && flags[18] == false) {
                                pendingState = 156;
                            } else {
                                pendingState = 200;
                                pickRandomAction();
                            }
                        } else {
                            gameState = 152;
                            pendingState = 200;
                            pickDialog();
                        }
                        counters[1] = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        // Selection wraps over length + 1 icons, e.g. a two-dialog list cycles 0,
                        // 1, 2, 0.
                        if (dCur < dialogList.length) {
                            dCur++;
                        } else {
                            dCur = 0;
                        }
                        resetScroll();
                        flags[9] = true;
                        updateDialogText();
                        break;
                    }
                    case -3:
                    case 52: {
                        if (dCur > 0) {
                            dCur--;
                        } else {
                            dCur = (byte) dialogList.length;
                        }
                        resetScroll();
                        flags[9] = true;
                        updateDialogText();
                        break;
                    }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                    case 120: {
                        gameState = 152;
                        pendingState = 200;
                        counters[1] = 0;
                        break;
                    }
                }
                break;
            }
            case 156: {
                switch (key) {
                    case -5:
                    case 53: {
                        // cCur equal to the length goes back to the dialog bar, length + 1 leaves,
                        // any other picks an item and opens the action bar at icon 0.
                        if (cCur == choiceList.length) {
                            gameState = 155;
                            pendingState = 153;
                        } else if (cCur == choiceList.length + 1) {
                            gameState = 155;
                            pendingState = 200;
                        } else {
                            aCur = 0;
                            gameState = 155;
                            pendingState = 159;
                        }
                        counters[1] = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (cCur < choiceList.length + 1) {
                            cCur++;
                        } else {
                            cCur = 0;
                        }
                        resetScroll();
                        updateChoiceText();
                        flags[9] = true;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (cCur > 0) {
                            cCur--;
                        } else {
                            cCur = (byte) (choiceList.length + 1);
                        }
                        resetScroll();
                        updateChoiceText();
                        flags[9] = true;
                        break;
                    }
                    case -2:
                    case 56:
                    case 120: {
                        pendingState = 200;
                        gameState = 155;
                        counters[1] = 0;
                        flags[9] = true;
                        break;
                    }
                    case -1:
                    case 50: {
                        pendingState = 153;
                        gameState = 155;
                        counters[1] = 0;
                        flags[9] = true;
                        break;
                    }
                }
                break;
            }
            case 159: {
                switch (key) {
                    case -5:
                    case 53: {
                        // Action icon 0 uses the item on the selected sprite, 1 starts picking a
                        // second item, 2 runs dialog 0 with the item as the selected sprite, 3
                        // goes back to items and 4 leaves.
                        switch (aCur) {
                            case 0: {
                                pendingState = 200;
                                gameState = 158;
                                pickDialog();
                                break;
                            }
                            case 1: {
                                // The second-item cursor starts at the first index other than
                                // cCur.
                                lCur = cCur == 0 ? (byte) 1 : (byte) 0;
                                pendingState = 162;
                                gameState = 158;
                                break;
                            }
                            case 2: {
                                pendingState = 200;
                                gameState = 158;
                                // Run the first dialog of the chosen sprite, then restore the selection.
                                short savedTag = selectedTag;
                                byte savedCur = dCur;
                                byte[] savedTable = dialogList;
                                selectedTag = choiceList[cCur];
                                dCur = 0;
                                dialogList = new byte[]{0};
                                pickDialog();
                                selectedTag = savedTag;
                                dCur = savedCur;
                                dialogList = savedTable;
                                // flags[2] makes the reply return to the item bar when its text
                                // closes.
                                flags[2] = true;
                                break;
                            }
                            case 3: {
                                pendingState = 156;
                                gameState = 158;
                                break;
                            }
                            case 4: {
                                pendingState = 200;
                                gameState = 158;
                                break;
                            }
                        }
                        counters[1] = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (aCur < 4) {
                            aCur++;
                            // Icon 1 is skipped in both directions when fewer than two items are
                            // carried.
                            if (aCur == 1 && choiceList.length < 2) {
                                aCur++;
                            }
                        } else {
                            aCur = 0;
                        }
                        updateSubText();
                        resetScroll();
                        flags[9] = true;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (aCur > 0) {
                            aCur--;
                            if (aCur == 1 && choiceList.length < 2) {
                                aCur--;
                            }
                        } else {
                            aCur = 4;
                        }
                        updateSubText();
                        resetScroll();
                        flags[9] = true;
                        break;
                    }
                    case -2:
                    case 56:
                    case 120: {
                        gameState = 158;
                        flags[9] = true;
                        counters[1] = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        pendingState = 156;
                        gameState = 158;
                        flags[9] = true;
                        counters[1] = 0;
                        break;
                    }
                }
                break;
            }
            case 162: {
                switch (key) {
                    case -5:
                    case 53: {
                        // length goes back to the action bar, length + 1 leaves, any other looks
                        // up the item-use record of the second item with the first as its item.
                        if (lCur == choiceList.length) {
                            pendingState = 159;
                            gameState = 161;
                        } else if (lCur == choiceList.length + 1) {
                            pendingState = 200;
                            gameState = 161;
                        } else {
                            pendingState = 200;
                            gameState = 161;
                            short savedTag = selectedTag;
                            selectedTag = choiceList[lCur];
                            pickDialog();
                            selectedTag = savedTag;
                        }
                        counters[1] = 0;
                        break;
                    }
                    case -4:
                    case 54: {
                        // The cursor skips cCur in both directions; e.g. with cCur 0 and lCur 1,
                        // moving left passes 0 and wraps to length + 1.
                        lCur++;
                        if (lCur == choiceList.length + 2) {
                            lCur = 0;
                        }
                        if (lCur == cCur) {
                            lCur++;
                        }
                        updateCursorText();
                        flags[9] = true;
                        resetScroll();
                        break;
                    }
                    case -3:
                    case 52: {
                        lCur--;
                        if (lCur == cCur) {
                            lCur--;
                        }
                        if (lCur < 0) {
                            lCur = (byte) (choiceList.length + 1);
                        }
                        updateCursorText();
                        flags[9] = true;
                        resetScroll();
                        break;
                    }
                    case -2:
                    case 56:
                    case 120: {
                        gameState = 161;
                        counters[1] = 0;
                        flags[9] = true;
                        break;
                    }
                    case -1:
                    case 50: {
                        pendingState = 159;
                        gameState = 161;
                        counters[1] = 0;
                        flags[9] = true;
                        break;
                    }
                }
                break;
            }
            case 165: {
                switch (key) {
                    case -5:
                    case 53: {
                        // Select closes the text list; state 164 then removes the text action and
                        // resumes the queue.
                        gameState = 164;
                        counters[1] = 0;
                        break;
                    }
                }
                break;
            }
            case 166: {
                switch (key) {
                    case -5:
                    case 53: {
                        // Closing the page removes the head action unless a type 23 action already
                        // did, then resumes the queue.
                        flags[10] = true;
                        wrappedLines = null;
                        gameState = 150;
                        if (flags[8] == false) {
                            actionQueue.removeElementAt(0);
                            actionQueue.removeElementAt(0);
                            actionQueue.removeElementAt(0);
                            actionQueue.removeElementAt(0);
                        } else {
                            flags[8] = false;
                        }
                        processActions();
                        break;
                    }
                    case -2:
                    case 56: {
                        // Up and down scroll 15 pixels, clamped to the content, and stay pending
                        // so holding repeats.
                        textBox[4] += 15;
                        clampScroll();
                        consume = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        textBox[4] -= 15;
                        clampScroll();
                        consume = 0;
                        break;
                    }
                }
                break;
            }
            case 167: {
                switch (key) {
                    case -5:
                    case 53: {
                        // The first select with nothing chosen picks entry 0 and scrolls it to the
                        // middle of the box.
                        if (menuCur < 0) {
                            menuCur = 0;
                            textBox[4] = (short) (menuOffsets[menuCur] - textBox[3] / 2);
                            clampScroll();
                            break;
                        }
                        short script = menuTargets[menuCur * 2];
                        short quest = menuTargets[menuCur * 2 + 1];
                        // A quest other than 255 replaces the page with that quest's title and
                        // responses; a script other than -1 is queued ahead of everything and run
                        // at once.
                        if (quest != 255) {
                            wrappedLines = wrapText(getString(getQuestField(quest, 0, 0, 0)), font, 118);
                            loadMenu(quest);
                            pendingState = 167;
                        } else {
                            wrappedLines = null;
                        }
                        if (script != -1) {
                            flags[10] = true;
                            pushAction(script, true);
                            processActions();
                        }
                        // The page stays open only when a follow-up quest was loaded and
                        // pendingState is still 167 after the script ran; otherwise the menu is
                        // cleared and the game returns to walking.
                        if (wrappedLines != null && pendingState == 167) {
                            flags[9] = true;
                            pendingState = 200;
                            menuCur = -1;
                            resetScroll();
                            break;
                        }
                        wrappedLines = null;
                        menuTargets = null;
                        menuLines = null;
                        menuOffsets = null;
                        flags[10] = true;
                        gameState = 150;
                        processActions();
                        break;
                    }
                    case -2:
                    case 56: {
                        consume = 0;
                        textBox[4] += 15;
                        clampScroll();
                        // Select the next entry once enough of it is visible.
                        if (menuCur < menuLines.length - 1) {
                            int h = menuLines[menuCur + 1].length * lineHeight;
                            int visible = textBox[3] + textBox[4] - menuOffsets[menuCur + 1];
                            // E.g. with a 130-pixel box, the next entry is chosen once it is fully
                            // shown or at least 65 pixels of it are.
                            if (visible >= h || visible >= textBox[3] >> 1) {
                                menuCur++;
                                consume = 1;
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        // Moving up selects the previous entry and scrolls to its top; at the
                        // first entry it only scrolls.
                        if (menuCur > 0) {
                            menuCur--;
                            textBox[4] = menuOffsets[menuCur];
                        } else {
                            textBox[4] -= 15;
                            consume = 0;
                        }
                        clampScroll();
                        break;
                    }
                }
                break;
            }
        }
        if (consume != 0) {
            pendingAction = -1000;
        }
    }

    /**
     * Refreshes the terrain cache background when stale, draws the layered sprites and, while
     * input is locked, overlay image 106.
     */
    private static void drawBackground(Graphics g) {
        if (flags[16] && flags[12] == false) {
            backGraphics.setClip(0 - viewOffset[0], 0 - viewOffset[1], tileInfo[4], tileInfo[5]);
            // The fill uses the current map's 24-bit colour from map field 8.
            backGraphics.setColor(getField(getPlayerField(0), 8, 0));
            backGraphics.fillRect(0 - viewOffset[0], 0 - viewOffset[1], tileInfo[4], tileInfo[5]);
        }
        // Render the sprites on each layer.
        drawSprites(g);
        // Render any overlays.
        if (flags[19] && flags[12] == false && images[106] != null) {
            g.setClip(4 - viewOffset[4], 3 - viewOffset[5], images[106].getWidth(), images[106].getHeight());
            g.drawImage(images[106], 4 - viewOffset[4], 3 - viewOffset[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws layers 0 to 7 bottom to top; the terrain cache goes between layer 0 and layer 1, and
     * the hero after the layer matching player field 101.
     */
    private static void drawSprites(Graphics g) {
        // Process layers bottom to top.
        for (int loop = 0; loop < 8; loop++) {
            if (loop == 1) {
                // Check conditions to see if we update the cache.
                if (imageWmap != null && flags[16] && flags[12] == false) {
                    drawTerrain(backGraphics);
                    flags[16] = false;
                    // The region is recorded with each redraw so tick can tell when the view
                    // reaches new cells.
                    regionCache[0] = regions[0];
                    regionCache[2] = regions[2];
                    regionCache[1] = regions[1];
                    regionCache[3] = regions[3];
                }
                // Draw the cached terrain layer.
                g.setClip(0, 0, 128, 140);
                g.clipRect(0 - viewOffset[0] + viewOffset[2], 0 - viewOffset[1] + viewOffset[3], tileInfo[4], tileInfo[5]);
                if (backBuffer != null) {
                    // The cache starts at the first visible cell, so it is drawn shifted by the
                    // part-cell scroll; e.g. 16-pixel tiles and a scroll of 37 put column 2 at -5.
                    g.drawImage(backBuffer, 0 - viewOffset[0] % tileInfo[2] + viewOffset[2], 0 - viewOffset[1] % tileInfo[3] + viewOffset[3], Graphics.TOP | Graphics.LEFT);
                }
            }
            // Draw this layer.
            drawSpriteLayer(g, loop);
            // If the hero is on this layer, draw the hero.
            if (getPlayerField(101) == (loop == 0 ? -1 : loop)) {
                // w is the hero frame height, image height over sheet rows; the hero's bottom sits
                // half a tile below pY.
                int w = images[getMonsterField(getPlayerField(3), 2, 1 + getPlayerField(4))].getHeight() / getMonsterField(getPlayerField(3), 1, 0);
                g.setClip(0, 0, 128, 140);
                drawTile(g, getPlayerField(3), cFrame & 0xFF, pX - viewOffset[0] + viewOffset[2], pY + (tileInfo[3] >> 1) - viewOffset[1] + viewOffset[3] - w);
                // Draw the bubble above the hero.
                if ((counters[2] & 0xFF) != 0) {
                    // The bubble sits 7 pixels above the hero plus its own frame height, never
                    // above the screen top.
                    int h = pY - viewOffset[1] + viewOffset[3] - w + (tileInfo[3] >> 1) - 7 - images[getMonsterField(2, 2, 1)].getHeight() / getMonsterField(2, 1, 0);
                    g.setClip(0, 0, 128, 140);
                    drawTile(g, 2, bubbleFrame & 0xFF, pX - viewOffset[0] + viewOffset[2], h > 0 ? h : 0);
                }
            }
        }
    }

    /**
     * Paints the visible cell block into the cache, each cell's tile cut from bkImage by clipping;
     * e.g. with 8 tile columns, tile 11 comes from column 3, row 1.
     */
    private static void drawTerrain(Graphics g) {
        if (images[bkImage] == null) {
            return;
        }
        int loop = regions[0] + regions[2] * tileInfo[0];
        for (int loop2 = regions[2]; loop2 <= regions[3]; loop2++) {
            for (int loop3 = regions[0]; loop3 <= regions[1]; loop3++) {
                if ((imageWmap[loop] & 0xFF) != 0xFF) {
                    g.setClip((loop3 - regions[0]) * tileInfo[2], (loop2 - regions[2]) * tileInfo[3], tileInfo[2], tileInfo[3]);
                    g.drawImage(images[bkImage], (loop3 - regions[0]) * tileInfo[2] - (imageWmap[loop] & 0xFF) % (bkColumns & 0xFF) * tileInfo[2], (loop2 - regions[2]) * tileInfo[3] - (imageWmap[loop] & 0xFF) / (bkColumns & 0xFF) * tileInfo[3], Graphics.TOP | Graphics.LEFT);
                }
                loop++;
            }
            // Moves the index to the next row's first visible cell; e.g. a 20-wide map showing
            // columns 2 to 9 adds 10 and then 2.
            loop += (regions[1] < tileInfo[0]) ? tileInfo[0] - regions[1] - 1 : 0;
            loop += regions[0] > 0 ? regions[0] : 0;
        }
    }

    /**
     * Draws the visible sprites of one layer at their cell positions, offset by any movement slot
     * still moving them.
     */
    private static void drawSpriteLayer(Graphics g, int layer) {
        for (int loop0 = 0; loop0 < visibleSprites.length; loop0++) {
            short buffer = visibleSprites[loop0];
            if (getSpriteField(buffer, 102) != layer) {
                continue;
            }
            int dx = getSpriteField(buffer, 7) * tileInfo[2] - viewOffset[0] + viewOffset[2];
            int dy = getSpriteField(buffer, 8) * tileInfo[3] - viewOffset[1] + viewOffset[3];
            // Offset sprites that are moving between cells.
            for (int loop1 = 0; loop1 < spriteIds.length; loop1++) {
                if (buffer == spriteIds[loop1]) {
                    // A moving sprite is drawn back toward its previous cell by timer over speed
                    // of a tile; e.g. 16-pixel tiles, speed 4 and timer 3 put a leftward mover 12
                    // pixels right of its new cell.
                    if ((spriteFlags[loop1] & 0x38) != 0) {
                        dx -= (spriteTimers[loop1] & 0xFF) * tileInfo[2] / (spriteSpeeds[loop1] & 0xFF);
                    }
                    if ((spriteFlags[loop1] & 0x83) != 0) {
                        dx += (spriteTimers[loop1] & 0xFF) * tileInfo[2] / (spriteSpeeds[loop1] & 0xFF);
                    }
                    if ((spriteFlags[loop1] & 0xE0) != 0) {
                        dy += (spriteTimers[loop1] & 0xFF) * tileInfo[3] / (spriteSpeeds[loop1] & 0xFF);
                    }
                    if ((spriteFlags[loop1] & 0x0E) != 0) {
                        dy -= (spriteTimers[loop1] & 0xFF) * tileInfo[3] / (spriteSpeeds[loop1] & 0xFF);
                    }
                }
            }
            // Sprite 0, which action 24 places at the hero's cell, is aligned like the hero, its
            // bottom half a tile below its cell.
            if (buffer == 0) {
                dy = dy - images[getMonsterField(getPlayerField(3), 2, 1 + getPlayerField(4))].getHeight() / getMonsterField(getPlayerField(3), 1, 0) + (tileInfo[3] >> 1);
            }
            g.setClip(0, 0, 128, 140);
            g.clipRect(0 - viewOffset[0] + viewOffset[2], 0 - viewOffset[1] + viewOffset[3], tileInfo[4], tileInfo[5]);
            drawTile(g, getSpriteField(buffer, 0), getSpriteField(buffer, 1), dx, dy);
        }
    }

    /**
     * Draws the icon bar for the current stage: its icons, the extra back and leave icons, the
     * selection marker and the scrolling label.
     */
    private static void drawDialog(Graphics g) {
        int amount = 0;
        int index = 0;
        int icon = 0;
        int extra = 0;
        switch (gameState) {
            case 151:
            case 152:
            case 153: {
                amount = dialogList.length;
                index = dCur;
                extra = 1;
                break;
            }
            case 154:
            case 155:
            case 156: {
                amount = choiceList.length;
                index = cCur;
                break;
            }
            case 157:
            case 158:
            case 159: {
                // With two or more items the action bar shows 3 icons plus back and leave;
                // otherwise the combine icon is left out and indices above it shift down.
                if (choiceList.length > 1) {
                    amount = 3;
                    index = aCur;
                    break;
                }
                amount = 2;
                index = aCur > 1 ? aCur - 1 : aCur;
                break;
            }
            case 160:
            case 161:
            case 162: {
                amount = choiceList.length - 1;
                index = lCur > cCur ? lCur - 1 : lCur;
                break;
            }
        }
        // Scroll so that the selected icon stays in view.
        int scroll = index * 14 - 57;
        int y = 128 + scroll - ((amount + (extra != 0 ? 1 : 2)) * 14);
        if (y > 0) {
            scroll -= y;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        int entry = 0;
        int loop;
        for (loop = 0; loop < amount; loop++) {
            switch (gameState) {
                case 151:
                case 152:
                case 153: {
                    icon = getDialogField(dialogList[entry], 0);
                    break;
                }
                case 154:
                case 155:
                case 156: {
                    icon = getSpriteField(choiceList[entry], 12);
                    break;
                }
                case 157:
                case 158:
                case 159: {
                    // Action icons use fixed frames, with icon 2 taking dialog 0's icon.
                    if (entry == 1 && choiceList.length < 2) {
                        entry++;
                    }
                    switch (entry) {
                        case 0: {
                            icon = 2;
                            break;
                        }
                        case 1: {
                            icon = 3;
                            break;
                        }
                        case 2: {
                            icon = getDialogField(0, 0);
                            break;
                        }
                        case 3: {
                            icon = 0;
                            break;
                        }
                        case 4: {
                            icon = 1;
                            break;
                        }
                    }
                    break;
                }
                case 160:
                case 161:
                case 162: {
                    // The second-item list skips the first item's slot.
                    if (entry == cCur) {
                        entry++;
                    }
                    icon = getSpriteField(choiceList[entry], 12);
                    break;
                }
            }
            g.setClip(0, 0, 128, 140);
            // The bar's top follows counters[1], so icons move with the bar height.
            drawTile(g, 1, icon, loop * 14 - scroll, 140 - (counters[1] & 0xFF) * 7 + 28 - 14);
            entry++;
        }
        // Dialog bars end with leave only; the other bars add back (frame 0) before leave (frame
        // 1).
        if (extra == 0) {
            g.setClip(0, 0, 128, 140);
            drawTile(g, 1, 0, loop * 14 - scroll, 140 - (counters[1] & 0xFF) * 7 + 28 - 14);
            entry++;
            loop++;
        }
        g.setClip(0, 0, 128, 140);
        drawTile(g, 1, 1, loop * 14 - scroll, 140 - (counters[1] & 0xFF) * 7 + 28 - 14);
        // Selection marker.
        g.setClip(0, 0, 128, 140);
        drawTile(g, 1, 41, index * 14 - scroll, 140 - (counters[1] & 0xFF) * 7 + 28 - 14);
        // Display the string.
        g.setClip(0, 0, 128, 140);
        g.clipRect(textBox[0], textBox[1], textBox[2], textBox[3]);
        g.setColor(0x00FFFFFF);
        // The label is shifted left by textBox[4] within the one-line box.
        g.drawString(statusText, 1 - textBox[4] + 1, textBox[1] - 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawList(Graphics g) {
        g.setClip(textBox[0], textBox[1], textBox[2], textBox[3]);
        byte first = (byte) (textBox[4] / lineHeight);
        byte last = (byte) (textBox[4] / lineHeight + textBox[3] / lineHeight + 1);
        byte from = first >= 0 ? first : (byte) 0;
        byte to = last < wrappedLines.length ? last : (byte) (wrappedLines.length - 1);
        for (int loop = from; loop <= to; loop++) {
            g.setColor(0x00FFFFFF);
            g.drawString(wrappedLines[loop], 2, textBox[1] + 1 + loop * lineHeight - textBox[4], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a full text page: optional header image, wrapped lines, quest responses for state 167
     * and scroll arrows, skipping lines above the top and stopping below the bottom.
     */
    private static void drawTextPage(Graphics g) {
        int vPtr = 5 - textBox[4];
        // Content shorter than the box is centred vertically instead of scrolled.
        if (textBox[5] < textBox[3]) {
            vPtr = (140 - textBox[5]) / 2;
        }
        g.setColor(0);
        g.setClip(0, 0, 128, 140);
        g.fillRect(0, 0, 128, 140);
        g.setClip(0, textBox[1], 128, textBox[3]);
        if (hImage != -1 && images[hImage] != null) {
            int h = images[hImage].getHeight();
            // Only render the image if it is visible.
            if (vPtr + h > 0) {
                g.drawImage(images[hImage], 64, vPtr, Graphics.TOP | Graphics.HCENTER);
            }
            vPtr += h + 5;
        }
        for (int loop = 0; loop < wrappedLines.length && vPtr <= textBox[3] + lineHeight; loop++) {
            if (vPtr + lineHeight <= 0) {
                vPtr += lineHeight;
                continue;
            }
            g.setColor(0x00FFFFFF);
            g.drawString(wrappedLines[loop], 64, vPtr, Graphics.TOP | Graphics.HCENTER);
            vPtr += lineHeight;
        }
        if (gameState == 167) {
            vPtr += 5;
            outer:
            for (int loop = 0; loop < menuLines.length; loop++) {
                String[] temp = menuLines[loop];
                for (int loop2 = 0; loop2 < temp.length; loop2++) {
                    if (vPtr > textBox[3] + lineHeight) {
                        break outer;
                    }
                    if (vPtr + lineHeight > 0) {
                        // The selected response is drawn in the brighter colour.
                        g.setColor(loop == menuCur ? 0x00DDDD00 : 0x00DD0000);
                        g.drawString(temp[loop2], 64, vPtr, Graphics.TOP | Graphics.HCENTER);
                    }
                    vPtr += lineHeight;
                }
                vPtr += 5;
            }
        }
        // Draw the arrows.
        if (textBox[5] > textBox[3] && images[58] != null) {
            if (textBox[4] > 0) {
                g.setClip(127 - images[58].getWidth() / 4, 1, images[58].getWidth() / 4, images[58].getHeight());
                g.drawImage(images[58], 127 - images[58].getWidth() / 4, 1, Graphics.TOP | Graphics.LEFT);
            }
            if (textBox[4] < textBox[5] - textBox[3]) {
                g.setClip(127 - images[58].getWidth() / 4, 139 - images[58].getHeight(), images[58].getWidth() / 4, images[58].getHeight());
                g.drawImage(images[58], 127 - images[58].getWidth() / 4 * 2, 139 - images[58].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a bordered box with one or two lines of centred text; only the first newline splits,
     * and the line with more characters sets the width.
     */
    private static void drawBox(Graphics g, String string, int width, int height, int bColour, int fColour, int[] set, boolean adjust) {
        int w;
        int h = 0;
        int i;
        String[] text;
        if (string.indexOf('\n') == -1) {
            text = new String[]{string};
            w = textWidth(text[0], font);
            i = font.getBaselinePosition();
        } else {
            text = new String[]{string.substring(0, string.indexOf('\n')), string.substring(string.indexOf('\n') + 1)};
            w = textWidth(text[0].length() > text[1].length() ? text[0] : text[1], font);
            i = font.getBaselinePosition() * 2 + (lineHeight - font.getBaselinePosition());
        }
        // With adjust, width and height become margins from the screen edges, e.g. 1 puts the
        // border 1 pixel inside, and the box is one pixel smaller; otherwise they pad around the
        // text.
        if (adjust) {
            width = ((128 - w) >> 1) - width;
            height = ((140 - i) >> 1) - height;
            h = 1;
        }
        g.setClip(0 - viewOffset[4], 0 - viewOffset[5], 128, 140);
        g.setColor(fColour);
        // Draw the border for the string.
        g.drawRect(((128 - w) >> 1) - width - viewOffset[4], ((140 - i) >> 1) - height - viewOffset[5], (width << 1) + w - h, (height << 1) + i - h);
        g.setColor(bColour);
        // Fill the background for the string.
        g.fillRect(((128 - w) >> 1) - width - viewOffset[4] + 1, ((140 - i) >> 1) - height - viewOffset[5] + 1, (width << 1) + w - 1 - h, (height << 1) + i - 1 - h);
        for (int loop = 0; loop < text.length; loop++) {
            g.setColor(set[0]);
            g.drawString(text[loop], ((128 - textWidth(text[loop], font)) >> 1) - viewOffset[4], ((140 - i) >> 1) + loop * lineHeight - viewOffset[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws a frame of the supplied sprite sheet at the supplied location.
    private static void drawTile(Graphics g, int sheet, int index, int x, int y) {
        int w = getMonsterField(sheet, 0, 0);
        int h = getMonsterField(sheet, 1, 0);
        // Frames run across the sheet's images, w * h per image; e.g. a 4 by 2 sheet draws frame
        // 11 from image token 2 at column 3, row 0.
        int imageIndex = getMonsterField(sheet, 2, 1 + index / (w * h));
        if (images[imageIndex] == null) {
            return;
        }
        int tWidth = images[imageIndex].getWidth() / w;
        int tHeight = images[imageIndex].getHeight() / h;
        int pos = index % (w * h);
        // Drawn only when on screen; the image is offset so the clip shows just that frame.
        if (clipToRect(g, x, y, tWidth, tHeight)) {
            g.drawImage(images[imageIndex], x - tWidth * (pos % w), y - tHeight * (pos / w), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the bar backdrop below y = 140 - counters[1] * 7 from the three-part strip in
     * images[94]: part 0 tiled across, parts 1 and 2 as the left and right corners above it.
     */
    private static void drawHud(Graphics g) {
        if (images[94] == null) {
            return;
        }
        int y = 140 - (counters[1] & 0xFF) * 7;
        int w = images[94].getWidth() / 3;
        int h = images[94].getHeight();
        int tx = 128 / w == 128 ? 128 / w : 128 / w + 1;
        g.setClip(0, 0, 128, 140);
        g.setColor(0x00DD8811);
        g.fillRect(0, y, 128, 50);
        // Draw the tiled region of the backdrop.
        for (int loop = 0; loop < tx; loop++) {
            g.setClip(0, 0, 128, 140);
            g.clipRect(loop * w, y - 8, w, h);
            g.drawImage(images[94], loop * w, y - 8, Graphics.TOP | Graphics.LEFT);
        }
        // Draw the backdrop borders.
        if (gameState != 165 && gameState != 163 && gameState != 164) {
            g.setClip(0, 0, 128, 140);
            g.setColor(0x00804008);
            g.drawRect(0, y + 28 - 14 - 1 - 2, 127, 0);
            g.setColor(0x00A2600A);
            g.drawRect(0, y + 28 - 14 - 1 - 1, 127, 0);
        }
        // Top left.
        g.setClip(0, 0, 128, 140);
        g.clipRect(0, y - h - 8 + 1, w, h);
        g.drawImage(images[94], 0 - w, y - h - 8 + 1, Graphics.TOP | Graphics.LEFT);
        // Top right.
        g.setClip(0, 0, 128, 140);
        g.clipRect(128 - w, y - h - 8 + 1, w, h);
        g.drawImage(images[94], 128 - w * 3, y - h - 8 + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns false for rectangles wholly off the 128 by 140 screen, allowing for the translation;
     * otherwise narrows the clip to the rectangle.
     */
    private static boolean clipToRect(Graphics g, int x, int y, int width, int height) {
        if (x + width < 0) {
            return false;
        }
        if (x >= 128 - g.getTranslateX()) {
            return false;
        }
        if (y + height < 0) {
            return false;
        }
        if (y >= 140 - g.getTranslateY()) {
            return false;
        }
        g.clipRect(x, y, x + width < 128 ? width : 127, y + height < 140 ? height : 139);
        return true;
    }

    /**
     * Starts a game from scratch: clears all state, keeping flags[11] so images are not
     * bulk-loaded again, reloads and indexes the tables, optionally applies the save and fires the
     * start events.
     */
    private void resetState(boolean load, boolean init) {
        // Reset all flags.
        if (flags[11]) {
            flags = new boolean[21];
            flags[11] = true;
        } else {
            flags = new boolean[21];
        }
        viewOffset = new short[6];
        textBox = new short[10];
        tileInfo = new short[6];
        visibleSprites = null;
        counters = new byte[8];
        countdowns = new byte[10];
        pendingAction = -1000;
        statusText = null;
        wrappedLines = null;
        menuLines = null;
        saveRegion = 0;
        gameState = 150;
        pendingState = 200;
        selectedTag = -1;
        actionQueue = new Vector(0);
        dCur = 0;
        dialogList = null;
        cCur = 0;
        choiceList = null;
        aCur = 0;
        lCur = 0;
        hImage = -1;
        menuCur = -1;
        menuTargets = null;
        menuOffsets = null;
        targetIndex = -1;
        spriteIds = new short[20];
        spriteTimers = new byte[20];
        spriteFlags = new byte[20];
        spriteRepeats = new byte[20];
        spriteSpeeds = new byte[20];
        // -1 marks an unused animation slot.
        for (int loop = 0; loop < spriteIds.length; loop++) {
            spriteIds[loop] = -1;
        }
        // The first frame must paint the terrain cache.
        flags[16] = true;
        // Load the games data tables.
        loadTables();
        // Build internal offset tables.
        codeOffsets = buildIndex(0);
        itemOffsets = buildIndex(4);
        spriteOffsets = buildIndex(1);
        monsterOffsets = buildIndex(5);
        dialogOffsets = buildIndex(6);
        // dialogOffsets must exist before this, because door record sizes depend on the dialog
        // count; loadSaveData then needs every offset table.
        doorOffsets = buildIndex(3);
        scriptOffsets = buildIndex(7);
        questOffsets = buildIndex(8);
        eventOffsets = buildIndex(9);
        choiceOffsets = buildIndex(10);
        // Load existing save data.
        if (load) {
            loadSaveData();
        }
        // Trigger any events created for the first screen.
        if (init == true) {
            // Arrival events fire for the starting column and their scripts start before the first
            // frame.
            triggerEvents(1);
            processActions();
        }
        loadScreenImages();
        updateWorldPos();
        clampCamera(true);
        // Idle and pose timers start full.
        countdowns[7] = 45;
        countdowns[9] = 15;
    }

    /**
     * Builds dialogList for the selected sprite: every dialog its door records offer except
     * item-use ones, then the item-use entry unless flags[18] is set; with flags[18] and nothing
     * found it falls back to dialog 0, and at most 16 entries fit.
     */
    private static void buildChoices() {
        byte count = 0;
        byte[] dialogs = new byte[16];
        // With no sprite the bar offers dialog 0 and, unless flags[18], item use.
        if ((selectedTag & 0xFFFF) == 0xFFFF) {
            if (flags[18] == false) {
                dialogList = new byte[]{0, (byte) (dialogOffsets.length - 1)};
            } else {
                dialogList = new byte[]{0};
            }
            return;
        }
        for (int loop = 0; loop < doorOffsets.length; loop++) {
            int[] buffer = getDoorInfo(loop, 0);
            if (selectedTag == (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF))) {
                buffer = getDoorInfo(loop, 2);
                if (buffer[0] == dialogOffsets.length - 1) {
                    continue;
                }
                dialogs[count++] = (byte) buffer[0];
            }
        }
        // Append the last option in the list.
        if (flags[18] == false) {
            dialogs[count++] = (byte) (dialogOffsets.length - 1);
        } else if (count == 0) {
            dialogs[count++] = 0;
        }
        dialogList = new byte[count];
        // Truncate the array.
        System.arraycopy(dialogs, 0, dialogList, 0, count);
    }

    /**
     * Lists every carried sprite (field 101 set) in index order, at most 50.
     */
    private static void buildChoiceNames() {
        short count = 0;
        short[] carried = new short[50];
        for (int loop = 0; loop < spriteOffsets.length; loop++) {
            if (getSpriteField(loop, 101) == 1) {
                carried[count++] = (short) loop;
            }
        }
        choiceList = new short[count];
        System.arraycopy(carried, 0, choiceList, 0, count);
    }

    /**
     * Returns the first sprite on the hero's map, without bit 7 of byte 2, whose column span holds
     * the hero's column, e.g. column 4 with width 3 covers 4 to 6; -1 when none.
     */
    private static short findSprite() {
        short temp = 0;
        while (temp < spriteOffsets.length) {
            if (getPlayerField(0) != getSpriteField(temp, 4)) {
                temp++;
                continue;
            }
            if (getPlayerField(1) < getSpriteField(temp, 5)) {
                temp++;
                continue;
            }
            if (getPlayerField(1) > getSpriteField(temp, 5) - 1 + getSpriteField(temp, 6)) {
                temp++;
                continue;
            }
            if (getSpriteField(temp, 100) != 0) {
                temp++;
                continue;
            }
            break;
        }
        if (temp == spriteOffsets.length) {
            temp = -1;
        }
        return temp;
    }

    /**
     * Loads quest pos's responses into the menu arrays, keeping those with no script (0xFFFF) or
     * whose script conditions hold; e.g. three responses with the second failing leave four
     * targets and two line arrays.
     */
    private static void loadMenu(int pos) {
        int count = getQuestField(pos, 1, 0, 0);
        short[] targets = new short[count * 2];
        byte ptr = 0;
        String[][] lines = new String[count][8];
        for (int loop = 0; loop < count; loop++) {
            // Only add responses whose conditions hold.
            if (getQuestField(pos, 1, loop + 1, 1) == 0xFFFF || checkConditions(getQuestField(pos, 1, loop + 1, 1))) {
                // ptr advances by two per kept response, so ptr / 2 is the menu row.
                lines[ptr / 2] = wrapText(getString(getQuestField(pos, 1, loop + 1, 0)), font, 118);
                targets[ptr++] = (short) getQuestField(pos, 1, loop + 1, 1);
                targets[ptr++] = (short) getQuestField(pos, 1, loop + 1, 2);
            }
        }
        menuTargets = new short[ptr];
        // Truncate the array.
        System.arraycopy(targets, 0, menuTargets, 0, ptr);
        menuLines = new String[ptr / 2][8];
        System.arraycopy(lines, 0, menuLines, 0, ptr / 2);
        menuOffsets = new short[menuLines.length];
    }

    /**
     * Turns the hero's column and that column's row into pixels, then during a step adds the
     * remaining distance from the previous column; e.g. 16-pixel tiles after stepping from 5 to 4
     * give pX 80, 72, then 64.
     */
    private static void updateWorldPos() {
        int x = getPlayerField(1);
        int y = getField(getPlayerField(0), 9, x);
        // d points back toward the column just left: +1 after a move toward lower columns.
        int d = getPlayerField(100) == 0 ? 1 : -1;
        pX = (short) (x * tileInfo[2]);
        pY = (short) (y * tileInfo[3]);
        if ((counters[0] & 0xFF) != 0) {
            pX += d * ((counters[0] & 0xFF) * tileInfo[2] / 2);
            // Row changes are blended the same way, times the row difference.
            if (y < getField(getPlayerField(0), 9, x + d)) {
                pY += (counters[0] & 0xFF) * tileInfo[3] / 2 * (getField(getPlayerField(0), 9, x + d) - y);
            } else if (y > getField(getPlayerField(0), 9, x + d)) {
                pY -= (counters[0] & 0xFF) * tileInfo[3] / 2 * (y - getField(getPlayerField(0), 9, x + d));
            }
        }
    }

    /**
     * Picks the hero frame: 0 to 1 or 2 to 3 by facing, cycling while stepping; sheet 0 also uses
     * 5 to 8 where the neighbouring column's row differs and 9 for idle and poses.
     */
    private static void updatePlayerFrame() {
        int x = getPlayerField(1);
        int y = getField(getPlayerField(0), 9, x);
        int d = getPlayerField(100) == 0 ? 1 : -1;
        int s;
        int e;
        if (getPlayerField(100) == 0) {
            s = 0;
            e = 1;
        } else {
            s = 2;
            e = 3;
        }
        cFrame = (byte) s;
        if (getPlayerField(3) == 0 && flags[4]) {
            cFrame = 9;
        }
        // Animate while stepping between cells.
        if ((counters[0] & 0xFF) != 0 || flags[6] && flags[7]) {
            if (getPlayerField(3) == 0) {
                if (y < getField(getPlayerField(0), 9, x + d)) {
                    s = 5;
                    e = 6;
                } else if (y > getField(getPlayerField(0), 9, x + d)) {
                    s = 7;
                    e = 8;
                }
                cFrame = (byte) s;
            }
            // The step counter offsets the frame, wrapped into s to e; e.g. s 0, e 1 and
            // counters[0] 2 give 0, and 1 gives 1.
            cFrame += counters[0] & 0xFF;
            while (cFrame > e) {
                cFrame -= e - s + 1;
            }
            flags[4] = false;
            countdowns[7] = 45;
        } else if (getPlayerField(3) == 0) {
            if (Adventure.gameState == 150 && !flags[19]) {
                // Sheet 0 idles after 30 still ticks, the timer falling from 45 below 15: frame 9
                // shows and counters[5] toggles every other tick until the timer ends and flags[4]
                // keeps the pose.
                if ((countdowns[7] & 0xFF) < 15) {
                    // Show idle effect.
                    cFrame = 9;
                    if ((countdowns[6] & 0xFF) == 0) {
                        counters[5] = (counters[5] & 0xFF) == 0 ? (byte) 1 : (byte) 0;
                        countdowns[6] = 1;
                    } else {
                        countdowns[6]--;
                    }
                    if ((countdowns[7] & 0xFF) == 0) {
                        flags[4] = true;
                        countdowns[7] = 45;
                    } else {
                        countdowns[7]--;
                    }
                } else {
                    countdowns[7]--;
                    if (flags[4]) {
                        cFrame = 9;
                    }
                }
            } else {
                // Outside walking, or while input is locked, the idle timer stays full.
                countdowns[7] = 45;
            }
        }
        // Face the selected sprite.
        if (getPlayerField(3) == 0 && (selectedTag & 0xFFFF) != 0xFFFF) {
            byte spriteLayer = (byte) getSpriteField(selectedTag, 102);
            byte heroLayer = (byte) getPlayerField(101);
            if (spriteLayer > heroLayer) {
                cFrame = 7;
            } else if (spriteLayer < heroLayer) {
                cFrame = 5;
            }
        }
        if (getPlayerField(3) == 0 && (counters[7] & 0xFF) != 0 && (Adventure.gameState == 165 || Adventure.gameState == 163 || Adventure.gameState == 164)) {
            cFrame = 9;
        }
        if (getPlayerField(3) == 0 && (counters[6] & 0xFF) != 0 && (Adventure.gameState == 165 || Adventure.gameState == 163 || Adventure.gameState == 164)) {
            cFrame = 9;
        }
    }

    /**
     * Advances each visible sprite's animation by one frame: field 10 counts frames and field 1
     * takes the frame from the animation record.
     */
    private static void updateAnimations() {
        // Update the frame of each visible sprite.
        for (int loop = 0; loop < visibleSprites.length; loop++) {
            short index = visibleSprites[loop];
            int animation = getSpriteField(index, 9);
            // Sentinel value used to prevent animating sprites.
            if (animation == 0xFF) {
                continue;
            }
            // At the last frame a non-looping animation (record byte 0 is 0) stays, a looping one
            // restarts; e.g. with 3 frames, positions 1 to 3 read record bytes 2 to 4.
            if (getSpriteField(index, 10) == (eventData[eventOffsets[animation] + 1] & 0xFF)) {
                // Stop at the end unless the animation loops.
                if ((eventData[eventOffsets[animation]] & 0xFF) == 0) {
                    continue;
                }
                spriteData[spriteOffsets[index] + 10] = 0;
            }
            byte count = ++spriteData[spriteOffsets[index] + 10];
            spriteData[spriteOffsets[index] + 1] = (byte) (eventData[eventOffsets[animation] + 1 + count] & 0xFF);
        }
    }

    // Step processing.
    private void updateSpriteFrame(int slot) {
        // Frees the slot when no steps are left; otherwise moves the sprite one cell by its
        // direction bits, moving field 5 with x so findSprite follows it, and reloads the timer.
        if (spriteRepeats[slot] == 0) {
            spriteIds[slot] = -1;
        } else {
            int direction = 0;
            int dv = 0;
            if ((spriteFlags[slot] & 0x83) != 0) {
                direction = -1;
            }
            if ((spriteFlags[slot] & 0x38) != 0) {
                direction = 1;
            }
            if ((spriteFlags[slot] & 0xE0) != 0) {
                dv = -1;
            }
            if ((spriteFlags[slot] & 0x0E) != 0) {
                dv = 1;
            }
            setSpriteField(spriteIds[slot], 7, new int[]{getSpriteField(spriteIds[slot], 7) + direction});
            setSpriteField(spriteIds[slot], 8, new int[]{getSpriteField(spriteIds[slot], 8) + dv});
            setSpriteField(spriteIds[slot], 5, new int[]{getSpriteField(spriteIds[slot], 5) + direction});
            spriteTimers[slot] = spriteSpeeds[slot];
            spriteRepeats[slot]--;
        }
    }

    /**
     * Runs map conditions for the hero's column: arriving (1) marks them inside, marks one-shot
     * ones used and queues their arrival chains; leaving (0) clears the inside mark and queues
     * leaving chains for type 2.
     */
    private void triggerEvents(int arriving) {
        int max = getField(getPlayerField(0), 10, 0);
        if (max == 0) {
            return;
        }
        outer:
        for (int loop = 1; loop <= max; loop++) {
            // Skipped: other columns, used conditions and conditions already in the requested
            // inside state.
            if (getField(getPlayerField(0), 100, loop) != getPlayerField(1) || getField(getPlayerField(0), 102, loop) == 1 || getField(getPlayerField(0), 103, loop) == arriving) {
                continue;
            }
            int pos;
            if (arriving == 1) {
                setCodeField(getPlayerField(0), 103, new int[]{loop, 1});
                // Mark as used if not reusable.
                if (getField(getPlayerField(0), 101, loop) == 0) {
                    setCodeField(getPlayerField(0), 102, new int[]{loop, 1});
                }
                pos = getField(getPlayerField(0), 104, loop);
                // Input is swallowed for a tick after an arrival.
                flags[3] = true;
            } else {
                setCodeField(getPlayerField(0), 103, new int[]{loop, 0});
                if (getField(getPlayerField(0), 101, loop) != 2) {
                    continue;
                }
                pos = getField(getPlayerField(0), 105, loop);
            }
            // Queue the first script in the chain whose conditions hold.
            do {
                if (checkConditions(pos)) {
                    pushAction((short) pos, false);
                    continue outer;
                }
                int[] buffer = getScriptInfo(pos, 0, 0);
                // 0xFFFF ends the chain without queuing anything.
                pos = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
            } while (pos != 0xFFFF);
        }
    }

    /**
     * Centres the camera on the hero when move is set, clamps it to the map, then recomputes the
     * visible cell region.
     */
    private static void clampCamera(boolean move) {
        if (move) {
            viewOffset[0] = (short) (pX - 64);
            viewOffset[1] = (short) (pY - 70);
            // Clamp the view to the map bounds.
            if (viewOffset[0] < 0 || tileInfo[4] <= 128) {
                viewOffset[0] = 0;
            } else if (viewOffset[0] > tileInfo[4] - 128) {
                viewOffset[0] = (short) (tileInfo[4] - 128);
            }
            if (viewOffset[1] < 0 || tileInfo[5] <= 140) {
                viewOffset[1] = 0;
            } else if (viewOffset[1] > tileInfo[5] - 140) {
                viewOffset[1] = (short) (tileInfo[5] - 140);
            }
        }
        // Store the visible cell region.
        if ((counters[3] & 0xFF) != 0) {
            // During a shake the centring margin is subtracted; e.g. 16-pixel tiles and a view at
            // 37 show columns 2 to 10, since (128 + 15) / 16 adds 8.
            regions[0] = (byte) ((viewOffset[0] - viewOffset[2]) / tileInfo[2]);
            regions[1] = (byte) (regions[0] + (128 + (tileInfo[2] - 1)) / tileInfo[2]);
            regions[2] = (byte) ((viewOffset[1] - viewOffset[3]) / tileInfo[3]);
            regions[3] = (byte) (regions[2] + (140 + (tileInfo[3] - 1)) / tileInfo[3]);
        } else {
            regions[0] = (byte) (viewOffset[0] / tileInfo[2]);
            regions[1] = (byte) (regions[0] + (128 + (tileInfo[2] - 1)) / tileInfo[2]);
            regions[2] = (byte) (viewOffset[1] / tileInfo[3]);
            regions[3] = (byte) (regions[2] + (140 + (tileInfo[3] - 1)) / tileInfo[3]);
        }
        regions[0] = (byte) (regions[0] > 0 ? regions[0] : 0);
        regions[2] = (byte) (regions[2] > 0 ? regions[2] : 0);
        // Clamped to the map, e.g. a 9-column map caps the last column at 8.
        regions[1] = (byte) (regions[1] < tileInfo[0] ? regions[1] : tileInfo[0] - 1);
        regions[3] = (byte) (regions[3] < tileInfo[1] ? regions[3] : tileInfo[1] - 1);
    }

    /**
     * Wraps string into lines no wider than maximum pixels, breaking after spaces and punctuation,
     * at explicit newlines, or inside a word too long for a line; returns {" "} for empty or null
     * text or when one character is wider than maximum.
     */
    public static String[] wrapText(String string, Font font, int maximum) {
        int w = textWidth(string, font);
        if (maximum >= maxCharWidth(string, font) && w != 0) {
            char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
            String output = "";
            int count = 0;
            int breakAt = -1;
            int lineStart = 0;
            int lines = 0;
            int nWidth = 0;
            int rec = -1;
            int lastFit = 0;
            for (int loop = 0; loop < string.length(); loop++) {
                char d = string.charAt(loop);
                // Manual split.
                if (d == '\n' && loop != string.length() - 1 && count <= maximum) {
                    output = output + string.substring(lineStart, loop) + "\n";
                    lines++;
                    lineStart = loop + 1;
                    if (string.charAt(loop + 1) == ' ' && loop + 1 != string.length() - 1) {
                        loop += 2;
                        lineStart = loop;
                    }
                    breakAt = -1;
                    count = font.charWidth(string.charAt(loop));
                    if (count <= maximum && rec == -1) {
                        lastFit = loop;
                    }
                } else {
                    count += font.charWidth(d);
                    if (rec == -1) {
                        nWidth += font.charWidth(d);
                    }
                    if (count <= maximum && rec == -1) {
                        lastFit = loop;
                    }
                    if (count > maximum && loop == string.length() - 1) {
                        rec = loop;
                    }
                    // A line is broken when it passes twice maximum, when it passes maximum with
                    // no break point, or when a deferred break was recorded in rec.
                    if (count > maximum << 1 || count > maximum && breakAt == -1 || rec != -1) {
                        String line;
                        if (breakAt != -1) {
                            if (lineStart == breakAt) {
                                lastFit++;
                                line = output + string.substring(lineStart, lastFit);
                                lineStart = lastFit;
                                loop = lastFit;
                            } else if (breakAt < lineStart) {
                                line = output + string.substring(breakAt, lineStart);
                                breakAt++;
                            } else {
                                // A deferred break at a space does not count that space toward the
                                // word's width.
                                if (rec != -1 && string.charAt(rec) == ' ' && nWidth - font.charWidth(' ') <= maximum) {
                                    nWidth -= font.charWidth(' ');
                                }
                                if (nWidth <= maximum) {
                                    breakAt++;
                                    line = output + string.substring(lineStart, breakAt);
                                    lineStart = breakAt;
                                    loop = breakAt;
                                } else {
                                    // The word is too long, so cut it at the last character that fits.
                                    lastFit++;
                                    line = output + string.substring(lineStart, lastFit);
                                    lineStart = lastFit;
                                    loop = lastFit;
                                }
                            }
                            breakAt = -1;
                            rec = -1;
                            lastFit = 0;
                            nWidth = 0;
                        } else {
                            line = output + string.substring(lineStart, loop);
                            lineStart = loop;
                        }
                        // A space at the start of the new line is dropped.
                        if (string.charAt(loop) == ' ' && loop != string.length() - 1) {
                            loop++;
                            lineStart = loop;
                        }
                        count = font.charWidth(string.charAt(loop));
                        if (count <= maximum && rec == -1) {
                            lastFit = loop;
                        }
                        output = line + "\n";
                        lines++;
                    }
                }
                // Record the last position where the line may be split.
                if (loop != string.length() - 1) {
                    // Break points are recorded only while the line still fits; a newline records
                    // the position after it.
                    for (int val = 0; val < breakChars.length; val++) {
                        if (string.charAt(loop) == breakChars[val]) {
                            if (count <= maximum) {
                                breakAt = string.charAt(loop) == '\n' ? loop + 1 : loop;
                                nWidth = 0;
                                rec = -1;
                            } else if (breakAt != -1) {
                                rec = loop;
                            }
                        }
                    }
                }
                // The last character closes the final line.
                if (loop == string.length() - 1) {
                    output = output + string.substring(lineStart, loop + 1) + "\n";
                    lines++;
                }
            }
            String[] elements = new String[lines];
            int t0 = 0;
            int t1 = 0;
            // Splits output at its line feeds into exactly `lines` strings.
            for (int loop = 0; loop < output.length(); loop++) {
                if (output.charAt(loop) == '\n' && t0 < elements.length) {
                    elements[t0] = output.substring(t1, loop);
                    t1 = loop + 1;
                    t0++;
                }
            }
            return elements;
        }
        return new String[]{" "};
    }

    /**
     * Sums character widths; null gives 0.
     */
    public static int textWidth(String text, Font font) {
        int chars = 0;
        if (text == null) {
            return 0;
        }
        for (int loop = 0; loop < text.length(); loop++) {
            chars += font.charWidth(text.charAt(loop));
        }
        return chars;
    }

    /**
     * Width of the widest single character; null gives 0.
     */
    public static int maxCharWidth(String text, Font font) {
        int max = 0;
        if (text == null) {
            return 0;
        }
        for (int loop = 0; loop < text.length(); loop++) {
            if (max < font.charWidth(text.charAt(loop))) {
                max = font.charWidth(text.charAt(loop));
            }
        }
        return max;
    }

    /**
     * Steps the hero one column left (0) or right (1), or at the map edge into the neighbouring
     * map with an autosave; blocked moves and map changes swallow input for a tick.
     */
    private void movePlayer(int direction) {
        int inside;
        int dv;
        int neighbourField;
        int arrivalField;
        if (direction == 0) {
            // Fields 0 and 1 are the map's lowest and highest columns; neighbour fields 2 and 3
            // name the maps beyond, and the new map's field 1 or 0 gives the arrival column.
            inside = getPlayerField(1) > getField(getPlayerField(0), 0, 0) ? 1 : 0;
            dv = -1;
            neighbourField = 2;
            arrivalField = 1;
        } else {
            inside = getPlayerField(1) < getField(getPlayerField(0), 1, 0) ? 1 : 0;
            dv = 1;
            neighbourField = 3;
            arrivalField = 0;
        }
        // Set the direction of the player.
        setPlayerField(100, direction);
        if (inside != 0) {
            // Move within the map.
            triggerEvents(0);
            setPlayerField(1, getPlayerField(1) + dv);
            counters[0] = 2;
        } else {
            if (getField(getPlayerField(0), neighbourField, 0) != 0xFF) {
                // Change to the next map.
                triggerEvents(0);
                // The new map id is written first because the arrival column is read from the new
                // map's record.
                setPlayerField(0, getField(getPlayerField(0), neighbourField, 0));
                setPlayerField(1, getField(getPlayerField(0), arrivalField, 0));
                flags[16] = true;
                flags[10] = true;
                flags[12] = true;
                counters[2] = 0;
                // Autosave happens unless turned off by flags[17] or while input is locked.
                if (flags[17] == false && flags[19] == false) {
                    saveGame();
                }
                // New events may have been activated.
                triggerEvents(1);
            }
            flags[7] = false;
            flags[3] = true;
            flags[4] = false;
            countdowns[7] = 45;
        }
    }

    /**
     * Restarts text scrolling at 0 after an 8-tick pause.
     */
    private static void resetScroll() {
        textBox[4] = 0;
        countdowns[5] = 8;
    }

    /**
     * Keeps the scroll between 0 and the content extent minus the box height.
     */
    private static void clampScroll() {
        // Clamp the scroll to the string bounds.
        if (textBox[4] > textBox[5] - textBox[3]) {
            textBox[4] = (short) (textBox[5] - textBox[3]);
        }
        if (textBox[4] < 0) {
            textBox[4] = 0;
        }
    }

    /**
     * Grows or shrinks the bar one step per tick; countdowns[2] stays 0 so there is no extra
     * delay.
     */
    private static void moveSelection(boolean positive) {
        if ((countdowns[2] & 0xFF) == 0) {
            if (positive) {
                counters[1]++;
            } else {
                counters[1]--;
            }
            countdowns[2] = 0;
        } else {
            countdowns[2]--;
        }
    }

    /**
     * Returns true when every condition holds, including when there are none: type 0 compares a
     * player field, type 1 a map field and type 2 a sprite field.
     */
    private static boolean checkConditions(int script) {
        int count = getScriptInfo(script, 1, 0)[0];
        for (int loop = 1; loop <= count; loop++) {
            int[] comparisons = getScriptInfo(script, 1, loop);
            switch (comparisons[0]) {
                case 0: {
                    if (getPlayerField(comparisons[1]) != comparisons[2]) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    switch (comparisons[2]) {
                        case 8: {
                            // Field 8 is compared as a 24-bit colour built from three bytes.
                            if (getField(comparisons[1], 8, 0) != ((comparisons[3] & 0xFF) << 16) + ((comparisons[4] & 0xFF) << 8 | (comparisons[5] & 0xFF))) {
                                return false;
                            }
                            break;
                        }
                        case 9:
                        case 100:
                        case 101:
                        case 102:
                        case 103: {
                            if (getField(comparisons[1], comparisons[2], comparisons[3]) != comparisons[4]) {
                                return false;
                            }
                            break;
                        }
                        default: {
                            if (getField(comparisons[1], comparisons[2], 0) != comparisons[3]) {
                                return false;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (comparisons[3]) {
                        case 13: {
                            if (getSpriteField(((comparisons[1] & 0xFF) << 8) | (comparisons[2] & 0xFF), 13) != (((comparisons[4] & 0xFF) << 8) | (comparisons[5] & 0xFF))) {
                                return false;
                            }
                            break;
                        }
                        default: {
                            if (getSpriteField(((comparisons[1] & 0xFF) << 8) | (comparisons[2] & 0xFF), comparisons[3]) != comparisons[4]) {
                                return false;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Runs the door script for the selected sprite and dialog; nothing happens while input is
     * locked, and a random reply runs when no record or passing script exists.
     */
    private void pickDialog() {
        int script;
        int entry;
        if (flags[19]) {
            return;
        }
        if ((selectedTag & 0xFFFF) == 0xFFFF) {
            pickRandomAction();
            return;
        }
        // Find the entry for the selected sprite and dialog option.
        for (entry = 0; entry < doorOffsets.length; entry++) {
            int[] t = getDoorInfo(entry, 0);
            int[] buffer = getDoorInfo(entry, 2);
            // The item-use dialog also needs the record's item to match the chosen item, or to be
            // 0xFFFF, which matches any item.
            if (((t[0] & 0xFF) << 8 | (t[1] & 0xFF)) == selectedTag && buffer[0] == dialogList[dCur] && (dialogList[dCur] != dialogOffsets.length - 1 || ((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF)) == choiceList[cCur] || ((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF)) == 0xFFFF)) {
                break;
            }
        }
        if (entry == doorOffsets.length) {
            pickRandomAction();
            return;
        }
        int[] conds = getDoorInfo(entry, 1);
        script = ((conds[0] & 0xFF) << 8) | (conds[1] & 0xFF);
        // Follow the chain until a script's conditions hold.
        while (true) {
            if (script == 0xFFFF || checkConditions(script)) {
                break;
            }
            conds = getScriptInfo(script, 0, 0);
            script = ((conds[0] & 0xFF) << 8) | (conds[1] & 0xFF);
        }
        if (script == 0xFFFF) {
            pickRandomAction();
        } else {
            pushAction((short) script, false);
            processActions();
        }
    }

    /**
     * Queues one four-element entry per action of script; entries go to the front when first is
     * set or the head is still delayed, otherwise to the end.
     */
    private static void pushAction(short script, boolean first) {
        // Each queued action occupies four elements: started flag, delay, script and action index.
        int lastAction = getScriptInfo(script, 2, 0)[0];
        int index;
        if (!first && (actionQueue.size() <= 0 || (((Byte) actionQueue.elementAt(1)).byteValue() & 0xFF) == 0)) {
            index = actionQueue.size();
        } else {
            index = 0;
        }
        // Inserting at one index in descending order leaves the entries ascending; e.g. 3 actions
        // end up as 1, 2, 3.
        while (lastAction > 0) {
            actionQueue.insertElementAt(new Byte((byte) lastAction), index);
            actionQueue.insertElementAt(new Short(script), index);
            actionQueue.insertElementAt(new Byte((byte) 0), index);
            // Each group is inserted last element first, so it reads started flag, delay 0,
            // script, action number.
            actionQueue.insertElementAt(new Boolean(false), index);
            lastAction--;
        }
    }

    /**
     * Runs the head action when its delay is 0; done actions are removed and more chains straight
     * into the next, while actions 1, 7, 9 and 20 stay as the started head until their walk or
     * text state ends and removes them.
     */
    private synchronized void processActions() {
        if (actionQueue.size() == 0 || (((Byte) actionQueue.elementAt(1)).byteValue() & 0xFF) != 0) {
            return;
        }
        int done = 0;
        boolean more = false;
        int[] comp = getScriptInfo(((Short) actionQueue.elementAt(2)).shortValue(), 2, ((Byte) actionQueue.elementAt(3)).byteValue());
        // Text actions wait until the player is free.
        if ((comp[0] == 7 && gameState != 150 && pendingState != 165) || (comp[0] == 20 && gameState != 150 && pendingState != 165)) {
            return;
        }
        actionQueue.setElementAt(new Boolean(true), 0);
        switch (comp[0]) {
            case 0: {
                // Action 0 locks or unlocks input.
                flags[19] = comp[1] != 0;
                flags[10] = true;
                done = 1;
                more = true;
                break;
            }
            case 1: {
                // Action 1 starts the walk handled by tick state 150.
                targetIndex = (byte) comp[1];
                break;
            }
            case 2: {
                flags[20] = true;
                // Action 2 sets flags[20], deletes the save when its argument is 1 and stops
                // sounds; it stays at the head.
                if (comp[1] == 1) {
                    deleteStore(1);
                }
                soundManager.stopAllSounds();
                return;
            }
            case 3: {
                counters[3] = (byte) comp[1];
                done = 1;
                // Actions 3 and 4 delay the next entry (element 5 is its delay byte): action 3 by
                // the shake length when below 255, action 4 by its argument.
                if (actionQueue.size() > 4 && comp[1] < 255) {
                    actionQueue.setElementAt(new Byte((byte) comp[1]), 5);
                }
                break;
            }
            case 4: {
                done = 1;
                if (actionQueue.size() > 4) {
                    actionQueue.setElementAt(new Byte((byte) comp[1]), 5);
                }
                break;
            }
            case 5: {
                if (comp[1] == 0xFF) {
                    soundManager.stopAllSounds();
                } else if (optionFlags[0] == true) {
                    soundManager.playSound(comp[1]);
                }
                done = 1;
                more = true;
                break;
            }
            case 6: {
                done = 1;
                more = true;
                break;
            }
            case 7: {
                // Action 7 shows a string in the text list, wrapped at 124 pixels.
                wrappedLines = wrapText(getString((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF)), font, 124);
                pendingState = 165;
                break;
            }
            case 8: {
                // Action 8 writes a player field; sheet or image changes reload images, a map
                // change autosaves like a map edge, and column or map changes fire arrival events.
                setPlayerField(comp[1], comp[2]);
                if (comp[1] == 3 || comp[1] == 4) {
                    flags[10] = true;
                }
                if (comp[1] == 0) {
                    flags[16] = true;
                    flags[10] = true;
                    flags[12] = true;
                    counters[2] = 0;
                    if (flags[17] == false && flags[19] == false) {
                        saveGame();
                    }
                }
                if (comp[1] == 1 || comp[1] == 0) {
                    countdowns[7] = 45;
                    triggerEvents(1);
                }
                if (comp[1] == 100 || comp[1] == 3) {
                    flags[4] = false;
                    countdowns[7] = 45;
                }
                done = 1;
                more = true;
                break;
            }
            case 9: {
                // Action 9 shows a text page with a header image.
                wrappedLines = wrapText(getString((comp[3] & 0xFF) << 8 | (comp[4] & 0xFF)), font, 118);
                hImage = (short) ((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF));
                pendingState = 166;
                break;
            }
            case 10: {
                // Action 10 opens a quest page; it is done at once, and the page itself is driven
                // by state 167.
                wrappedLines = wrapText(getString(getQuestField(comp[3], 0, 0, 0)), font, 118);
                hImage = (short) ((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF));
                loadMenu(comp[3]);
                menuCur = -1;
                flags[10] = true;
                done = 1;
                pendingState = 167;
                break;
            }
            case 11: {
                // Action 11 writes a map field from the remaining bytes; field 4, the background,
                // also repaints the terrain.
                int[] data = new int[comp.length - 3];
                System.arraycopy(comp, 3, data, 0, comp.length - 3);
                setCodeField(comp[1], comp[2], data);
                if (comp[2] == 4) {
                    flags[10] = true;
                    flags[16] = true;
                }
                done = 1;
                more = true;
                break;
            }
            case 12: {
                // Action 12 writes a sprite field from the remaining bytes.
                int[] data = new int[comp.length - 4];
                System.arraycopy(comp, 4, data, 0, comp.length - 4);
                setSpriteField((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF), comp[3], data);
                flags[10] = true;
                done = 1;
                more = true;
                break;
            }
            case 13: {
                // Action 13 saves.
                saveGame();
                done = 1;
                more = true;
                break;
            }
            case 14:
            case 18:
            case 23: {
                // Start a sprite animation in the first free slot.
                for (int slot = 0; slot < spriteIds.length; slot++) {
                    if ((spriteIds[slot] & 0xFFFF) != 0xFFFF) {
                        continue;
                    }
                    spriteIds[slot] = (short) ((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF));
                    spriteFlags[slot] = (byte) comp[3];
                    spriteRepeats[slot] = (byte) comp[4];
                    spriteSpeeds[slot] = (byte) comp[5];
                    spriteTimers[slot] = 0;
                    break;
                }
                done = 1;
                more = true;
                if (actionQueue.size() > 4 && comp[0] != 14) {
                    // Actions 18 and 23 delay the next entry for the whole move, repeats times
                    // speed, e.g. 3 steps at speed 4 wait 12 ticks.
                    actionQueue.setElementAt(new Byte((byte) (comp[4] * comp[5])), 5);
                }
                break;
            }
            case 15: {
                // Actions 15 and 16 set the autosave-off and item-menu-off flags.
                flags[17] = comp[1] != 0;
                done = 1;
                more = true;
                break;
            }
            case 16: {
                flags[18] = comp[1] != 0;
                done = 1;
                more = true;
                break;
            }
            case 17: {
                int pos;
                int[] next;
                // Action 17 replaces itself with the first script in the chain whose conditions
                // hold, or with nothing.
                for (pos = (comp[1] & 0xFF) << 8 | (comp[2] & 0xFF); pos != 0xFFFF && !checkConditions(pos); pos = (next[0] & 0xFF) << 8 | (next[1] & 0xFF)) {
                    next = getScriptInfo(pos, 0, 0);
                }
                actionQueue.removeElementAt(0);
                actionQueue.removeElementAt(0);
                actionQueue.removeElementAt(0);
                actionQueue.removeElementAt(0);
                if (pos != 0xFFFF) {
                    pushAction((short) pos, false);
                }
                more = true;
                break;
            }
            case 19: {
                // Slide the screen in from the given direction.
                slideDirection = (byte) comp[1];
                // Vertical slides use 14-pixel steps and horizontal ones 12, with enough steps to
                // cover the screen: 140 / 14 = 10, and 128 / 12 rounded up = 11.
                if ((slideDirection & 0x44) != 0) {
                    animationSpeed = 14;
                    counters[4] = (byte) (140 / (animationSpeed & 0xFF));
                    if ((counters[4] & 0xFF) * (animationSpeed & 0xFF) < 140) {
                        counters[4]++;
                    }
                } else {
                    animationSpeed = 12;
                    counters[4] = (byte) (128 / (animationSpeed & 0xFF));
                    if ((counters[4] & 0xFF) * (animationSpeed & 0xFF) < 128) {
                        counters[4]++;
                    }
                }
                viewOffset[4] = 0;
                viewOffset[5] = 0;
                // Argument 0 slides out from rest with one extra step; otherwise the view starts a
                // full screen away and slides in to rest, e.g. 0x83 starts at 132 and reaches 0
                // after 11 ticks.
                if (comp[2] == 0) {
                    counters[4]++;
                } else {
                    if ((slideDirection & 0x83) != 0) {
                        viewOffset[4] = (short) ((counters[4] & 0xFF) * (animationSpeed & 0xFF));
                    }
                    if ((slideDirection & 0x38) != 0) {
                        viewOffset[4] = (short) (0 - (counters[4] & 0xFF) * (animationSpeed & 0xFF));
                    }
                    if ((slideDirection & 0xE0) != 0) {
                        viewOffset[5] = (short) ((counters[4] & 0xFF) * (animationSpeed & 0xFF));
                    }
                    if ((slideDirection & 0x0E) != 0) {
                        viewOffset[5] = (short) (0 - (counters[4] & 0xFF) * (animationSpeed & 0xFF));
                    }
                }
                done = 1;
                // The next entry waits for the slide.
                if (actionQueue.size() > 4) {
                    actionQueue.setElementAt(new Byte(counters[4]), 5);
                }
                break;
            }
            case 20: {
                String text = getString((comp[1] & 0xFF) << 8 | (comp[2] & 0xFF));
                wrappedLines = wrapText(text, font, 124);
                pendingState = 165;
                // Action 20 holds the hero's pose for two ticks per character, up to 100
                // characters.
                counters[6] = text.length() > 100 ? (byte) 100 : (byte) text.length();
                break;
            }
            case 21: {
                // Action 21 picks the response record saveGame uses.
                saveRegion = (byte) comp[1];
                done = 1;
                more = true;
                break;
            }
            case 22: {
                // Action 22 shows a bubble frame for a time.
                counters[2] = (byte) comp[2];
                done = 1;
                bubbleFrame = (byte) comp[1];
                flags[10] = true;
                more = true;
                break;
            }
            case 24: {
                // Place sprite zero at the player's position.
                setSpriteField(0, 4, new int[]{getPlayerField(0)});
                setSpriteField(0, 5, new int[]{getPlayerField(1)});
                setSpriteField(0, 7, new int[]{getPlayerField(1)});
                setSpriteField(0, 8, new int[]{getField(getPlayerField(0), 9, getPlayerField(1))});
                setSpriteField(0, 102, new int[]{getPlayerField(101)});
                // The copy starts with bit 7 of byte 2 set, which markVisibleSprites and
                // findSprite skip, and animation 255, which updateAnimations skips.
                setSpriteField(0, 100, new int[]{1});
                setSpriteField(0, 9, new int[]{255});
                done = 1;
                more = true;
                break;
            }
            default: {
                break;
            }
        }
        if (done != 0) {
            actionQueue.removeElementAt(0);
            actionQueue.removeElementAt(0);
            actionQueue.removeElementAt(0);
            actionQueue.removeElementAt(0);
        }
        if (more) {
            processActions();
        }
    }

    /**
     * Queues a fallback reply: scripts 0 to 2 for dialog 0, 3 to 5 for item use (returning to the
     * item bar), 9 when nothing is carried and 6 to 8 for other dialogs.
     */
    private void pickRandomAction() {
        short temp = (short) (random.nextInt() % 3);
        // nextInt() % 3 lies in -2 to 2, so the absolute value gives 0 to 2.
        temp = (short) (temp < 0 ? 0 - temp : temp);
        if (dialogList[dCur] == dialogOffsets.length - 1) {
            if (choiceList.length == 0) {
                temp = 9;
            } else {
                temp += 3;
                flags[2] = true;
            }
        } else if (dialogList[dCur] != 0) {
            temp += 6;
        }
        // Holds the hero's pose for 16 ticks.
        counters[7] = 1;
        pushAction(temp, false);
        processActions();
    }

    /**
     * Works out which images the current state needs and sets the map geometry; while flags[11] is
     * false every slot is marked, so the first call loads every one of the 110 resources that
     * exists, and later calls leave the cache as it is.
     */
    public static void loadScreenImages() {
        int background = getField(getPlayerField(0), 4, 0);
        // Map field 4 names an item record whose sheet gives the terrain image and whose bytes
        // give the cell tiles.
        int sheet = getItemBytes(background, 0)[0] & 0xFF;
        boolean[] loadedImages = new boolean[110];
        bkImage = (short) getMonsterField(sheet, 2, 1);
        bkColumns = (byte) getMonsterField(sheet, 0, 0);
        imageWmap = getItemBytes(background, 1);
        switch (screenId) {
            case 9:
            case 11: {
                if (gameState != 167 && gameState != 166) {
                    loadedImages[bkImage] = true;
                    markVisibleSprites(loadedImages);
                    loadedImages[getMonsterField(getPlayerField(3), 2, getPlayerField(4) + 1)] = true;
                    if ((counters[2] & 0xFF) != 0) {
                        loadedImages[getMonsterField(2, 2, 1)] = true;
                    }
                    loadedImages[94] = true;
                }
                switch (gameState) {
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                    case 160:
                    case 161:
                    case 162: {
                        loadedImages[getMonsterField(1, 2, 1)] = true;
                        break;
                    }
                    case 166:
                    case 167: {
                        loadedImages[58] = true;
                        if ((hImage & 0xFFFF) != 0xFFFF) {
                            loadedImages[hImage] = true;
                        }
                        break;
                    }
                }
                if (flags[19]) {
                    loadedImages[106] = true;
                }
                break;
            }
        }
        if (flags[11] == false) {
            for (int loop = 0; loop < 110; loop++) {
                loadedImages[loop] = true;
            }
            for (int loop = 0; loop < 110; loop++) {
                if (loadedImages[loop] == false && images[loop] != null) {
                    images[loop] = null;
                }
            }
            for (int loop = 0; loop < 110; loop++) {
                if (loadedImages[loop] == true && images[loop] == null) {
                    try {
                        images[loop] = Image.createImage("/" + loop + ".png");
                    } catch (Exception e) {
                    }
                }
            }
            flags[11] = true;
        }
        // A missing terrain image throws here and leaves the previous geometry.
        try {
            if (gameState != 167 && gameState != 166) {
                // Tile size is the terrain image size over the sheet's columns and rows; e.g. a
                // 128-pixel-wide image with 8 columns gives 16.
                tileInfo[2] = (short) (images[bkImage].getWidth() / (bkColumns & 0xFF));
                tileInfo[3] = (short) (images[bkImage].getHeight() / getMonsterField(sheet, 1, 0));
                tileInfo[0] = (short) getField(getPlayerField(0), 6, 0);
                tileInfo[1] = (short) getField(getPlayerField(0), 5, 0);
                tileInfo[4] = (short) (tileInfo[2] * tileInfo[0]);
                tileInfo[5] = (short) (tileInfo[3] * tileInfo[1]);
                // Center maps smaller than the screen.
                viewOffset[2] = tileInfo[4] < 128 ? (short) ((128 - tileInfo[4]) / 2) : (short) 0;
                viewOffset[3] = tileInfo[5] < 140 ? (short) ((140 - tileInfo[5]) / 2) : (short) 0;
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Lists the sprites on the hero's map that have a sheet (not 255) and lack bit 7 of byte 2,
     * marking the image holding each one's current frame; at most 150.
     */
    private static void markVisibleSprites(boolean[] loadedImages) {
        int count = 0;
        short[] temp = new short[150];
        for (int loop = 0; loop < spriteOffsets.length; loop++) {
            if (getSpriteField(loop, 4) == getPlayerField(0) && getSpriteField(loop, 0) != 255 && getSpriteField(loop, 100) != 1) {
                int sheet = getSpriteField(loop, 0);
                loadedImages[getMonsterField(sheet, 2, 1 + getSpriteField(loop, 1) / (getMonsterField(sheet, 0, 0) * getMonsterField(sheet, 1, 0)))] = true;
                temp[count++] = (short) loop;
            }
        }
        visibleSprites = new short[count];
        System.arraycopy(temp, 0, visibleSprites, 0, count);
    }

    /**
     * Sizes the text box for the state and decides whether it scrolls; for quest pages it also
     * places each response and preselects the first when it fits.
     */
    public static void layoutText() {
        flags[14] = false;
        switch (gameState) {
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162: {
                textBox[0] = 1;
                textBox[1] = (short) (140 - (counters[1] & 0xFF) * 7);
                textBox[2] = 126;
                textBox[3] = 14;
                flags[13] = true;
                // In the bar, textBox[5] is the label width; only the interactive states scroll it
                // when it passes 126 pixels.
                textBox[5] = (short) textWidth(statusText, font);
                // Scroll long strings in the selection states.
                if ((gameState == 153 || gameState == 156 || gameState == 159 || gameState == 162) && textBox[5] > textBox[2]) {
                    flags[14] = true;
                }
                break;
            }
            case 163:
            case 164:
            case 165: {
                textBox[0] = 1;
                textBox[1] = (short) (140 - (counters[1] & 0xFF) * 7 + 1);
                textBox[2] = 126;
                textBox[3] = 40;
                flags[13] = false;
                // The text list scrolls only in its interactive state 165 and when taller than 40
                // pixels.
                textBox[5] = (short) (wrappedLines.length * lineHeight);
                if (textBox[5] > textBox[3] && gameState == 165) {
                    flags[14] = true;
                }
                break;
            }
            case 166:
            case 167: {
                textBox[0] = 5;
                textBox[1] = 5;
                textBox[2] = 118;
                textBox[3] = 130;
                textBox[5] = (short) (wrappedLines.length * lineHeight + (gameState == 166 ? 0 : 5));
                if ((hImage & 0xFFFF) != 0xFFFF) {
                    textBox[5] += (short) (5 + images[hImage].getHeight());
                }
                if (gameState == 167) {
                    for (int loop = 0; loop < menuLines.length; loop++) {
                        // Each response starts where the content so far ends, 5 pixels apart; e.g.
                        // three 13-pixel lines plus 5, then a 40-pixel image plus 5, put the first
                        // response at 89, visible in a 130-pixel box.
                        menuOffsets[loop] = textBox[5];
                        textBox[5] += menuLines[loop].length * lineHeight + (loop < menuLines.length - 1 ? 5 : 0);
                    }
                    // Preselect the first entry if it is visible.
                    if (menuOffsets[0] + lineHeight <= textBox[3]) {
                        menuCur = 0;
                    } else {
                        menuCur = -1;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the dialog bar label: the leave string, a dialog label plus the sprite name, or the
     * label alone with no sprite and for the item-use entry unless flags[18].
     */
    private static void updateDialogText() {
        if (dCur == dialogList.length) {
            // Leave option.
            statusText = getString(123);
        } else if ((selectedTag & 0xFFFF) != 0xFFFF && (flags[18] || dCur != dialogList.length - 1)) {
            statusText = getString(getDialogField(dialogList[dCur], 1)) + " " + getString(getSpriteField(selectedTag, 13));
        } else {
            statusText = getString(getDialogField(dialogList[dCur], 1));
        }
    }

    /**
     * Item bar label: back, leave, or the item's name.
     */
    private static void updateChoiceText() {
        if (cCur == choiceList.length) {
            statusText = getString(124);
        } else if (cCur == choiceList.length + 1) {
            // Leave option.
            statusText = getString(123);
        } else {
            statusText = getString(getSpriteField(choiceList[cCur], 13));
        }
    }

    /**
     * Action bar label built around the chosen item's name, with the selected sprite's name
     * appended through string 44 for icon 0.
     */
    private static void updateSubText() {
        String temp;
        if ((selectedTag & 0xFFFF) != 0xFFFF) {
            temp = " " + getString(44) + " " + getString(getSpriteField(selectedTag, 13));
        } else {
            temp = "";
        }
        switch (aCur) {
            case 0: {
                statusText = getString(666) + " " + getString(getSpriteField(choiceList[cCur], 13)) + temp;
                break;
            }
            case 1: {
                statusText = getString(665) + " " + getString(getSpriteField(choiceList[cCur], 13));
                break;
            }
            case 2: {
                statusText = getString(getDialogField(0, 1)) + " " + getString(getSpriteField(choiceList[cCur], 13));
                break;
            }
            case 3: {
                statusText = getString(124);
                break;
            }
            case 4: {
                statusText = getString(123);
                break;
            }
        }
    }

    /**
     * Second-item label: back, leave, or string 45 joining both item names through string 44.
     */
    private static void updateCursorText() {
        if (lCur == choiceList.length) {
            statusText = getString(124);
        } else if (lCur == choiceList.length + 1) {
            // Leave option.
            statusText = getString(123);
        } else {
            statusText = getString(45) + " " + getString(getSpriteField(choiceList[cCur], 13)) + " " + getString(44) + " " + getString(getSpriteField(choiceList[lCur], 13));
        }
    }

    /**
     * Shifts a digit into the ten-character buffer, keys outside 49 to 57 counting as 0; when the
     * buffer holds the fixed digit sequence it restarts the game without a save, puts the hero at
     * column 1 of map 0 facing direction 1, and saves.
     */
    private void appendCheatDigit(int value) {
        String temp = "0";
        switch (value) {
            case 49: {
                temp = "1";
                break;
            }
            case 50: {
                temp = "2";
                break;
            }
            case 51: {
                temp = "3";
                break;
            }
            case 52: {
                temp = "4";
                break;
            }
            case 53: {
                temp = "5";
                break;
            }
            case 54: {
                temp = "6";
                break;
            }
            case 55: {
                temp = "7";
                break;
            }
            case 56: {
                temp = "8";
                break;
            }
            case 57: {
                temp = "9";
                break;
            }
        }
        // Drop the oldest digit and append the new one.
        pCheat = pCheat.substring(1) + temp;
        if (pCheat.indexOf("73787666") != -1) {
            pCheat = "XXXXXXXXXX";
            resetState(false, false);
            setPlayerField(100, 1);
            setPlayerField(1, 1);
            setPlayerField(0, 0);
            flags[16] = true;
            flags[10] = true;
            saveGame();
        }
    }

    /**
     * One-time setup from run: screen table, the two blank commands, English strings, option
     * flags, backlight and sound.
     */
    public void initApp() {
        screenTable = new int[]{49152032, 1025, 49152048, 1026, 9746, 3, -16733819, 3, -16709611, 1027, -16693739, 1027,
            -16646139, 1027, -16758699, 3, 170002, 14, -16694555, 14, -16529451, 1038, 16827011, 1038, 2001, 15,
            -972854829, 15, 17008611, 1039, 33074, 4, -16776555, 4, 16827011, 1028, 24850, 5, -16678299, 1029,
            -16661771, 1029, 16827011, 1029, 609, 6, 16859779, 1030, 753, 7, 16859779, 1031, 1, 8, 16827011, 1032,
            0, 4105, 689, 10, -972936749, 10, 16926691, 1034, 0, 4107};
        pAccept = new Command(" ", Command.SCREEN, 0);
        pCancel = new Command(" ", Command.BACK, 0);
        instance = this;
        Adventure.loadLanguage("en");
        screenId = -1;
        // 200 marks no running game until screen 9 is shown.
        gameState = 200;
        savedStates = new Vector();
        // A single option flag, read inverted from record 1 of "BooleanStorage1".
        optionFlags = loadFlags(1, 1);
        LCDLight.off();
        Adventure.soundManager = new SoundManager();
    }

    /**
     * Builds and shows screenId's displayable, filling in per-screen content; a resume request
     * shows screen 11 and starts StartupThread only after that screen is current.
     */
    private void showCurrentScreen() {
        Displayable screen = null;
        Thread thread = null;
        if (resumeRequested) {
            thread = new StartupThread(this);
            screenId = 11;
            screen = createScreen(screenId);
            ((MainCanvas) screen).start(false, true);
        } else if (screenId != 9) {
            screen = createScreen(screenId);
        }
        switch (screenId) {
            case 1: {
                ((MainCanvas) screen).start(true, true);
                // The cache is larger than the 128 by 140 view because drawTerrain paints whole
                // cells from the first visible one.
                backBuffer = Image.createImage(160, 172);
                backGraphics = backBuffer.getGraphics();
                break;
            }
            case 2: {
                ((MainCanvas) screen).start(true, true);
                if (optionFlags[0] == true) {
                    soundManager.playSound(28);
                }
                break;
            }
            case 4: {
                currentList.setSelectedFlags(optionFlags);
                break;
            }
            case 6: {
                currentForm.append(getString(98));
                break;
            }
            case 7: {
                currentForm.append(getString(104) + ", " + getString(111) + ":" + "\n" + getString(50) + "\n" + "\n"
                        + getString(105) + ", " + getString(113) + ":" + "\n" + getString(53) + "\n" + "\n"
                        + getString(106) + ", " + getString(109) + ":" + "\n" + getString(54) + "\n" + "\n"
                        + getString(103) + ", " + getString(115) + ":" + "\n" + getString(49) + "\n" + "\n"
                        + getString(102) + ", " + getString(112) + ":" + "\n" + getString(48) + "\n" + "\n"
                        + getString(107) + ": " + getString(52) + "\n" + "\n"
                        + getString(120) + ": " + getString(51) + "\n" + "\n"
                        + getString(121) + ": " + getString(43) + "\n");
                break;
            }
            case 8: {
                char[] v = "12/07/05 08:26:31".toCharArray();
                currentForm.append("(c) 20" + v[6] + v[7] + ",\n" + getString(667) + "\n" + getString(38) + "\n" + this.getAppProperty("MIDlet-Version") + "\n\n");
                break;
            }
            case 9: {
                // The canvas is built once; later visits reuse it and keep its commands.
                if (gameCanvas == null) {
                    gameCanvas = (MainCanvas) createScreen(screenId);
                    gameCanvas.start(true, true);
                    gameCanvas.pausable = true;
                    if (gameCanvas.hidden) {
                        Adventure.exitRequested = false;
                    }
                    gameCanvas.addCommand(pAccept);
                    gameCanvas.addCommand(pCancel);
                }
                // A new game begins walking; a game in progress keeps its state.
                if (gameState == 200) {
                    gameState = 150;
                }
                // Unless the pause prompt is up, the game resumes with sound 31.
                if (confirmPending == false) {
                    if (optionFlags[0] == true) {
                        soundManager.playSound(31);
                    }
                    gameCanvas.active = true;
                }
                screen = gameCanvas;
                break;
            }
            case 10: {
                currentForm.append(getString(39));
                break;
            }
            case 15: {
                currentForm.append(getString(64) + "\n" + getString(39));
                break;
            }
        }
        if (screen != null) {
            // Select the last item used.
            if (screen instanceof List && ((screenFlags >> 4) & 0x0F) == 1 && ((List) screen).size() > 0) {
                int temp = loadState(screenId);
                if (temp >= ((List) screen).size()) {
                    temp = ((List) screen).size() - 1;
                }
                try {
                    ((List) screen).setSelectedIndex(temp, true);
                } catch (Exception e) {
                }
            }
            Display.getDisplay(this).setCurrent(screen);
            currentDisplay = screen;
        }
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Tears down screenId before a switch: the options list stops sounds when sound is off, turns
     * the backlight off and saves its flags; forms and lists are released, and implicit lists
     * remember their selection.
     */
    private void hideCurrentScreen() {
        switch (screenId) {
            case 4: {
                currentList.getSelectedFlags(optionFlags);
                if (optionFlags[0] == false) {
                    soundManager.stopAllSounds();
                }
                LCDLight.off();
                saveFlags(optionFlags, 1);
                break;
            }
        }
        // Perform screen specific actions.
        switch (screenFlags & 0x0F) {
            case 1: {
                currentForm = null;
                break;
            }
            case 2: {
                if (((screenFlags >> 4) & 0x0F) == 1) {
                    saveState(screenId, currentList.getSelectedIndex());
                }
                currentList = null;
                listCodes = null;
                break;
            }
        }
    }

    /**
     * Carries out menu action codes: bit 10 switches to the screen in the low 10 bits, otherwise 1
     * exits, 2 starts a game (or shows screen 14 when a save exists), 5 continues, 8 ends the game
     * for screen 3 and 13 deletes the save and starts.
     */
    public void dispatchAction(int action, boolean back) {
        if ((action & 0x400) != 0) {
            gotoScreen(action & 0x3FF);
            return;
        }
        switch (action & 0x3FF) {
            case 1: {
                destroyApp(true);
                break;
            }
            case 2: {
                if (storeExists(1)) {
                    gotoScreen(14);
                    break;
                }
                continueSaved = false;
                confirmPending = false;
                openScreen(9, true);
                break;
            }
            case 5: {
                continueSaved = true;
                confirmPending = false;
                openScreen(9, true);
                break;
            }
            case 8: {
                // Stopping and dropping the canvas makes the next game build a new one.
                gameCanvas.active = false;
                gameCanvas.looping = false;
                gameCanvas = null;
                gameState = 200;
                gotoScreen(3);
                break;
            }
            case 13: {
                deleteStore(1);
                continueSaved = false;
                confirmPending = false;
                openScreen(9, true);
                break;
            }
        }
    }

    /**
     * Static access to resetState for code holding only the MIDlet reference.
     */
    public static void resetGame(Adventure game, boolean load, boolean init) {
        game.resetState(load, init);
    }

    /**
     * Sets the resume request and returns the value set.
     */
    public static boolean setResumeFlag(boolean set) {
        resumeRequested = set;
        return set;
    }

    public static int getResumeSlot() {
        return resumeSlot;
    }

    public static int setResumeSlot(int slot) {
        resumeSlot = slot;
        return slot;
    }

    /**
     * Starts a new thread on each call; run's initialized guard limits initApp to the first.
     */
    @Override
    public void startApp() {
        new Thread(this).start();
    }
}
