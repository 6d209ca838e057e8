import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

public final class Engine {

    // text modules: /text<module>_<language>.txt, one "id=text" a line, "\n" for a line break
    public static final short logModule = 12;
    public static byte language = 0;
    /**
     * Modules 0 to 12. logModule, 12, is the last.
     */
    private static String[][] modules = new String[13][];
    private static Vector params = new Vector();

    // view facts
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int[] viewport = new int[] {0, 0, 176, 208};
    public static StringBuffer wrapBuffer = new StringBuffer(512);
    public static StringBuffer scratch = new StringBuffer(64);
    public static String statusText = "";
    public static int statusTimer;
    public static String unlimitedText = "--";

    public static boolean soundEnabled = true;

    // game flow
    public static int state;
    public static int phase;
    public static int gameMode;
    public static boolean commandBusy;
    private static int task;
    private static boolean taskSaves;
    private static int creditsReturn;
    public static int stateFirst;
    public static int stateSecond;
    public static int stateThird;
    public static int backupFirst;
    public static int backupSecond;
    public static int backupThird;
    public static StringBuffer sessionText = new StringBuffer();
    public static int sessionCounter;
    public static int sessionStage;
    public static int zoom = 4;
    public static int cheatCounter;
    public static boolean debugUsed;
    public static boolean debugOption10;
    public static boolean debugOption12;
    public static boolean debugOption18;

    // more games: set from the application properties
    public static int moreGamesMode;
    public static String moreGamesUrl;
    public static Image[] moreGamesImages = new Image[2];
    public static int moreGamesFrame;
    public static boolean moreGamesReload;

    public static final int textBase(short module) {
        return module;
    }

    public static final void loadTexts(int module) {
        try {
            // A negative language falls back to file language 0.
            InputStream in = App.openResource("/text" + module + "_" + (language < 0 ? 0 : language) + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            while ((n = in.read(chunk)) > 0)
                bytes.write(chunk, 0, n);
            in.close();
            App.loadedBytes += bytes.size();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // Ids run from 0 to 1023, the 10 bits that appendText takes from a ref.
            String[] texts = new String[1024];
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0)
                    end = all.length();
                int eq = all.indexOf('=', start);
                // A line counts only if it has an '=' after at least one id character. Other lines
                // are skipped.
                if (eq > start && eq < end) {
                    StringBuffer text = new StringBuffer(all.substring(eq + 1, end));
                    // Turns the two characters \ and n into one line break. The backslash is
                    // deleted, then the 'n' now at k becomes '\n'.
                    for (int k = 0; k < text.length() - 1; k++)
                        if (text.charAt(k) == '\\' && text.charAt(k + 1) == 'n')
                            text.delete(k, k + 1).setCharAt(k, '\n');
                    texts[Integer.parseInt(all.substring(start, eq))] = text.toString();
                }
                start = end + 1;
            }
            // Replaced only on success. After an IOException, the module keeps its earlier texts,
            // if any.
            modules[module] = texts;
        } catch (IOException e) {
            // The error code is 30 plus the module, for example 42 for the log module.
            App.reportError(e, 30 + module);
        }
    }

    public static final void unloadTexts(int module) {
        modules[module] = null;
    }

    /** Appends a module's text, with %0, %1... replaced by the parameters added last. */
    public static final void loadText(short module, short id, StringBuffer sb) {
        // An unloaded module or a missing id appends nothing.
        String text = modules[module] == null ? null : modules[module][id];
        if (text == null)
            return;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            // Only one digit is read, so %0 to %9. A '%' with no such parameter is copied as it
            // stands.
            int param = k + 1 < text.length() ? text.charAt(k + 1) - '0' : -1;
            if (c == '%' && param >= 0 && param < params.size()) {
                sb.append(params.elementAt(param));
                k++;
            } else {
                sb.append(c);
            }
        }
    }

    public static final void appendText(int ref, StringBuffer sb) {
        // A ref packs module << 10 | id. For example, module 11 and id 400 give 11664.
        loadText((short) (ref >> 10), (short) (ref & 0x3ff), sb);
    }

    public static final void clearParams() {
        params.removeAllElements();
    }

    public static final void addParam(Object param) {
        params.addElement(param);
    }

    public static final void addIntParam(int param) {
        // Kept as text, like the other parameters, so loadText can append them directly.
        params.addElement(Integer.toString(param));
    }

    /** Loads the modules that changeLanguage did not reload in the chosen language. */
    public static final void applyLanguage() {
        loadTexts(0);
        loadTexts(1);
        loadTexts(logModule);
    }

    public static final void showStatus(String text) {
        statusText = text;
    }

    public static final void playSound(int sound, int pitch, int duration) {
        if (!soundEnabled)
            return;
        try {
            // The tone is C4 plus sound plus pitch, at volume 100. Nothing plays when sound is
            // off.
            Manager.playTone(ToneControl.C4 + sound + pitch, duration, 100);
        } catch (Exception e) {
            App.reportError(e, 40);
        }
    }

    /**
     * States: 3 play, 5 the map, 8 a new game starts, 14 the credits (they end where Back of the
     * screen that showed them leads).
     */
    public static final void setState(int newState) {
        // Set before loadLevel, which then moves it to 3.
        state = newState;
        if (newState == 8) {
            loadLevel(1, false);
        } else if (newState == 14) {
            // Taken before leave(), while the Back target of the screen that showed the credits is
            // still set.
            creditsReturn = MenuView.backScreen;
            MenuView.leave();
        }
    }

    /** Any key in the credits or on the map goes back to where they were opened from. */
    public static final void endState() {
        boolean credits = state == 14;
        state = 3;
        // With no screen to return to, the credits leave the game for the main menu. The map just
        // returns to play.
        if (credits && creditsReturn > 0)
            MenuView.showScreen(creditsReturn);
        else if (credits)
            leaveGame(false, true);
    }

    public static final void prepareNewGame() {
        Music.stop();
        clearProgress();
        Game.startTime = App.time;
    }

    /** Resets the figures of the current run. */
    public static final void resetGame() {
        Player.runTime = 0;
        Player.runStart = App.time;
        Player.kills = 0;
        Player.packedRatio = 0;
        for (int i = 0; i < Player.tallies.length; i++)
            Player.tallies[i] = 0;
    }

    /** Forgets the levels seen, the log and the level in memory. */
    public static final void clearProgress() {
        Player.clearedLevels = 0;
        Player.visitedLevels = 0;
        Player.logCount = 0;
        stateFirst = 0;
        Game.levelState = 0;
    }

    /**
     * Starts a level: the state triple is level, x, y. keepPosition keeps the triple as it stands
     * (after a restore); otherwise the level starts at 0, 0, its start is logged, and the state
     * and the player are backed up for screen 22.
     */
    public static final void loadLevel(int level, boolean keepPosition) {
        stateFirst = level;
        // The title ref is text module 11 with the level's id. Levels run from 1 to the length of
        // levelTextIds, which is 9.
        Render.titleText = 11 << 10 | Game.levelTextIds[level - 1];
        // One bit a level, bit level - 1, so at most 32 levels fit.
        Player.visitedLevels |= 1 << (level - 1);
        Player.runLevel = level;
        if (!keepPosition) {
            stateSecond = 0;
            stateThird = 0;
            backupFirst = level;
            backupSecond = 0;
            backupThird = 0;
            // Logs the level's start under its number, then backs up the player for screen 22.
            Player.log((short) level, 1);
            Player.backup();
        }
        state = 3;
        Music.play(3, 1);
    }

    public static final void reload(boolean keepPosition) {
        loadLevel(stateFirst, keepPosition);
    }

    /** Leaves the level for the main menu; the game stays in memory for Continue. */
    public static final void leaveGame(boolean save, boolean showMenu) {
        // Play time is counted before saving so the save includes it.
        Game.countTime();
        if (save)
            Game.save(false);
        Music.stop();
        state = 0;
        if (showMenu)
            MenuView.showScreen(3);
    }

    /** The chapter card's command: the number of the level to start. */
    public static final void runCommand(short command, boolean fromCard) {
        // A command from the card clears the pending one before the level loads.
        if (fromCard)
            MenuScreens.pendingCommand = 0;
        loadLevel(command, false);
    }

    public static final void startTask(int id, short module, short textId) {
        startSaveTask(id, module, textId, false);
    }

    /** Shows the task's text; the view runs the task once it has acted on the chosen row. */
    public static final void startSaveTask(int id, short module, short textId, boolean save) {
        task = id;
        taskSaves = save;
        // Keeps the status on screen and arms runTask, which does nothing while this is false.
        commandBusy = true;
        scratch.setLength(0);
        loadText(module, textId, scratch);
        // Starts the status line's 3-second window again.
        statusTimer = 0;
        showStatus(scratch.toString());
    }

    public static final int saveTaskId() {
        return 1;
    }

    /**
     * Tasks: 1 and 2 save the game (1 over the save, 2 as a new save: the game has one slot) or,
     * when not saving, go on with the game in memory or the saved one; 7 saves and quits; 67 loads
     * the saved game; 131 and 259 restart the level with full health.
     */
    public static final void runTask() {
        // go calls this after every menu action, so it must be a no-op when no task has started.
        if (!commandBusy)
            return;
        MenuView.refresh();
        if (taskSaves) {
            Game.save(true);
        } else if (task == 1) {
            // A level already in memory is kept. The save is loaded only when none is in memory.
            if (stateFirst == 0 && Game.load())
                reload(true);
            state = 3;
            // The time spent in the menus is not counted as play time.
            Game.startTime = App.time;
        } else if (task == 7) {
            leaveGame(true, true);
        } else if (task == 67) {
            if (Game.load()) {
                reload(true);
                MenuView.leave();
            }
        } else {
            Player.stats.health = Player.stats.maxHealth;
            reload(false);
        }
        commandBusy = false;
    }

    public static final void setZoom(int z) {
        zoom = z;
    }
}
