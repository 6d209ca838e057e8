/*
 * Builds and drives the menu screens: openScreen fills the shared MenuView.items rows and text
 * pool for a screen id, resolveAction turns the chosen row into the next screen id, and
 * prepareItem opens a detail screen for the highlighted item. Many screens take their rows from
 * menus.bin, so loadMenus must fill menuTable and menuEntries before applyLayout runs; the rest
 * are built in code from text references, catalog lookups and player state. Row text is either a
 * packed module/id reference from makeTextRef or a start/end range in MenuView.textPool from
 * addText, and the pool is emptied at every rebuild. Shop screens share itemTypes and itemPrices
 * by slot number, and per-list cursor positions persist in savedPositions.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MenuScreens {

    /**
     * Set by changeLanguage when a different language is picked, and cleared by resolveAction once
     * Engine.applyLanguage has run for screens 24, 25 and 119.
     */
    public static boolean languageChanged = false;

    // offsets into the shop table: item id and item count follow the item types
    private static final int ID = 37;
    private static final int COUNT = 74;
    /**
     * Shop table read by slot s: itemTypes[s] is the item type, itemTypes[s + ID] its id and
     * itemTypes[s + COUNT] the quantity granted per purchase, so slots run 0 to 36. openMenu
     * covers slots 0-29 across its four sub-menus and screen 308 covers 30-36, so every slot is
     * used by some list.
     */
    private static final byte[] itemTypes = App.shopItems;

    /**
     * List price per shop slot, indexed like itemTypes. It is shown as the row value, offered as
     * the default amount on screen 309, and scaled by scalePercent to get the lowest accepted
     * offer.
     */
    private static final short[] itemPrices = App.shopPrices;

    /**
     * Pairs of ints per screen, filled by loadMenus: the first holds the screen id in the low 16
     * bits and the back screen in the high 16; the second packs layout, row count and start index
     * into menuEntries, as unpacked by applyLayout.
     */
    private static int[] menuTable;
    /**
     * Two ints per row, indexed from the start offset stored in menuTable; applyLayout splits each
     * pair into label id and flags, then data and help id.
     */
    private static int[] menuEntries;

    /**
     * Set when screen 307 is built; from then on openMenu gives its sub-menus a back row leading
     * to 307 instead of one that leaves the menus.
     */
    public static boolean shopMenuShown = false;
    /**
     * Shop slot being bought on screen 309; set by resolveAction from the chosen row's data.
     */
    public static int currentItem;
    /**
     * Slot whose purchase was last confirmed on 309. When it matches currentItem, the amount field
     * keeps the previous input instead of resetting to the list price; loadMenus starts it at -1
     * so the first visit shows the list price.
     */
    public static int lastItem;
    /**
     * Percentage of the list price that an offer on screen 309 must reach; resolveAction compares
     * listPrice * scalePercent / 100 against the entered amount.
     */
    public static int scalePercent;
    public static boolean pendingRedraw;
    /**
     * Game snapshot restored by Game.restore when the shop is left with nothing bought; cleared to
     * null on every shop exit so it is restored at most once.
     */
    public static Snapshot previousScreen = null;
    /**
     * Set on screen 311 after a successful purchase so that leaving the shop keeps the new state
     * instead of restoring previousScreen.
     */
    public static boolean itemBought = false;
    /**
     * Shared scratch buffer for message text and formatted labels; it is reset before each use, so
     * its contents last only until the next helper call.
     */
    public static StringBuffer tempBuffer = new StringBuffer(48);
    public static StringBuffer labelBuffer = new StringBuffer(48);
    /**
     * Command that screen 1 passes to Engine.runCommand when it is accepted while
     * Engine.commandBusy is false.
     */
    public static short pendingCommand;
    /**
     * Inventory id chosen on screen 503 or 504, read later by screen 505 both to name the item and
     * to call Player.useItem.
     */
    private static byte pendingValue;
    /**
     * Description text of the item picked in prepareItem, wrapped into rows by screen 400; it is
     * also reused per entry by buildLog.
     */
    private static StringBuffer bodyBuffer = new StringBuffer(512);
    /**
     * Title text of the item picked in prepareItem; screen 400 wraps it first and marks each of
     * its rows with flag 8.
     */
    private static StringBuffer titleBuffer = new StringBuffer(32);
    /**
     * Catalog entry picked by prepareItem; screen 400 reads its category, kind and index to add
     * weapon or card details, so it must be set before 400 is opened.
     */
    private static CatalogEntry currentEntry;
    /**
     * Language in effect when the language screen (24 or 119) was opened.
     */
    public static byte lastLanguage;
    /**
     * Eleven cursor slots of two ints each: selected row at slot * 2 and scroll top at slot * 2 +
     * 1. Slots 0 to 10 are used, 22 ints in total.
     */
    public static int[] savedPositions = new int[22];
    /**
     * Sound, music and language captured when the settings screen opens; refreshIfChanged compares
     * the current values against these three.
     */
    private static boolean cachedSound;
    private static boolean cachedMusic;
    private static byte cachedLanguage;

    /**
     * Reads the menus.bin layout and entry tables into menuTable and menuEntries and resets the
     * shop cursor state. An IOException is passed to App.reportError with code 21 and the stream
     * is still closed, so the result is true on every path that reaches the end.
     */
    public static final boolean loadMenus() {
        InputStream instream = null;
        try {
            // menus.bin: two counts, then the layout table and the entry table as ints,
            // read in chunks of at most 256 bytes
            DataReader.fill(instream = App.openResource("/menus.bin"), 4);
            // The first 4 bytes hold two shorts: the number of ints in the layout table, then the
            // number of ints in the entry table.
            short layoutLength = DataReader.shortAt(0);
            short entryLength = DataReader.shortAt(2);
            menuTable = new int[layoutLength];
            menuEntries = new int[entryLength];
            int pos = 0;
            int totalRead = 0;
            int window;
            do {
                // Reads the smaller of 256 and the bytes still missing. For 100 layout ints (400
                // bytes) the first pass reads 256 bytes, giving 64 ints, and the second reads 144,
                // giving 36; a count of 0 gives one pass with a 0-byte read and no ints.
                window = (layoutLength << 2) - totalRead > 256 ? 256 : (layoutLength << 2) - totalRead;
                DataReader.fill(instream, window);
                // Starting at 4 and stepping by 4 up to the window size stores exactly window / 4
                // ints from the bytes just filled.
                for (int i = 4; i <= window; i += 4) {
                    menuTable[pos++] = DataReader.nextInt();
                }
            } while ((totalRead += window) < layoutLength << 2);
            // The entry table follows the layout table in the same stream, so position and byte
            // count are reset and the same chunked read repeats.
            pos = 0;
            totalRead = 0;
            do {
                window = (entryLength << 2) - totalRead > 256 ? 256 : (entryLength << 2) - totalRead;
                DataReader.fill(instream, window);
                for (int i = 4; i <= window; i += 4) {
                    menuEntries[pos++] = DataReader.nextInt();
                }
            } while ((totalRead += window) < entryLength << 2);
        } catch (IOException e) {
            App.reportError(e, 21);
        } finally {
            // Closing is attempted even after a read failure; an IOException from close is ignored
            // because the tables are already as complete as they will get.
            try {
                if (instream != null)
                    instream.close();
            } catch (IOException e) {
            }
        }
        // currentItem 0 and lastItem -1 make the first purchase screen show a list price instead
        // of an earlier input.
        currentItem = 0;
        lastItem = -1;
        return true;
    }

    /**
     * Packs a text module and string id into one int: the module base from Engine.textBase shifted
     * left by 10, ORed with the id. The id takes the low 10 bits, so ids must stay below 1024;
     * 338, the highest used here, fits.
     */
    private static final int makeTextRef(short module, short id) {
        return Engine.textBase(module) << 0x0a | id;
    }

    /**
     * Copies the pool characters from the start offset in the low 16 bits up to, but not
     * including, the end offset in the high 16 bits, the encoding produced by addText. For a
     * packed value 10 | 13 << 16 it appends pool characters 10, 11 and 12.
     */
    public static final void appendTextRange(int packed, StringBuffer sb) {
        int start = packed & 0xffff;
        int end = (packed >> 16) & 0xffff;
        for (int k = start; k < end; k++)
            sb.append(MenuView.textPool.charAt(k));

    }

    /**
     * Appends the string to the shared text pool and returns its range: start offset in the low 16
     * bits, end offset in the high 16. With a pool of length 10, adding "abc" returns 10 | 13 <<
     * 16. Offsets above 65535 would not fit the 16-bit fields, and a range stays valid only until
     * clearText empties the pool.
     */
    public static final int addText(String s) {
        int offset = MenuView.textPool.length();
        MenuView.textPool.append(s);
        return offset | (MenuView.textPool.length() << 0x10);
    }

    public static final int addTextBuffer(StringBuffer sb) {
        return addText(sb.toString());
    }

    public static final int addTextNumber(int n) {
        return addText(String.valueOf(n));
    }

    /**
     * Empties the pool, which invalidates every range returned by addText so far; openScreen calls
     * it before building so each screen starts from offset 0.
     */
    private static final void clearText() {
        MenuView.textPool.setLength(0);
    }

    /**
     * A row with no label or value and flags 1, used to space sections.
     */
    private static final void addSeparator() {
        addItemPlain(MenuView.noText, MenuView.noText, 1);
    }

    /**
     * Rebuilds the rows for a screen id. Scroll and selection are reset only when a different
     * screen was built before, so rebuilding the same screen after a toggle keeps the cursor.
     * Cases that return set layout, background and back screen themselves; cases that break fall
     * through to applyLayout, which takes all of that from menus.bin.
     */
    public static final void openScreen(int screenId) {
        int busyFlags = 0;
        MenuItem[] commands = MenuView.items;
        if (screenId != MenuView.builtScreen) {
            MenuView.scrollTop = 0;
            MenuView.selected = 0;
        }
        // Rows are overwritten from index 0 on each build, so item objects are reused rather than
        // cleared.
        MenuView.itemCount = 0;
        clearText();
        switch (screenId) {
            case 1:
                // Title row, a text row and a separator, then the progress section of the status
                // lines, then the table rows for screen 1; after that music slot 0 is prepared and
                // the game is reset.
                addItemPlain(Render.titleText, MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 125), MenuView.noText, 8);
                addSeparator();
                showStatusLines(true, false, false);
                applyLayout(screenId);
                Music.prepare(0);
                Engine.resetGame();
                return;
            case 3:
                if (Game.canContinue()) {
                    // When nothing can be continued, a placeholder row with flags 4 takes index 0.
                    // This keeps the other rows at the indexes resolveAction expects for screen 3,
                    // such as index 1 for a new game and 2 for settings.
                    addItemPlain(makeTextRef((short) 10, (short) 67), MenuView.noText, 8);
                } else {
                    addItemPlain(MenuView.noText, MenuView.noText, 4);
                }
                MenuView.background = MenuView.menuBackground;
                MenuView.layout = 4;
                MenuView.backScreen = -1;
                addItemPlain(makeTextRef((short) 10, (short) 69), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 70), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 72), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 74), MenuView.noText, 8);
                // The extra row shifts the final row from index 5 to 6; resolveAction checks
                // moreGamesMode the same way to decide what indexes 5 and 6 lead to.
                if (Engine.moreGamesMode != 0)
                    addItemPlain(makeTextRef((short) 10, (short) 338), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 75), MenuView.noText, 8);
                return;
            case 4:
                MenuView.background = null;
                applyLayout(screenId);
                return;
            case 5:
                // Help pages use layout 5, no background and lead back to screen 4; only the help
                // text id differs between these cases.
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 4);
                return;
            case 6:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 5);
                return;
            case 7:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 6);
                return;
            case 8:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 3;
                // About page leads back to the main menu (3) instead of the help list.
                showAbout();
                return;
            case 9:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 1);
                return;
            case 10:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 2);
                return;
            case 11:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 3);
                return;
            case 12:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = 4;
                showHelpText((short) 7);
                return;
            case 13:
                MenuView.layout = 6;
                // Confirmation screens: showMessageId builds the text rows and two choice rows,
                // and kind 0 puts the cursor on the last row, the one with data 0.
                showMessageId((short) 94, 0);
                MenuView.background = null;
                MenuView.backScreen = 3;
                return;
            case 14:
                MenuView.layout = 6;
                showMessageId((short) 95, 0);
                MenuView.background = null;
                MenuView.backScreen = 3;
                return;
            case 15:
                MenuView.layout = 6;
                showMessageId((short) 96, 0);
                MenuView.background = null;
                MenuView.backScreen = 3;
                return;
            case 16:
                // Only the background is cleared here; rows, layout and back screen come from
                // applyLayout after the switch.
                MenuView.background = null;
                break;
            case 17:
            case 102:
                // Four rows whose positions match resolveAction for 17 and 102: 0 leaves, 1
                // toggles sound, 2 toggles music, 3 opens the language screen.
                addItemPlain(makeTextRef((short) 10, (short) 76), MenuView.noText, 0);
                addItemPlain(makeTextRef((short) 10, (short) 138), MenuView.noText, 0);
                addItemPlain(makeTextRef((short) 10, (short) 136), MenuView.noText, 0);
                addItemPlain(makeTextRef((short) 10, (short) 137), MenuView.noText, 0);
                MenuView.background = MenuView.menuBackground;
                MenuView.layout = 1;
                // Overwritten right below in both branches; 102 is reached from the in-game menu
                // (back 100) and 17 from the main menu (back 3).
                MenuView.backScreen = 0;
                if (screenId == 102) {
                    MenuView.backScreen = 100;
                    MenuView.layout = 1;
                } else {
                    MenuView.backScreen = 3;
                    MenuView.layout = 8;
                }
                // The values for rows 1 and 2 are the on/off text references from boolText, chosen
                // from the current settings.
                commands[1].value = boolText(Engine.soundEnabled);
                commands[2].value = boolText(Music.enabled);
                // Snapshot of the settings as the screen opens, not when it is rebuilt after a
                // toggle or the language screen. refreshIfChanged compares against these values
                // when the user leaves.
                if (MenuView.builtScreen != screenId && MenuView.builtScreen != 24 && MenuView.builtScreen != 119) {
                    cachedSound = Engine.soundEnabled;
                    cachedMusic = Music.enabled;
                    cachedLanguage = Engine.language;
                }
                return;
            case 18:
                addItemPlain(makeTextRef((short) 10, (short) 129), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 131), MenuView.noText, 8);
                addSeparator();
                showStatusLines(false, false, true);
                addSeparator();
                addItemPlain(makeTextRef((short) 10, (short) 127), MenuView.noText, 8);
                addItemPlain(makeTextRef((short) 10, (short) 128), MenuView.noText, 8);
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = -1;
                return;
            case 19:
                MenuView.layout = 5;
                MenuView.background = null;
                MenuView.backScreen = -1;
                MenuView.scrollTop = 0;
                MenuView.selected = 0;
                showStats();
                return;
            case 20:
                // Kind 1 puts the cursor on the choice with data 1, which resolveAction for screen
                // 20 takes as enabling music.
                showMessageId((short) 229, 1);
                MenuView.scrollTop = 0;
                MenuView.backScreen = -1;
                MenuView.layout = 4;
                MenuView.background = MenuView.menuBackground;
                return;
            case 21:
            case 22:
            case 116:
            case 310:
            case 311:
            case 312:
            case 313:
            case 506:
            case 507:
            case 508:
            case 509:
                // These ids have no rows built in code; their layout is taken entirely from
                // menus.bin by the applyLayout call after the switch.
                break;
            case 24:
            case 119:
                lastLanguage = Engine.language;
                // Screens 24 and 119 share the same table entry (24), then differ in back screen
                // and layout: 119 returns to the in-game settings 102, 24 to the main settings 17.
                applyLayout(24);
                if (screenId == 119) {
                    MenuView.backScreen = 102;
                    MenuView.layout = 1;
                    return;
                }
                MenuView.backScreen = 17;
                MenuView.layout = 6;
                MenuView.background = null;
                return;
            case 25:
                // First-run language screen: it has no back screen, and resolveAction sends it on
                // to screen 20 after saving the settings.
                applyLayout(25);
                MenuView.backScreen = -1;
                MenuView.layout = 4;
                MenuView.background = null;
                // -1 marks that no language is chosen yet on this first-run screen. changeLanguage
                // then always sees a change when a language is picked.
                Engine.language = -1;
                return;
            case 26:
                addItemPlain(makeTextRef((short) 10, (short) 340), MenuView.noText, 8);
                MenuView.backScreen = 3;
                MenuView.layout = 9;
                // Both images are reloaded only when the reload flag is set, which resolveAction
                // and toggleFrame do; any exception from loading is reported with code -1 and the
                // flag is still cleared.
                if (Engine.moreGamesReload) {
                    try {
                        Engine.moreGamesImages[0] = Image.createImage("/mg0.png");
                        Engine.moreGamesImages[1] = Image.createImage("/mg1.png");
                    } catch (Exception exception) {
                        App.reportError(exception, -1);
                    }
                    Engine.moreGamesReload = false;
                }
                // Always starts with the first image even though toggleFrame may have left
                // moreGamesFrame at 1.
                MenuView.background = Engine.moreGamesImages[0];
                return;
            case 27:
                applyLayout(screenId);
                return;
            case 28:
                MenuView.layout = 6;
                showMessageId((short) 347, 0);
                MenuView.background = null;
                MenuView.backScreen = 26;
                return;
            case 100: {
                // Cursor starts on row 1 of the in-game menu. Assignment, not OR, is used for the
                // flags of rows 1, 2 and 5, so they become 4 while the player is busy or timer 8
                // runs, and 0 otherwise, whatever the table gave them.
                MenuView.selected = 1;
                applyLayout(screenId);
                if (Player.busy || Player.timers[8] > 0)
                    busyFlags = 4;
                commands[5].flags = busyFlags;
                commands[2].flags = busyFlags;
                commands[1].flags = busyFlags;
                return;
            }
            case 101:
                applyLayout(screenId);
                showStatusLines(true, true, true);
                return;
            case 103:
                // In-game help list: a back row with data 100 and help text, a heading row, then
                // the table rows for 103.
                addItem(makeTextRef((short) 10, (short) 76), MenuView.noText, 0, 100, makeTextRef((short) 10, (short) 77));
                addItemPlain(makeTextRef((short) 10, (short) 124), MenuView.noText, 73);
                applyLayout(screenId);
                return;
            case 104:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                // In-game help pages use layout 7 and return to the help list 103; the text ids
                // match those of the main-menu help pages.
                showHelpText((short) 1);
                return;
            case 105:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 2);
                return;
            case 106:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 3);
                return;
            case 107:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 7);
                return;
            case 108:
            case 120:
                // From the in-game menu the table rows for this screen are used; from anywhere
                // else a yes/no message is shown, and 120 is then linked back to 116.
                if (MenuView.backScreen == 100) {
                    applyLayout(screenId);
                } else {
                    showMessageId((short) 146, 0);
                    if (screenId == 120)
                        MenuView.backScreen = 116;
                }
                MenuView.layout = 6;
                return;
            case 109:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 4);
                return;
            case 110:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 5);
                return;
            case 111:
                MenuView.layout = 7;
                MenuView.backScreen = 103;
                showHelpText((short) 6);
                return;
            case 112:
                MenuView.layout = 7;
                MenuView.backScreen = 100;
                // The log opens scrolled to its last entry; buildLog sets selected and scrollTop
                // itself.
                buildLog();
                return;
            case 114:
                MenuView.layout = 6;
                MenuView.scrollTop = 0;
                MenuView.backScreen = 100;
                // Kind 1 places the cursor on the choice with data 1, which resolveAction treats
                // as confirming.
                showMessageId((short) 120, 1);
                return;
            case 115:
                MenuView.scrollTop = 0;
                // The cursor is put on row 2 before the table rows are added; scrollTop is reset
                // so that row is visible.
                MenuView.selected = 2;
                applyLayout(screenId);
                return;
            case 117:
                MenuView.layout = 6;
                MenuView.scrollTop = 0;
                MenuView.backScreen = 100;
                showMessageId((short) 118, 1);
                return;
            case 118:
                MenuView.layout = 6;
                MenuView.scrollTop = 0;
                MenuView.backScreen = 100;
                showMessageId((short) 119, 1);
                return;
            case 200:
                applyLayout(screenId);
                // Game mode 0 means the debug menu was opened from the main menu, so back goes to
                // 3; otherwise it goes to the in-game menu 100.
                if (Engine.gameMode == 0)
                    MenuView.backScreen = 3;
                else
                    MenuView.backScreen = 100;
                commands[6].value = boolText(Player.debugOption6);
                commands[7].value = boolText(Game.debugOption7);
                commands[8].value = boolText(Player.debugOption8);
                commands[9].value = boolText(Player.debugOption9);
                commands[10].value = boolText(Engine.debugOption10);
                // The zoom row shows a number from the text pool instead of on/off, and flag
                // 0x2000 is ORed onto the table's flags for that row.
                commands[11].value = addText(Integer.toString(Engine.zoom));
                commands[11].flags |= 0x2000;
                commands[12].value = boolText(Engine.debugOption12);
                commands[13].value = boolText(Render.debugOption13);
                commands[14].value = boolText(Render.debugOption14);
                commands[15].value = boolText(Render.debugOption15);
                commands[16].value = boolText(Render.debugOption16);
                commands[17].value = boolText(Render.debugOption17);
                commands[18].value = boolText(Engine.debugOption18);
                commands[19].value = boolText(Render.debugOption19);
                commands[20].value = boolText(Render.debugOption20);
                commands[21].value = boolText(Render.debugOption21);
                return;
            case 201:
                MenuView.layout = 1;
                // Back row with data 0, then one row per level with data i, so row i + 1 leads
                // resolveAction to load level i + 1.
                addItemDefault(makeTextRef((short) 10, (short) 76), MenuView.noText, 0, 0);
                for (int i = 0; i < Game.levelTextIds.length; i++)
                    addItemDefault(makeTextRef((short) 11, Game.levelTextIds[i]), MenuView.noText, 0, i);

                return;
            case 203:
                // A collection is requested first so that the free and used memory figures are as
                // low as the platform allows.
                System.gc();
                applyLayout(screenId);
                // Every figure is shown in kilobytes rounded up with (n + 1023) / 1024: 1024 bytes
                // gives 1, 1025 gives 2, and 0 stays 0. Each value row also gets flag 0x2000 ORed
                // on.
                commands[1].value = addText(Integer.toString((App.freeMemory() + 1023) / 1024));
                commands[1].flags |= 0x2000;
                commands[2].value = addText(Long.toString((App.totalMemory + 1023L) / 1024L));
                commands[2].flags |= 0x2000;
                commands[3].value = addTextNumber((App.usedMemory() + 1023) / 1024);
                commands[3].flags |= 0x2000;
                commands[4].value = addText(Long.toString((App.storageSize() + 1023) / 1024));
                commands[4].flags |= 0x2000;
                commands[5].value = addText(Long.toString((App.storageFree() + 1023) / 1024));
                commands[5].flags |= 0x2000;
                commands[6].value = addTextNumber((Render.memoryRow6 + 1023) / 1024);
                commands[6].flags |= 0x2000;
                commands[7].value = addTextNumber((Render.memoryRow7 + 1023) / 1024);
                commands[7].flags |= 0x2000;
                commands[8].value = addTextNumber((Render.memoryRow8 + 1023) / 1024);
                commands[8].flags |= 0x2000;
                commands[9].value = addTextNumber((Render.memoryRow9 + 1023) / 1024);
                commands[9].flags |= 0x2000;
                tempBuffer.setLength(0);
                // Row 10 shows two figures joined by '/', and row 13 shows the sum of rows 10, 11
                // and 12 rounded up once, not the sum of their rounded values.
                tempBuffer.append((Render.memoryRow10First + 1023) / 1024);
                tempBuffer.append('/');
                tempBuffer.append((Render.memoryRow10Second + 1023) / 1024);
                commands[10].value = addText(tempBuffer.toString());
                commands[10].flags |= 0x2000;
                commands[11].value = addTextNumber((Render.memoryRow11 + 1023) / 1024);
                commands[11].flags |= 0x2000;
                commands[12].value = addTextNumber((Render.memoryRow12 + 1023) / 1024);
                commands[12].flags |= 0x2000;
                commands[13].value = addTextNumber((Render.memoryRow10First + Render.memoryRow10Second
                        + Render.memoryRow11 + Render.memoryRow12 + 1023) / 1024);
                commands[13].flags |= 0x2000;
                commands[14].value = addTextNumber((App.loadedBytes + 1023) / 1024);
                commands[14].flags |= 0x2000;
                MenuView.backScreen = 200;
                return;
            case 303:
                // Shop sub-menus 303 to 306 map to openMenu cases 6 to 9, which build the rows and
                // restore the cursor slot of the same number.
                openMenu(6);
                return;

            case 304:
                openMenu(7);
                return;

            case 305:
                openMenu(8);
                return;

            case 306:
                openMenu(9);
                return;

            case 307:
                MenuView.backScreen = 0;
                MenuView.layout = 1;
                // Setting this flag makes the sub-menus built by openMenu lead back here rather
                // than out of the menus.
                shopMenuShown = true;
                // Rows: 0 leaves (data -1), 1 is a separator, 2 to 5 open sub-menus. resolveAction
                // maps row n to screen 302 + (n - 1), so rows 2 to 5 open 303 to 306.
                addItem(makeTextRef((short) 10, (short) 258), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 97));
                addSeparator();
                addItem(makeTextRef((short) 10, (short) 266), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 321));
                addItem(makeTextRef((short) 10, (short) 267), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 322));
                addItem(makeTextRef((short) 10, (short) 241), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 241));
                addItem(makeTextRef((short) 10, (short) 238), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 238));
                return;

            case 308:
                MenuView.backScreen = 0;
                MenuView.layout = 1;
                addItem(makeTextRef((short) 10, (short) 258), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 97));
                addSeparator();
                addItemPlain(makeTextRef((short) 10, (short) 268), MenuView.noText, 73);
                // Lists shop slots 30 to 36 with their list prices. Each row's data is its slot
                // number, which resolveAction turns into currentItem. Flags 8224 equal 0x2000 |
                // 0x20.
                for (int i = 30; i <= 36; i++) {
                    CatalogEntry entry = Catalog.lookup(6, itemTypes[i], itemTypes[i + ID]);
                    addItem(makeTextRef((short) 1, entry.nameId),
                            addTextNumber(itemPrices[i]),
                            8224,
                            i,
                            makeTextRef((short) 1, entry.descriptionId));
                }
                restoreCursor(10);
                return;

            case 309: {
                MenuView.layout = 1;
                // Purchase screen for currentItem. Row 2 holds the amount as its data, and
                // resolveAction for 309 reads items[2].data as the offered price; rows must stay
                // in this order for that to hold.
                MenuView.inputMode = 5;
                MenuView.inputActive = true;
                pendingRedraw = true;
                // The shop table is split into parallel sections: type at [i], id at [i+ID], and
                // count at [i+COUNT].
                CatalogEntry entry = Catalog.lookup(6, itemTypes[currentItem], itemTypes[currentItem + ID]);
                addItemPlain(makeTextRef((short) 1, entry.nameId), MenuView.noText, 73);
                addItem(makeTextRef((short) 10, (short) 271), addTextNumber(itemPrices[currentItem]), 8193, 0, MenuView.noText);
                MenuView.inputBuffer.setLength(0);
                // A new slot starts from its list price; returning to the same slot after a
                // rejected offer keeps the last input value.
                int amount = currentItem != lastItem ? itemPrices[currentItem] : MenuView.inputValue;
                MenuView.inputBuffer.append(amount);
                addItem(makeTextRef((short) 10, (short) 272), MenuView.noText, 16, amount, makeTextRef((short) 1, entry.descriptionId));
                addItemPlain(MenuView.noText, MenuView.noText, 9);
                addItemPlain(MenuView.noText, MenuView.noText, 73);
                addItem(makeTextRef((short) 10, (short) 273), MenuView.noText, 8, 0, makeTextRef((short) 1, entry.descriptionId));
                addItem(makeTextRef((short) 10, (short) 274), MenuView.noText, 8, 0, makeTextRef((short) 1, entry.descriptionId));
                return;
            }
            case 400:
                MenuView.layout = 7;
                // Title rows come first and each gets flag 8 ORed onto it; the loop covers every
                // row present so far, which are only title rows because the item count was reset
                // at the top.
                MenuView.addWrappedText(0, titleBuffer);
                for (int c = 0; c < MenuView.itemCount; c++) {
                    commands[c].flags |= 8;
                }

                addItemPlain(MenuView.noText, MenuView.noText, 73);
                MenuView.addWrappedText(MenuView.itemCount, bodyBuffer);
                // Extra details are added for category 6 entries only: weapons (kind 1) other than
                // index 4 get weapon details, kind 7 gets card details for its index, and kind 0
                // index 10 gets card details for -1.
                if (currentEntry.category == 6) {
                    if (currentEntry.kind == 1 && currentEntry.index != 4) {
                        addItemPlain(MenuView.noText, MenuView.noText, 73);
                        MenuView.addWrappedText(MenuView.itemCount, ItemInfo.weaponDetails(currentEntry.index));
                        return;
                    }
                    if (currentEntry.kind == 7) {
                        addItemPlain(MenuView.noText, MenuView.noText, 73);
                        MenuView.addWrappedText(MenuView.itemCount, ItemInfo.cardDetails(currentEntry.index));
                        return;
                    }
                    if (currentEntry.kind == 0 && currentEntry.index == 10) {
                        addItemPlain(MenuView.noText, MenuView.noText, 73);
                        MenuView.addWrappedText(MenuView.itemCount, ItemInfo.cardDetails(-1));
                    }
                }
                return;
            case 500:
                // Inventory hub: back row with data 100, a row with data 0, a heading, then the
                // table rows; resolveAction returns each row's data as the next screen.
                addItem(makeTextRef((short) 10, (short) 76), MenuView.noText, 0, 100, makeTextRef((short) 10, (short) 77));
                addItem(makeTextRef((short) 10, (short) 97), MenuView.noText, 0, 0, makeTextRef((short) 10, (short) 98));
                addItemPlain(makeTextRef((short) 10, (short) 99), MenuView.noText, 73);
                applyLayout(screenId);
                restoreCursor(4);
                return;
            case 501:
                applyLayout(screenId);
                // The table row at index 2 is replaced by a heading. Weapons are then added for
                // each bit 0 to 10 set in ownedWeapons; the equipped one gets flag 2048, and every
                // weapon row gets 0x20 and 0x2000.
                restoreCursor(1);
                commands[2].setPlain(makeTextRef((short) 10, (short) 234), MenuView.noText, 73);
                for (int c = 0; c < 11; c++) {
                    if ((Player.ownedWeapons & 1 << c) != 0) {
                        int flags = 0;
                        CatalogEntry entry = Catalog.lookup(6, 1, c);
                        if (Player.stats.weapon == c)
                            flags = 2048;
                        // weaponData holds ten entries per weapon, and entry 5 names the ammo
                        // type; 0 shows Engine.unlimitedText instead of an ammo count. For weapon
                        // 3 the ammo type is read at index 35.
                        int index = c * 10;
                        Engine.scratch.setLength(0);
                        if (ItemInfo.weaponData[index + 5] != 0)
                            Engine.scratch.append(Player.ammo[ItemInfo.weaponData[index + 5]]);
                        else
                            Engine.scratch.append(Engine.unlimitedText);
                        addItem(makeTextRef((short) 1, entry.nameId), addTextBuffer(Engine.scratch), flags | 0x20 | 0x2000, c, makeTextRef((short) 1, entry.descriptionId));
                    }
                }

                return;
            case 502:
                applyLayout(screenId);
                restoreCursor(0);
                commands[2].setPlain(makeTextRef((short) 10, (short) 240), MenuView.noText, 73);
                for (int c = 0; c < 9; c++) {
                    int name = MenuView.noText;
                    int contents = MenuView.noText;
                    boolean add = false;
                    int flags = 0;
                    if (c == Player.selectedVehicle)
                        flags = 2048;
                    // Vehicle 0 is always listed, with fixed text and without the 0x20 flag;
                    // vehicles 1 to 8 appear only when their bit in ownedVehicles is set.
                    if (c == 0) {
                        name = makeTextRef((short) 10, (short) 247);
                        contents = makeTextRef((short) 10, (short) 248);
                        add = true;
                    } else if ((Player.ownedVehicles & 1 << c) != 0) {
                        flags |= 0x20;
                        CatalogEntry entry = Catalog.lookup(6, 2, c);
                        name = makeTextRef((short) 1, entry.nameId);
                        contents = makeTextRef((short) 1, entry.descriptionId);
                        add = true;
                    }
                    if (add)
                        addItem(name, MenuView.noText, flags, c, contents);
                }

                return;
            case 503:
                applyLayout(screenId);
                restoreCursor(2);
                commands[2].setPlain(makeTextRef((short) 10, (short) 237), MenuView.noText, 73);
                // Inventory ids 0 to 9 with a count above zero are listed with that count as the
                // value; ids 10 to 14 are shown on screen 504 instead.
                for (int c = 0; c < 10; c++) {
                    byte level;
                    if ((level = Player.inventory[c]) > 0) {
                        Engine.scratch.setLength(0);
                        Engine.scratch.append(level);
                        CatalogEntry entry = Catalog.lookup(6, 0, c);
                        addItem(makeTextRef((short) 1, entry.nameId), addTextBuffer(Engine.scratch), 8224, c, makeTextRef((short) 1, entry.descriptionId));
                    }
                }

                return;
            case 504: {
                applyLayout(screenId);
                restoreCursor(3);
                commands[2].setPlain(makeTextRef((short) 10, (short) 243), MenuView.noText, 73);
                // Rows 3 and 4 from the table are replaced by the weapon class and resistance
                // entries; prepareItem and resolveAction treat cursor 3 and 4 as these two fixed
                // rows.
                CatalogEntry entry = Catalog.lookup(6, 9, Player.weaponClass);
                commands[3].set(makeTextRef((short) 1, entry.titleId), MenuView.noText, 32, Player.weaponClass, makeTextRef((short) 1, entry.descriptionId));
                CatalogEntry entry1 = Catalog.lookup(6, 7, Player.resistance());
                commands[4].set(makeTextRef((short) 1, entry1.titleId), MenuView.noText, 32, 0, makeTextRef((short) 1, entry1.descriptionId));
                for (int c = 10; c < 15; c++) {
                    byte level;
                    if ((level = Player.inventory[c]) > 0) {
                        CatalogEntry entry2 = Catalog.lookup(6, 0, c);
                        addItem(makeTextRef((short) 1, entry2.nameId), addTextNumber(level), 8224, c, makeTextRef((short) 1, entry2.descriptionId));
                    }
                }

                return;
            }
            case 505: {
                // Confirmation before using item pendingValue: the item's name is loaded into
                // scratch and passed as the first parameter of message 250.
                CatalogEntry entry = Catalog.lookup(6, 0, pendingValue);
                Engine.scratch.setLength(0);
                Engine.loadText((short) 1, entry.nameId, Engine.scratch);
                Engine.clearParams();
                Engine.addParam(Engine.scratch);
                showMessageId((short) 250, 1);
                MenuView.layout = 6;
                MenuView.scrollTop = 0;
                return;
            }
            default:
                return;
        }

        // Reached only by cases that break; screens without a table entry end in App.fail(29).
        applyLayout(screenId);

    }

    /**
     * Maps rows 2 to 6 of the language screens to languages 0 to 4 (row minus 2) and reloads text
     * modules 11 and 10 only when the language actually changes. Other rows and screens do
     * nothing.
     */
    public static final void changeLanguage(int screenId, int index) {

        switch (screenId) {
            case 24:
            case 25:
            case 119:
                if (index >= 2 && index <= 6) {
                    byte language = Engine.language;
                    switch (index) {
                        case 2:
                            language = 0;
                            break;

                        case 3:
                            language = 1;
                            break;

                        case 4:
                            language = 2;
                            break;

                        case 5:
                            language = 3;
                            break;

                        case 6:
                            language = 4;
                            break;

                        default:
                            break;
                    }
                    if (Engine.language != language) {
                        Engine.language = language;
                        // Module 11 is reloaded before module 10, and cachedLanguage is cleared
                        // between them. Both modules must hold text in the new language before any
                        // screen is rebuilt.
                        Engine.unloadTexts(11);
                        Engine.loadTexts(11);
                        Engine.unloadTexts(10);
                        // makes refreshIfChanged see a change
                        cachedLanguage = -1;
                        Engine.loadTexts(10);
                        languageChanged = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the more-games screen 26, flips moreGamesFrame between 0 and 1, shows that image and
     * marks the images for reloading; returns whether the screen handled the call.
     */
    public static final boolean toggleFrameKey(int screenId) {
        if (screenId == 26) {
            if (Engine.moreGamesFrame == 0)
                Engine.moreGamesFrame++;
            else
                Engine.moreGamesFrame = 0;
            MenuView.background = Engine.moreGamesImages[Engine.moreGamesFrame];
            Engine.moreGamesReload = true;
            return true;
        }
        return false;
    }

    /**
     * Same behaviour as toggleFrameKey: on screen 26 the frame alternates 0 and 1 and the result
     * is true, on any other screen nothing changes and the result is false.
     */
    public static final boolean toggleFrame(int screenId) {
        if (screenId == 26) {
            if (Engine.moreGamesFrame == 0)
                Engine.moreGamesFrame++;
            else
                Engine.moreGamesFrame = 0;
            MenuView.background = Engine.moreGamesImages[Engine.moreGamesFrame];
            Engine.moreGamesReload = true;
            return true;
        }
        return false;
    }

    /**
     * Maps a command chosen on a screen to the next screen id. 0 leaves the menus, and -1 means
     * the state was changed directly. data is the chosen row's data, and stays 0 for rows
     * without a label.
     */
    public static final int resolveAction(int screenId, int commandIdx) {
        // For table-built screens the row data is the target screen id, since applyLayout stores
        // the high half of the entry's second int there.
        int data = 0;
        if (MenuView.items[commandIdx].label != MenuView.noText)
            data = MenuView.items[commandIdx].data;
        int cursorSlot = 0;
        switch (screenId) {
            case 1:
                // While an engine command is still running, screen 18 is shown instead of running
                // the pending command.
                if (Engine.commandBusy)
                    return 18;
                Engine.runCommand(pendingCommand, true);
                return 0;

            case 3:
                if (commandIdx == 0) {
                    // Continue: resetState(false) starts the save task, and the break leads to a
                    // result of 0, leaving the menus.
                    resetState(false);
                    break;
                }
                if (commandIdx == 1) {
                    // The status line is shown with the now-empty scratch text. A new game goes
                    // through the overwrite warning 14 when a save exists, or straight to
                    // difficulty selection 16.
                    Engine.scratch.setLength(0);
                    Engine.showStatus(Engine.scratch.toString());
                    if (Game.saveExists())
                        return 14;
                    return 16;
                }
                if (commandIdx == 2)
                    return 17;
                if (commandIdx == 3)
                    return 4;
                if (commandIdx == 4)
                    return 8;
                if (commandIdx == 5) {
                    // Index 5 is the more-games row only when that mode is on; the frame starts at
                    // 0 and the images are reloaded on the next build of 26. Otherwise index 5 is
                    // the last row and leads to the exit confirmation 13.
                    if (Engine.moreGamesMode != 0) {
                        Engine.moreGamesFrame = 0;
                        Engine.moreGamesReload = true;
                        return 26;
                    }
                    return 13;
                }
                if (commandIdx == 6 && Engine.moreGamesMode != 0)
                    return 13;
                break;

            case 4:
                switch (commandIdx) {
                    case 0:
                        return MenuView.backScreen;

                    case 1:
                        return 9;

                    case 2:
                        return 10;

                    case 3:
                        return 11;

                    case 4:
                        return 12;

                    case 5:
                        return 5;

                    case 6:
                        return 7;

                    case 7:
                        return 6;

                    case 8:
                        // Row 8 changes engine state directly, so -1 tells the caller no screen
                        // follows.
                        Engine.setState(14);
                        return -1;

                    default:
                        break;
                }
                break;

            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
                return 4;

            case 8:
                return 3;

            case 13:
                if (data == 1) {
                    // Data 1 is the confirming choice added by showMessage; after exit is
                    // requested, 13 is returned so the screen stays put.
                    App.instance.exit();
                    return 13;
                }
                return 3;

            case 14:
                if (data == 1) {
                    // Confirmed overwrite: progress and game state are reset and both save parts
                    // cleared before difficulty selection.
                    Engine.clearProgress();
                    Engine.resetGame();
                    Game.clearSave(true, true);
                    return 16;
                }
                return 3;

            case 16:
                switch (commandIdx) {
                    case 2:
                        // Rows 2, 3 and 4 set difficulty 1, 2 and 4; any other row keeps the
                        // current difficulty. resetState(true) then resets the player and session,
                        // and the break gives 0.
                        Game.difficulty = 1;
                        break;
                    case 3:
                        Game.difficulty = 2;
                        break;
                    case 4:
                        Game.difficulty = 4;
                        break;
                    default:
                        break;
                }
                Engine.prepareNewGame();
                resetState(true);
                break;

            case 17:
            case 102:
                switch (commandIdx) {
                    case 0:
                        // Leaving settings: any difference from the opening snapshot is reported
                        // by refreshIfChanged, wrapped in two App.toggleBusy calls.
                        App.toggleBusy();
                        refreshIfChanged();
                        App.toggleBusy();
                        return MenuView.backScreen;

                    case 1:
                        Engine.soundEnabled = !Engine.soundEnabled;
                        if (Engine.soundEnabled) {
                            // Enabling sound plays sound 0 as audible feedback; the row text is
                            // then updated so the rebuild shows the new state.
                            Engine.playSound(0, 0, 500);
                        }
                        MenuView.items[commandIdx].value = boolText(Engine.soundEnabled);
                        break;
                    case 2:
                        Music.enabled = !Music.enabled;
                        if (Music.enabled) {
                            Music.load();
                            // Back screen 100 means the settings were opened in game, so music 3
                            // starts; otherwise the menu music 1 starts.
                            if (MenuView.backScreen == 100)
                                Music.play(3, 0);
                            else
                                Music.play(1, 1);
                        } else {
                            Music.stop();
                            Music.unload();
                        }
                        MenuView.items[commandIdx].value = boolText(Music.enabled);
                        break;
                    case 3:
                        if (screenId == 17)
                            return 24;
                        return 119;
                    default:
                        break;
                }
                // Returning the active screen rebuilds settings in place; the snapshot in
                // openScreen is not retaken because the built screen is the same.
                return MenuView.activeScreen;

            case 18:
                return 19;

            case 19:
                Engine.setState(14);
                return 0;

            case 20:
                if (data == 1) {
                    Music.enabled = true;
                    Music.load();
                    Music.play(1, 1);
                }
                return 3;

            case 21:
                if (data == 0) {
                    // Data 0 starts task 259 with status text 282 and leaves the menus; any other
                    // choice leads to screen 22.
                    Engine.startTask(259, (short) 10, (short) 282);
                    return 0;
                }
                return 22;

            case 22:
                if (data == 0) {
                    // Restores the three backed-up state values before reloading and restoring the
                    // player, then sets state 3 and leaves the menus. Any other choice leaves the
                    // game and shows the main menu.
                    Engine.stateFirst = Engine.backupFirst;
                    Engine.stateSecond = Engine.backupSecond;
                    Engine.stateThird = Engine.backupThird;
                    Engine.reload(true);
                    Player.restore();
                    Engine.setState(3);
                    return 0;
                }
                Engine.leaveGame(false, false);
                return 3;

            case 24:
            case 119:
                if (commandIdx >= 2 && commandIdx <= 6) {
                    // Only the five language rows apply a language; other rows just return. The
                    // view is refreshed in both cases.
                    Engine.applyLanguage();
                    languageChanged = false;
                }
                Game.refreshView();
                return MenuView.backScreen;

            case 25:
                if (commandIdx >= 2 && commandIdx <= 6) {
                    Engine.applyLanguage();
                    languageChanged = false;
                }
                // The first-run language choice is saved at once; a failed save ends the app with
                // code 57. Screen 20 follows.
                if (!App.instance.saveSettings())
                    App.fail(57);
                Game.refreshView();
                return 20;

            case 26:
                // Mode 1 opens screen 27 and mode 2 the confirmation 28; any other mode gives 0
                // and leaves the menus.
                if (Engine.moreGamesMode == 1) {
                    return 27;
                }
                if (Engine.moreGamesMode == 2) {
                    return 28;
                }
                break;

            case 27:
                Engine.moreGamesFrame = 0;
                return 26;

            case 28:
                if (data == 1) {
                    try {
                        // Data 1 asks the platform to open moreGamesUrl; a failure there is
                        // ignored, and the app exits either way.
                        App.instance.platformRequest(Engine.moreGamesUrl);
                    } catch (Exception ignored) {
                    }
                    App.instance.exit();
                    return 13;
                }
                Engine.moreGamesFrame = 0;
                return 26;

            case 100:
                // Cleared first so screens opened from here lead back to the game; only row 10
                // sets 100 so its target returns to this menu.
                MenuView.backScreen = 0;
                if (commandIdx == 3) {
                    Engine.startTask(131, (short) 10, (short) 282);
                    return 0;
                }
                if (commandIdx == 4) {
                    // Row 4 saves: with an existing save the overwrite confirmation 114 is shown,
                    // otherwise screen 115.
                    if (Game.saveExists())
                        return 114;
                    return 115;
                }
                if (commandIdx == 5) {
                    // Row 5 sets engine state 5 and then, like every other row, returns its table
                    // data as the next screen.
                    Engine.setState(5);
                } else if (commandIdx == 10) {
                    MenuView.backScreen = 100;
                }
                return data;

            case 101:
                if (commandIdx == 0)
                    return 100;
                return 101;

            case 103:
                switch (commandIdx) {
                    case 0:
                        return MenuView.backScreen;

                    case 2:
                        return 104;

                    case 3:
                        return 105;

                    case 4:
                        return 106;

                    case 5:
                        return 107;

                    case 6:
                        return 109;

                    case 7:
                        return 111;

                    case 8:
                        return 110;

                    case 9:
                        Engine.setState(14);
                        return -1;

                    default:
                        break;
                }
                break;

            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 110:
            case 111:
                return 103;

            case 108:
            case 120:
                if (MenuView.backScreen == 100) {
                    // Opened from the in-game menu: data 0 starts task 7 and leaves, data 2 goes
                    // back, and anything else leaves the game for the main menu. Opened elsewhere,
                    // only data 1 leaves the game.
                    if (data == 0) {
                        Engine.startTask(7, (short) 10, (short) 282);
                        return 0;
                    }
                    if (data == 2)
                        return MenuView.backScreen;
                    Engine.leaveGame(false, false);
                } else {
                    if (data != 1)
                        return MenuView.backScreen;
                    Engine.leaveGame(false, false);
                }
                return 3;

            case 112:
                return 100;

            case 114:
                if (data == 1) {
                    // Confirmed overwrite starts the save task and shows popup 281; the break
                    // gives 0, closing the menus.
                    Engine.startSaveTask(Engine.saveTaskId(), (short) 10, (short) 280, true);
                    Popup.show((short) 10, (short) 281);
                    break;
                }
                return 100;

            case 115:
                return MenuView.backScreen;

            case 116:
                // Uses the data of the chosen row even when it has no label, unlike the data local
                // above.
                switch (MenuView.items[commandIdx].data) {
                    case 0:
                        if (Game.saveExists()) {
                            Engine.startSaveTask(Engine.saveTaskId(), (short) 10, (short) 280, true);
                            break;
                        }
                        return 115;

                    case 1:
                        Engine.startSaveTask(2, (short) 10, (short) 280, true);
                        break;

                    case 2:
                        return 120;

                    default:
                        break;
                }
                break;

            case 117:
                if (data == 1) {
                    Engine.startSaveTask(2, (short) 10, (short) 280, true);
                    Popup.show((short) 10, (short) 281);
                    break;
                }
                return 100;

            case 118:
                if (data == 1) {
                    Engine.startTask(67, (short) 10, (short) 282);
                    return 118;
                }
                return 100;

            case 200:
                // Any action on the debug screen marks debug use, including leaving it.
                Engine.debugUsed = true;
                switch (commandIdx) {
                    case 0:
                        return MenuView.backScreen;

                    case 1:
                        return 203;

                    case 2:
                        return 201;

                    case 3:
                        // Adds the exact gap to the next level's experience; with 900 of 1000 it
                        // adds 100.
                        Player.addExperience(Player.nextExperience - Player.experience);
                        return 200;

                    case 4:
                        // 2047 sets bits 0 to 10 and 511 sets bits 0 to 8, the same ranges screens
                        // 501 and 502 scan for owned weapons and vehicles.
                        Player.ownedWeapons = 2047;
                        Player.ownedVehicles = 511;
                        for (int i = 0; i < 7; i++)
                            Player.addItem(3, i, 10);

                        for (int i = 0; i < 15; i++) {
                            Player.addItem(0, i, 5);
                            // Set to 0 on each pass, so the counter is 0 once the loop ends.
                            Engine.cheatCounter = 0;
                        }

                        Player.addItem(4, 0, 1000);
                        Player.cheatsUsed = true;
                        return 200;

                    case 5:
                        Game.revealArea(0, 0, 32, 32);
                        return 200;

                    case 6:
                        Player.debugOption6 = !Player.debugOption6;
                        return 200;

                    case 7:
                        Game.debugOption7 = !Game.debugOption7;
                        return 200;

                    case 8:
                        Player.debugOption8 = !Player.debugOption8;
                        Game.refreshView();
                        return 200;

                    case 9:
                        Player.debugOption9 = !Player.debugOption9;
                        return 200;

                    case 10:
                        Engine.debugOption10 = !Engine.debugOption10;
                        return 200;

                    case 11: {
                        int zoom;
                        // Zoom cycles from 2 up to 15 and then wraps: 15 becomes 16, which is over
                        // 15, so 2 is used.
                        if ((zoom = Engine.zoom + 1) > 15) {
                            zoom = 2;
                        }
                        Engine.setZoom(zoom);
                        Game.refreshView();
                        return 200;
                    }

                    case 12:
                        Engine.debugOption12 = !Engine.debugOption12;
                        return 200;

                    case 13:
                        Render.debugOption13 = !Render.debugOption13;
                        return 200;

                    case 14:
                        Render.debugOption14 = !Render.debugOption14;
                        return 200;

                    case 15:
                        Render.debugOption15 = !Render.debugOption15;
                        return 200;

                    case 16:
                        Render.debugOption16 = !Render.debugOption16;
                        return 200;

                    case 17:
                        Render.debugOption17 = !Render.debugOption17;
                        return 200;

                    case 18:
                        Engine.debugOption18 = !Engine.debugOption18;
                        return 200;

                    case 19:
                        Render.debugOption19 = !Render.debugOption19;
                        return 200;

                    case 20:
                        Render.debugOption20 = !Render.debugOption20;
                        return 200;

                    case 21:
                        Render.debugOption21 = !Render.debugOption21;
                        return 200;

                    case 22:
                        Player.resetForMode(Engine.gameMode);
                        // Resets the player for the current game mode and sets the active screen
                        // to 0.
                        MenuView.activeScreen = 0;
                        return 200;

                    default:
                        break;
                }
                break;

            case 201:
                if (commandIdx == 0)
                    return MenuView.backScreen;
                Game.levelState = 0;
                // Row n carries data n - 1, so row 1 loads level 1.
                Engine.loadLevel(1 + data, false);
                return 0;

            case 203:
                return 200;

            case 303:
                // The shop sub-menus fall through on purpose: each case sets cursorSlot only if no
                // earlier case did, so 303 uses slot 6, 304 slot 7, 305 slot 8, 308 slot 10 and
                // 306 slot 9. For 304 the check finds 0 and sets 7, and the later checks skip.
                cursorSlot = 6;
            case 304:
                if (cursorSlot == 0)
                    cursorSlot = 7;
            case 305:
                if (cursorSlot == 0)
                    cursorSlot = 8;
            case 308:
                if (cursorSlot == 0)
                    cursorSlot = 10;
            case 306: {
                if (cursorSlot == 0)
                    cursorSlot = 9;
                saveCursor(cursorSlot);
                if (commandIdx == 0) {
                    // Leaving the shop without a purchase restores the snapshot taken before it
                    // opened; the snapshot is dropped either way.
                    if (!itemBought && previousScreen != null) {
                        Game.restore(previousScreen);
                    }
                    previousScreen = null;
                    return MenuView.backScreen;
                }
                byte type = itemTypes[data];
                byte id = itemTypes[data + ID];
                MenuView.backScreen = screenId;
                // Health item type 5 id 2 cannot be bought at full health, so screen 506 is shown
                // instead of the purchase screen.
                if (type == 5 && id == 2 && Player.stats.health == Player.stats.maxHealth)
                    return 506;
                currentItem = data;
                return 309;
            }

            case 307:
                if (commandIdx == 0) {
                    if (!itemBought && previousScreen != null) {
                        Game.restore(previousScreen);
                    }
                    previousScreen = null;
                    return MenuView.backScreen;
                }
                return 302 + (commandIdx - 1);

            case 309: {
                MenuItem item = MenuView.items[2];
                // Recorded before the checks, so a rejected offer returns to 309 with the typed
                // amount kept.
                lastItem = currentItem;
                if (Player.money < item.data)
                    return 310;
                byte type = itemTypes[currentItem];
                byte id = itemTypes[currentItem + ID];
                // A count of 99 in ammo (type 3) or inventory (type 0) is the cap, and screen 313
                // is shown instead of buying.
                if (type == 3 && Player.ammo[id] == 99 || type == 0 && Player.inventory[id] == 99)
                    return 313;
                int price = item.data;
                short listPrice = itemPrices[currentItem];
                byte count = itemTypes[currentItem + COUNT];
                if (price == 0)
                    return 312;
                // The offer must reach the scaled list price, with integer division: list price
                // 200 at 75 percent needs 150, so 150 is accepted and 149 rejected; list price 199
                // at 75 percent needs 149. A price of 0 has already been rejected above.
                if (listPrice * scalePercent / 100 <= price) {
                    applyItemChange(type, id, price, count);
                    return 311;
                }
                return 312;
            }

            case 310:
                return 309;

            case 311:
                // Marks the visit as a purchase so leaving the shop keeps the new state.
                itemBought = true;
                return MenuView.backScreen;

            case 312:
                return 309;

            case 313:
                return MenuView.backScreen;

            case 400:
                return MenuView.backScreen;

            case 500:
                saveCursor(4);
                return data;

            case 501:
                saveCursor(1);
                if (commandIdx > 1) {
                    // Rows 0 and 1 return their data as the next screen; later rows equip the
                    // weapon in their data and close the menus.
                    Player.equipWeapon((short) data);
                    return 0;
                }
                return data;

            case 502:
                saveCursor(0);
                if (commandIdx > 1) {
                    // Picking a vehicle rebuilds 502 so the new selection mark shows.
                    Player.selectVehicle((short) data);
                    MenuView.activeScreen = 0;
                    return 502;
                }
                return data;

            case 503:
                saveCursor(2);
                if (commandIdx > 1) {
                    // The item id is kept for screen 505, which asks for confirmation and then
                    // uses it.
                    pendingValue = (byte) data;
                    MenuView.backScreen = 503;
                    return 505;
                }
                return data;

            case 504:
                saveCursor(3);
                if (commandIdx <= 1)
                    return data;
                // Rows 3 and 4 are the fixed weapon class and resistance rows, and data of 256 or
                // more also stays on 504; item 14 opens level selection 201 instead of the
                // confirmation.
                if (commandIdx != 3 && commandIdx != 4 && data < 256) {
                    if (data == 14) {
                        MenuView.backScreen = 504;
                        return 201;
                    }
                    pendingValue = (byte) data;
                    MenuView.backScreen = 504;
                    return 505;
                }
                return 504;

            case 505:
                if (data == 1) {
                    // The game is saved right after use. When the phase is not 2 the menus close;
                    // otherwise a failed use picks a message: items 0 and 1 give 506, 10 gives
                    // 509, 11 gives 507 and any other gives 508.
                    boolean success = Player.useItem((short) pendingValue);
                    Game.save(true);
                    if (Engine.phase != 2)
                        return 0;
                    if (!success) {
                        if (pendingValue != 1 && pendingValue != 0) {
                            if (pendingValue == 10)
                                return 509;
                            if (pendingValue == 11)
                                return 507;
                            return 508;
                        }
                        return 506;
                    }
                }
                return MenuView.backScreen;

            case 506:
            case 507:
            case 508:
            case 509:
                return MenuView.backScreen;

            default:
                break;
        }
        return 0;
    }

    /**
     * Takes the paid amount from the type-4 currency, then grants the item. Ammo types 3, 4 and 5
     * also grant weapons 10, 9 and 8 when that weapon is not owned, and weapons 5 and 6 come
     * with 20 rounds of ammo type 2.
     */
    private static void applyItemChange(int type, int id, int price, int count) {
        // The price is taken as a negative amount of type 4, then the table's count of the item is
        // granted.
        Player.grantItem(4, 0, -price, false);
        Player.grantItem(type, id, count, false);
        // Bought weapons are recorded so openMenu case 6 stops offering them even before they show
        // in ownedWeapons.
        if (type == 1)
            Player.boughtWeapons |= 1 << id;
        if (type == 3 && id == 3 && (Player.ownedWeapons & 1 << 10) == 0)
            Player.grantItem(1, 10, 1, false);
        else if (type == 3 && id == 4 && (Player.ownedWeapons & 1 << 9) == 0)
            Player.grantItem(1, 9, 1, false);
        else if (type == 3 && id == 5 && (Player.ownedWeapons & 1 << 8) == 0)
            Player.grantItem(1, 8, 1, false);
        else if (type == 1 && (id == 5 || id == 6))
            Player.grantItem(3, 2, 20, false);
    }

    /**
     * Drops the menu and more-games images. A full reset also clears the session, save, timers and
     * player counters, resets the game and sets engine state 8; a partial one only starts the save
     * task.
     */
    private static final void resetState(boolean full) {
        MenuView.background = null;
        MenuView.menuBackground = null;
        Engine.moreGamesImages[0] = null;
        Engine.moreGamesImages[1] = null;
        if (full) {
            Engine.sessionText.setLength(0);
            Game.clearSave(true, true);
            Game.playTime = 0;
            Game.pauseTime = 0;
            Engine.sessionCounter = 0;
            Engine.gameMode = 0;
            Engine.sessionStage = 0;
            Player.reset();
            Player.encounters = 0;
            Player.stepsTaken = 0;
            Player.itemsFound = 0;
            Player.itemsUsed = 0;
            Player.timeBonus = 0;
            Player.comboCount = 0;
            Engine.resetGame();
            Engine.setState(8);
            return;
        }
        Engine.startSaveTask(Engine.saveTaskId(), (short) 10, (short) 280, false);
    }

    /**
     * Builds one shop sub-menu: a back row, a separator, then the rows for the chosen group, and
     * finally the cursor saved for that group. Each item row stores its shop slot as data, which
     * resolveAction and prepareItem read back.
     */
    private static final void openMenu(int menu) {
        MenuView.layout = 1;
        // Within the shop menu the back row leads to 307; opened on its own it leads out of the
        // menus.
        if (shopMenuShown) {
            MenuView.backScreen = 307;
            addItem(makeTextRef((short) 10, (short) 76), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 77));
        } else {
            MenuView.backScreen = 0;
            addItem(makeTextRef((short) 10, (short) 258), MenuView.noText, 0, -1, makeTextRef((short) 10, (short) 97));
        }
        addSeparator();
        switch (menu) {
            case 6: {
                addItemPlain(makeTextRef((short) 10, (short) 234), MenuView.noText, 73);
                int count = 0;
                // Weapon slots 0 and 1 are hidden when already owned or bought. Weapon 1 is also
                // hidden when weapon 7 (bit 0x80) is owned, and weapon 5 when weapon 6 (bit 0x40)
                // is owned. Other item types are always listed.
                for (int slot = 0; slot <= 1; slot++) {
                    byte type = itemTypes[slot];
                    byte id = itemTypes[slot + ID];
                    if (type == 1) {
                        switch (id) {
                            case 1:
                                if ((Player.ownedWeapons & 0x80) != 0)
                                    continue;
                                break;
                            case 5:
                                if ((Player.ownedWeapons & 0x40) != 0)
                                    continue;
                                break;
                            default:
                                break;
                        }
                        if ((Player.ownedWeapons & 1 << id) != 0 || (Player.boughtWeapons & 1 << id) != 0)
                            continue;
                    }
                    count++;
                    CatalogEntry entry = Catalog.lookup(6, type, id);
                    Engine.scratch.setLength(0);
                    Engine.scratch.append(itemPrices[slot]);
                    addItem(makeTextRef((short) 1, entry.nameId),
                            addTextBuffer(Engine.scratch), 8224,
                            slot,
                            makeTextRef((short) 1, entry.descriptionId));
                }
                // When both weapons are hidden, a placeholder row with flags 9 is shown instead.
                if (count == 0)
                    addItemPlain(makeTextRef((short) 10, (short) 262), MenuView.noText, 9);
                addSeparator();
                addItemPlain(makeTextRef((short) 10, (short) 246), MenuView.noText, 73);
                for (int slotIndex = 2; slotIndex <= 6; slotIndex++) {
                    CatalogEntry entry;
                    // Ammo types 3, 4 and 5 are shown under the catalog entries of weapons 10, 9
                    // and 8, the weapons applyItemChange grants with them; a heading row is
                    // inserted before the first of them.
                    if (itemTypes[slotIndex] == 3 && itemTypes[slotIndex + ID] == 3) {
                        addSeparator();
                        addItemPlain(makeTextRef((short) 10, (short) 323), MenuView.noText, 73);
                        entry = Catalog.lookup(6, 1, 10);
                    } else if (itemTypes[slotIndex] == 3 && itemTypes[slotIndex + ID] == 4) {
                        entry = Catalog.lookup(6, 1, 9);
                    } else if (itemTypes[slotIndex] == 3 && itemTypes[slotIndex + ID] == 5) {
                        entry = Catalog.lookup(6, 1, 8);
                    } else {
                        entry = Catalog.lookup(6, itemTypes[slotIndex], itemTypes[slotIndex + ID]);
                    }
                    int flag = 8224;
                    int label = makeTextRef((short) 1, entry.nameId);
                    Engine.scratch.setLength(0);
                    Engine.appendText(label, Engine.scratch);
                    // When a slot grants more than one unit, the label becomes text 263 with the
                    // name and count as parameters, built in tempBuffer and added to the pool, and
                    // the flags change from 8224 to 12320, which adds 0x1000.
                    if (itemTypes[slotIndex + COUNT] > 1) {
                        tempBuffer.setLength(0);
                        Engine.clearParams();
                        Engine.addParam(Engine.scratch);
                        Engine.addIntParam(itemTypes[slotIndex + COUNT]);
                        Engine.loadText((short) 10, (short) 263, tempBuffer);
                        label = addTextBuffer(tempBuffer);
                        flag = 12320;
                    }
                    Engine.scratch.setLength(0);
                    Engine.scratch.append(itemPrices[slotIndex]);
                    addItem(label,
                            addTextBuffer(Engine.scratch),
                            flag,
                            slotIndex,
                            makeTextRef((short) 1, entry.descriptionId));
                }
                addSeparator();
                addItemPlain(makeTextRef((short) 10, (short) 4), MenuView.noText, 73);
                for (int k = 7; k <= 8; k++) {
                    CatalogEntry entry = Catalog.lookup(6, itemTypes[k], itemTypes[k + ID]);
                    // Slots 7 and 8 are listed unless they are type 7 items whose id is not above
                    // Player.extraLevel.
                    if (itemTypes[k] != 7 || Player.extraLevel < itemTypes[k + ID]) {
                        Engine.scratch.setLength(0);
                        Engine.scratch.append(itemPrices[k]);
                        addItem(makeTextRef((short) 1, entry.nameId), addTextBuffer(Engine.scratch), 8224, k, makeTextRef((short) 1, entry.descriptionId));
                    }
                }
                restoreCursor(6);
                return;
            }
            case 7: {
                addItemPlain(makeTextRef((short) 10, (short) 264), MenuView.noText, 73);
                boolean twoRounds = Engine.gameMode == 2;
                for (int slotIndex = 26; slotIndex <= 29; slotIndex++) {
                    CatalogEntry entry;
                    // Non-kind-0 entries are always listed. For kind 0, index 13 appears only in
                    // game mode 2 and index 12 only outside it; other indexes always appear.
                    if ((entry = Catalog.lookup(6, itemTypes[slotIndex], itemTypes[slotIndex + ID])).kind != 0
                            || (entry.index != 13 || twoRounds) && (entry.index != 12 || !twoRounds))
                        addItem(makeTextRef((short) 1, entry.nameId),
                                addTextNumber(itemPrices[slotIndex]),
                                8224,
                                slotIndex,
                                makeTextRef((short) 1, entry.descriptionId));
                }
                restoreCursor(7);
                return;
            }
            case 8: {
                addItemPlain(makeTextRef((short) 10, (short) 240), MenuView.noText, 73);
                int count = 0;
                for (int i = 9; i <= 15; i++) {
                    CatalogEntry entry = Catalog.lookup(6, itemTypes[i], itemTypes[i + ID]);
                    // Vehicles already owned are left out, tested by the id's bit in
                    // ownedVehicles; with none left a placeholder row with flags 9 is shown.
                    if ((Player.ownedVehicles & 1 << itemTypes[i + ID]) == 0) {
                        Engine.scratch.setLength(0);
                        Engine.scratch.append(itemPrices[i]);
                        addItem(makeTextRef((short) 1, entry.nameId),
                                addTextBuffer(Engine.scratch),
                                8224,
                                i,
                                makeTextRef((short) 1, entry.descriptionId));
                        count++;
                    }
                }
                if (count == 0)
                    addItemPlain(makeTextRef((short) 10, (short) 262), MenuView.noText, 9);
                restoreCursor(8);
                return;
            }
            case 9:
                addItemPlain(makeTextRef((short) 10, (short) 237), MenuView.noText, 73);

                // Slots 16 to 25 are all listed with no filter.
                for (int i = 16; i <= 25; i++) {
                    CatalogEntry entry = Catalog.lookup(6, itemTypes[i], itemTypes[i + ID]);
                    Engine.scratch.setLength(0);
                    Engine.scratch.append(itemPrices[i]);
                    addItem(makeTextRef((short) 1, entry.nameId),
                            addTextBuffer(Engine.scratch),
                            8224,
                            i,
                            makeTextRef((short) 1, entry.descriptionId));
                }

                restoreCursor(9);
                return;
        }
    }

    /**
     * Loads string id from module 10 into tempBuffer and shows it as a yes/no message.
     */
    private static final void showMessageId(short id, int kind) {
        tempBuffer.setLength(0);
        Engine.loadText((short) 10, id, tempBuffer);

        showMessage(tempBuffer.toString(), kind);
    }

    /**
     * Clears the text pool, adds one row per line of the message, a blank row, then two choice
     * rows with data 1 and data 0. Kind 1 selects the data 1 row, any other kind the data 0 row.
     * For "A\nB" the rows are A, B, blank, data 1, data 0, so kind 1 selects row 3 of 5.
     */
    private static final void showMessage(String message, int kind) {
        clearText();
        if (message.indexOf('\n') < 0) {
            addItemPlain(addText(message), MenuView.noText, 4105);
        } else {
            int start = 0;
            int newLine;
            while ((newLine = message.indexOf('\n', start)) >= 0) {
                String line = message.substring(start, newLine);
                addItemPlain(addText(line), MenuView.noText, 4105);
                start = newLine + 1;
            }
            // The text after the last newline is always added, so a trailing newline gives an
            // empty last line.
            String line = message.substring(start);
            addItemPlain(addText(line), MenuView.noText, 4105);
        }
        addItemPlain(MenuView.noText, MenuView.noText, 9);
        addItem(makeTextRef((short) 10, (short) 285), MenuView.noText, 8, 1, MenuView.noText);
        addItem(makeTextRef((short) 10, (short) 286), MenuView.noText, 8, 0, MenuView.noText);
        if (kind == 1)
            MenuView.selected = MenuView.itemCount - 2;
        else
            MenuView.selected = MenuView.itemCount - 1;
    }

    /**
     * Module 2 is loaded only for this call and unloaded right after the text is copied into a new
     * buffer; the text is then wrapped into rows from the top.
     */
    public static final void showHelpText(short textId) {
        MenuView.scrollTop = 0;
        MenuView.selected = 0;
        Engine.loadTexts(2);
        StringBuffer buffer = new StringBuffer();
        Engine.loadText((short) 2, textId, buffer);
        Engine.unloadTexts(2);
        showText(buffer);
    }

    /**
     * About page: heading, a text row, text 328, the MIDlet-Version property from the application
     * descriptor, a separator, then help text 8, which also resets scroll and selection.
     */
    private static final void showAbout() {
        clearText();
        addItemPlain(makeTextRef((short) 10, (short) 287), MenuView.noText, 73);
        addItemPlain(makeTextRef((short) 10, (short) 130), MenuView.noText, 0);
        Engine.scratch.setLength(0);
        Engine.loadText((short) 10, (short) 328, Engine.scratch);
        addItemPlain(addText(Engine.scratch.toString()), MenuView.noText, 4096);
        addItemPlain(addText(App.instance.getAppProperty("MIDlet-Version")), MenuView.noText, 4096);
        addSeparator();
        showHelpText((short) 8);
    }

    /**
     * Builds the final stats: difficulty heading, adjusted score, bonus, rank title and rank
     * description. The score shown is the adjusted one.
     */
    private static final void showStats() {
        int score = Player.totalScore();
        int bonus = Player.bonusScore();
        addItemPlain(MenuView.noText, MenuView.noText, 0);
        if (Game.difficulty == 1) {
            addItemPlain(makeTextRef((short) 10, (short) 288), MenuView.noText, 72);
        } else if (Game.difficulty == 2) {
            addItemPlain(makeTextRef((short) 10, (short) 289), MenuView.noText, 72);
            // Difficulty 2 lifts the score to the next threshold: 14000 becomes 15000, 16000
            // becomes 18000, 19000 becomes 20000, and 20000 or more is unchanged.
            if (score < 15000)
                score = 15000;
            else if (score < 18000)
                score = 18000;
            else if (score < 20000)
                score = 20000;
        } else {
            addItemPlain(makeTextRef((short) 10, (short) 290), MenuView.noText, 72);
            // Any difficulty other than 1 or 2 lifts more: below 15000 becomes 18000, below 18000
            // becomes 20000; difficulty 1 keeps the raw score.
            if (score < 15000) {
                score = 18000;
            } else if (score < 18000) {
                score = 20000;
            }
        }
        int rankTitle;
        int rankText;
        // Rank thresholds 20000, 18000 and 15000 select rank title and text ids in module 0; below
        // 15000 gives 19 and 20.
        if (score >= 20000) {
            rankTitle = 25;
            rankText = 26;
        } else if (score >= 18000) {
            rankTitle = 23;
            rankText = 24;
        } else if (score >= 15000) {
            rankTitle = 21;
            rankText = 22;
        } else {
            rankTitle = 19;
            rankText = 20;
        }
        // The pool is cleared here, after the first rows, which use module references and not pool
        // ranges, so they stay valid.
        clearText();
        addSeparator();
        addItemPlain(makeTextRef((short) 10, (short) 291), MenuView.noText, 8);
        addItemPlain(addTextNumber(score), MenuView.noText, 4872);
        addItemPlain(makeTextRef((short) 10, (short) 292), MenuView.noText, 8);
        addItemPlain(addTextNumber(bonus), MenuView.noText, 4872);
        addItemPlain(makeTextRef((short) 10, (short) 293), MenuView.noText, 8);
        addItemPlain(makeTextRef((short) 0, (short) rankTitle), MenuView.noText, 776);
        addSeparator();
        Engine.scratch.setLength(0);
        Engine.loadText((short) 0, (short) rankText, Engine.scratch);
        showText(Engine.scratch);
    }

    /**
     * Builds the log screen: a title row and heading, then each log entry wrapped into rows
     * followed by a blank row. Header entries get an extra row with text 310 and pass flag 4 to
     * their text rows; marked entries get a prefix character and a space.
     */
    private static final void buildLog() {
        MenuView.items[MenuView.itemCount++].setPlain(Render.titleText, MenuView.noText, 8);
        MenuView.items[MenuView.itemCount++].setPlain(MenuView.noText, MenuView.noText, 73);

        for (int c = 0; c < Player.logCount; c++) {
            bodyBuffer.setLength(0);
            int flags = 0;
            // bodyBuffer is reused for each entry, so it no longer holds item details after the
            // log is built.
            Engine.loadText(Engine.logModule, Player.logEntries[c], bodyBuffer);
            if (Player.isLogHeader(c)) {
                MenuView.items[MenuView.itemCount++].setPlain(makeTextRef((short) 10, (short) 310), MenuView.noText, 0);
                flags = 4;
            } else if (Player.isLogMarked(c)) {
                bodyBuffer.insert(0, '\207');
                bodyBuffer.insert(1, " ");
            }
            showFormattedText(bodyBuffer, flags);
            MenuView.items[MenuView.itemCount++].setPlain(MenuView.noText, MenuView.noText, 0);
        }

        // The number of rows that the view shows.
        int maxVisible = MenuView.visibleRows();

        // scroll to the end of the list
        MenuView.selected = MenuView.scrollTop = MenuView.itemCount - maxVisible;
        // With 30 rows and 8 visible, selection and scroll start at 22; a log shorter than the
        // view gives a negative value, which is clamped to 0.
        if (MenuView.selected < 0 || MenuView.scrollTop < 0)
            MenuView.selected = MenuView.scrollTop = 0;
    }

    private static final void showText(StringBuffer text) {
        showFormattedText(text, 0);
    }

    static final void showFormattedText(StringBuffer text, int flags) {
        StringBuffer buffer = Engine.wrapBuffer;
        buffer.setLength(0);
        TextWrap.wrap(text, Engine.font, buffer);
        String str = buffer.toString();
        int pos = 0;
        int next;
        // wrapped lines are separated by '|'; a leading '@' marks a heading line
        while ((next = str.indexOf('|', pos)) >= 0) {
            String part = str.substring(pos, next);
            // The length check is needed because adjacent separators produce empty lines, which
            // are added as empty rows.
            if (part.length() > 0 && part.charAt(0) == '@') {
                part = part.substring(1);
                addItemPlain(addText(part), MenuView.noText, 0x104a | flags);
            } else {
                addItemPlain(addText(part), MenuView.noText, 0x1002 | flags);
            }
            pos = next + 1;
        }
        // The tail after the last separator is non-empty whenever pos is below the length, so
        // charAt(0) is in range.
        if (pos < str.length()) {
            String part = str.substring(pos);
            if (part.charAt(0) == '@') {
                part = part.substring(1);
                addItemPlain(addText(part), MenuView.noText, 0x104a | flags);
            } else {
                addItemPlain(addText(part), MenuView.noText, 0x1002 | flags);
            }
        }
    }

    /**
     * Formats a value as "v", "v/max", "v+d" or "v/(max+d)". max -1 means there is no maximum. A
     * negative diff carries its own sign, as in "v-3".
     */
    private static void formatValue(int value, int max, int diff, StringBuffer out) {
        out.setLength(0);
        // Examples: (5, 10, 0) gives "5/10", (5, -1, 0) gives "5", (5, -1, 3) gives "5+3", (5, -1,
        // -2) gives "5-2", and (5, 10, 2) gives "5/(10+2)".
        if (diff != 0) {
            out.append(value);
            if (max != -1) {
                out.append("/(");
                out.append(max);
            }
            if (diff > 0)
                out.append('+');
            out.append(diff);
            if (max != -1)
                out.append(")");
        } else {
            out.append(value);
            if (max != -1) {
                out.append("/");
                out.append(max);
            }
        }
    }

    /**
     * Adds up to three sections: player scores, overall progress and the current run. Screen 1
     * shows progress only, screen 18 the run only, and screen 101 all three. Rows shown in more
     * than one section are added once.
     */
    private static final void showStatusLines(boolean showProgress, boolean showScores, boolean showRun) {

        StringBuffer buf = Engine.scratch;
        int ratio = 0;
        if (Player.packedRatio != 0) {
            // The low 16 bits shifted left by 8 are divided by the high 16 bits, shifted right by
            // 6, and 1 is added: low 300 and high 100 give 76800 / 100 = 768, then 12, then 13. A
            // packed value of 0 gives 0.
            ratio = ((((0xffff & Player.packedRatio) << 8) / (Player.packedRatio >> 16)) >> 6) + 1;
        }
        if (showScores) {
            addItemPlain(makeTextRef((short) 10, (short) 0), MenuView.noText, 73);
            formatValue(Player.stats.health, Player.stats.maxHealth, 0, buf);
            addItem(makeTextRef((short) 10, (short) 1), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 2));
            formatValue(Player.charge(), Player.maxCharge(), 0, buf);
            addItem(makeTextRef((short) 10, (short) 3), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 5));
            addItem(makeTextRef((short) 10, (short) 6), addTextNumber(Player.money), 9216, 0, makeTextRef((short) 10, (short) 7));
            addItem(makeTextRef((short) 10, (short) 8), addTextNumber(Player.kills), 9216, 0, makeTextRef((short) 10, (short) 9));
            addItem(makeTextRef((short) 10, (short) 10), addTextNumber(Player.experience), 9216, 0, makeTextRef((short) 10, (short) 11));
            addItem(makeTextRef((short) 10, (short) 12), addTextNumber(Player.nextExperience), 9216, 0, makeTextRef((short) 10, (short) 13));
            int diff = Player.stats.power - Player.baseStats.power;
            // Power, speed and armor show the base value with the difference from the current
            // stat, so base 10 and current 13 show "10+3".
            formatValue(Player.baseStats.power, -1, diff, buf);
            addItem(makeTextRef((short) 10, (short) 14), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 15));
            diff = Player.stats.speed - Player.baseStats.speed;
            formatValue(Player.baseStats.speed, -1, diff, buf);
            addItem(makeTextRef((short) 10, (short) 16), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 17));
            diff = Player.stats.armor - Player.baseStats.armor;
            formatValue(Player.baseStats.armor, -1, diff, buf);
            addItem(makeTextRef((short) 10, (short) 18), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 19));
        }

        if (showProgress) {
            addItemPlain(makeTextRef((short) 10, (short) 20), MenuView.noText, 73);
            // Play time is the stored total plus the time since Game.startTime, so it keeps
            // counting while the menu is open.
            Player.formatTime(Game.playTime + (App.time - Game.startTime), buf);
            addItem(makeTextRef((short) 10, (short) 21), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 22));
            Player.updateProgress();
            formatValue(Player.progress[0], Player.progress[1], 0, buf);
            addItem(makeTextRef((short) 10, (short) 23), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 24));
            Player.updateCompletion();
            formatValue(Player.completion[0], Player.completion[1], 0, buf);
            addItem(makeTextRef((short) 10, (short) 25), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 26));
            addItem(makeTextRef((short) 10, (short) 27), addTextNumber(Player.level), 9216, 0, makeTextRef((short) 10, (short) 28));
            // The ratio row is shown here only when the run section is off, since that section
            // ends with the same row.
            if (!showRun)
                addItem(makeTextRef((short) 10, (short) 53), addTextNumber(ratio), 9216, 0, makeTextRef((short) 10, (short) 54));
            addItem(makeTextRef((short) 10, (short) 29), addTextNumber(Player.points), 9216, 0, makeTextRef((short) 10, (short) 30));
        }

        if (showRun) {
            // The heading depends on whether the run section is shown alone; kills are added here
            // only when the scores section has not already shown them.
            if (!showProgress && !showScores)
                addItemPlain(makeTextRef((short) 10, (short) 32), MenuView.noText, 73);
            else
                addItemPlain(makeTextRef((short) 10, (short) 31), MenuView.noText, 73);

            buf.setLength(0);

            Player.formatTime(Player.runTime + (App.time - Player.runStart), buf);
            addItem(makeTextRef((short) 10, (short) 21), addTextBuffer(buf), 9216, 0, makeTextRef((short) 10, (short) 33));
            if (!showScores) {
                addItem(makeTextRef((short) 10, (short) 8), addTextNumber(Player.kills), 9216, 0, makeTextRef((short) 10, (short) 9));
            }
            addItem(makeTextRef((short) 10, (short) 27), addTextNumber(Player.runLevel), 9216, 0, makeTextRef((short) 10, (short) 34));
            addItem(makeTextRef((short) 10, (short) 35), addTextNumber(Player.encounters), 9216, 0, makeTextRef((short) 10, (short) 36));
            addItem(makeTextRef((short) 10, (short) 37), addTextNumber(Player.tallies[0]), 9216, 0, makeTextRef((short) 10, (short) 38));
            addItem(makeTextRef((short) 10, (short) 39), addTextNumber(Player.tallies[1]), 9216, 0, makeTextRef((short) 10, (short) 40));
            addItem(makeTextRef((short) 10, (short) 41), addTextNumber(Player.tallies[2]), 9216, 0, makeTextRef((short) 10, (short) 42));
            addItem(makeTextRef((short) 10, (short) 43), addTextNumber(Player.tallies[3]), 9216, 0, makeTextRef((short) 10, (short) 44));
            // Tallies are shown in the order 0, 1, 2, 3, 5, 4, 7, 6, each with its own label and
            // help pair.
            addItem(makeTextRef((short) 10, (short) 45), addTextNumber(Player.tallies[5]), 9216, 0, makeTextRef((short) 10, (short) 46));
            addItem(makeTextRef((short) 10, (short) 47), addTextNumber(Player.tallies[4]), 9216, 0, makeTextRef((short) 10, (short) 48));
            addItem(makeTextRef((short) 10, (short) 49), addTextNumber(Player.tallies[7]), 9216, 0, makeTextRef((short) 10, (short) 50));
            addItem(makeTextRef((short) 10, (short) 51), addTextNumber(Player.tallies[6]), 9216, 0, makeTextRef((short) 10, (short) 52));
            addItem(makeTextRef((short) 10, (short) 53), addTextNumber(ratio), 9216, 0, makeTextRef((short) 10, (short) 54));
            addItemPlain(makeTextRef((short) 10, (short) 64), MenuView.noText, 73);

            // Bits 0 to 8 of clearedLevels and visitedLevels each add a level row, named from
            // module 11 with help from module 10; an empty mask shows a single row with text 66.
            if (Player.clearedLevels != 0) {
                for (int i = 0; i < 9; i++)
                    if ((Player.clearedLevels & 1 << i) != 0)
                        addItemDefault(makeTextRef((short) 11, Game.levelTextIds[i]), MenuView.noText, 1024, makeTextRef((short) 10, Game.levelTextIds[i]));

            } else {
                addItem(makeTextRef((short) 10, (short) 66), MenuView.noText, 1024, 0, makeTextRef((short) 10, (short) 66));
            }
            addItemPlain(makeTextRef((short) 10, (short) 65), MenuView.noText, 73);
            if (Player.visitedLevels != 0) {
                for (int i = 0; i < 9; i++)
                    if ((Player.visitedLevels & 1 << i) != 0)
                        addItemDefault(makeTextRef((short) 11, Game.levelTextIds[i]), MenuView.noText, 1024, makeTextRef((short) 10, Game.levelTextIds[i]));

            } else {
                addItem(makeTextRef((short) 10, (short) 66), MenuView.noText, 1024, 0, makeTextRef((short) 10, (short) 66));
            }

        }
    }

    /**
     * Stores selection and scroll for one of the 11 slots; slot 3 uses savedPositions 6 and 7.
     */
    private static final void saveCursor(int slot) {
        savedPositions[slot * 2] = MenuView.selected;
        savedPositions[slot * 2 + 1] = MenuView.scrollTop;
    }

    private static final void restoreCursor(int slot) {
        MenuView.selected = savedPositions[slot * 2];
        MenuView.scrollTop = savedPositions[slot * 2 + 1];
    }

    /**
     * When the cursor is on an item row of a shop or inventory list, saves the cursor, looks up
     * the row's catalog entry, loads its title and description and opens detail screen 400 with
     * this screen as its back screen. Rows 0 and 1 hold the back row and a separator or heading,
     * so they open nothing.
     */
    public static final void prepareItem(int screenId, int cursor) {
        MenuItem entry = MenuView.items[cursor];
        bodyBuffer.setLength(0);
        titleBuffer.setLength(0);
        currentEntry = null;
        switch (screenId) {
            default:
                break;

            case 303:
                if (cursor > 1) {
                    saveCursor(6);
                    // Ammo slots of types 3, 4 and 5 show weapons 10, 9 and 8, the same mapping
                    // openMenu uses for their labels.
                    if (itemTypes[entry.data] == 3
                            && itemTypes[entry.data + ID] == 3) {
                        currentEntry = Catalog.lookup(6, 1, 10);
                    } else if (itemTypes[entry.data] == 3
                            && itemTypes[entry.data + ID] == 4) {
                        currentEntry = Catalog.lookup(6, 1, 9);
                    } else if (itemTypes[entry.data] == 3
                            && itemTypes[entry.data + ID] == 5) {
                        currentEntry = Catalog.lookup(6, 1, 8);
                    } else {
                        currentEntry = Catalog.lookup(6, itemTypes[entry.data], itemTypes[entry.data + ID]);
                    }
                }
                break;

            case 304:
                if (cursor > 1) {
                    saveCursor(7);
                    currentEntry = Catalog.lookup(6, itemTypes[entry.data], itemTypes[entry.data + ID]);
                }
                break;

            case 305:
                if (cursor > 1) {
                    saveCursor(8);
                    currentEntry = Catalog.lookup(6, itemTypes[entry.data], itemTypes[entry.data + ID]);
                }
                break;

            case 306:
                if (cursor > 1) {
                    saveCursor(9);
                    currentEntry = Catalog.lookup(6, itemTypes[entry.data], itemTypes[entry.data + ID]);
                }
                break;

            case 308:
                if (cursor > 1) {
                    saveCursor(10);
                    currentEntry = Catalog.lookup(6, itemTypes[entry.data], itemTypes[entry.data + ID]);
                }
                break;

            case 501:
                if (cursor > 1) {
                    saveCursor(1);
                    currentEntry = Catalog.lookup(6, 1, entry.data);
                }
                break;

            case 502:
                if (cursor > 1) {
                    saveCursor(0);
                    currentEntry = Catalog.lookup(6, 2, entry.data);
                }
                break;

            case 503:
                if (cursor > 1) {
                    saveCursor(2);
                    currentEntry = Catalog.lookup(6, 0, entry.data);
                }
                break;

            case 504:
                // Cursor 3 and 4 are the fixed weapon class and resistance rows; from 5 on the row
                // data is an inventory id. Cursor 2 and lower open nothing.
                if (cursor == 3) {
                    saveCursor(3);
                    currentEntry = Catalog.lookup(6, 9, entry.data);
                } else if (cursor == 4) {
                    saveCursor(3);
                    currentEntry = Catalog.lookup(6, 7, Player.resistance());
                } else if (cursor > 3) {
                    saveCursor(3);
                    currentEntry = Catalog.lookup(6, 0, entry.data);
                }
                break;
        }
        // Non-item rows and screens without details leave the buffers empty and no screen opens.
        if (currentEntry == null) {
            return;
        }
        Engine.loadText((short) 1, currentEntry.titleId, titleBuffer);
        Engine.loadText((short) 1, currentEntry.descriptionId, bodyBuffer);
        MenuView.backScreen = screenId;
        MenuView.showScreen(400);
    }

    /**
     * Fills the next reusable row and advances the count; every builder in this class except
     * buildLog adds rows through this method or its two shorthands.
     */
    private static final void addItem(int label, int value, int flags, int data, int help) {
        // Going past the end of the item array ends the app with code 100.
        if (MenuView.itemCount == MenuView.items.length)
            App.fail(100);
        MenuView.items[MenuView.itemCount++].set(label, value, flags, data, help);
    }

    private static final void addItemDefault(int label, int value, int flags, int data) {
        addItem(label, value, flags, data, MenuView.noText);
    }

    private static final void addItemPlain(int label, int value, int flags) {
        addItem(label, value, flags, 0, MenuView.noText);
    }

    /**
     * Finds the menuTable pair for the screen, sets layout and possibly the back screen, then adds
     * count rows from menuEntries. For a layout word 0x05090010 the layout is 5, the count 9 and
     * the start 16, so entries 16 to 33 are read. A screen id with no entry ends the app with code
     * 29.
     */
    private static final void applyLayout(int screenId) {
        for (int offset = 0; offset < menuTable.length; offset += 2) {
            if ((menuTable[offset] & 0xffff) != screenId)
                continue;

            int header = menuTable[offset];
            int layout = menuTable[offset + 1];
            MenuView.layout = (layout & 0xff000000) >> 24;
            int back;
            // 23 keeps the current back screen
            if ((back = (header & 0xffff0000) >> 16) != 23)
                MenuView.backScreen = back;
            int count = (layout & 0xff0000) >> 16;
            int start = layout & 0xffff;
            int end = start + count * 2;
            for (int entryOffset = start; entryOffset < end; entryOffset += 2) {
                int leftData = menuEntries[entryOffset];
                int rightData = menuEntries[entryOffset + 1];
                // Each entry pair gives label id (high half) and flags (low half), then data (high
                // half) and help id (low half); both ids are in module 10.
                addItem(makeTextRef((short) 10, (short) (leftData >> 16)), MenuView.noText, leftData & 0xffff, rightData >> 16, makeTextRef((short) 10, (short) (rightData & 0xffff)));
            }

            return;
        }

        App.fail(29);
    }

    /**
     * Module 10 text 133 for true and 134 for false, used for on/off row values.
     */
    private static final int boolText(boolean value) {
        return makeTextRef((short) 10, value ? (short) 133 : (short) 134);
    }

    /**
     * Compares current settings with the snapshot taken when settings opened; after a change of
     * language, sound or music it shows status text 324 and refreshes the game view.
     * changeLanguage sets cachedLanguage to -1 so a new language always counts as a change.
     */
    public static final void refreshIfChanged() {
        if (Engine.language != cachedLanguage || Engine.soundEnabled != cachedSound || Music.enabled != cachedMusic) {
            Engine.statusTimer = 0;
            Engine.scratch.setLength(0);
            Engine.loadText((short) 10, (short) 324, Engine.scratch);
            Engine.showStatus(Engine.scratch.toString());
            Game.refreshView();
        }
    }
}
