/*
 * Starts the game once: reads the three-byte settings record, sizes the engine viewport from the
 * full-screen view, loads text modules and menus in the saved language, and opens screen 25 on a
 * first run or screen 3 otherwise. A background thread then advances App.time and
 * Engine.statusTimer and repaints every 100 ms until destroyApp clears the instance. Settings live
 * as record 1 of the "settings" store (language, sound flag, music flag), and the same store
 * answers the storage-size queries.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads settings, texts and menus, shows the first screen and keeps time.
 */
public final class App extends MIDlet implements Runnable {

    /**
     * Set by startApp and cleared by destroyApp; the run loop keeps going only while this still
     * equals its own MIDlet, and a second startApp call returns at once instead of rebuilding.
     */
    public static App instance;
    /**
     * Milliseconds at the last tick of run or the last key press; Game counts play time against
     * it.
     */
    public static long time;
    public static long totalMemory;
    public static int loadedBytes;
    /**
     * While true, run skips its repaint; flipped only by toggleBusy.
     */
    private static boolean busy;
    private static MenuView view;

    // the shop table: item type at [i], item id at [i + 37], bundle count at [i + 74]
    public static final byte[] shopItems = {
        1, 1, 3, 3, 3, 3, 3, 7, 7, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 3, 0,
        1, 5, 1, 2, 3, 4, 5, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 11, 2, 0, 0, 1, 2, 6, 11,
        1, 1, 10, 10, 5, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 1,
    };
    /**
     * One price for each of the 37 shop entries, indexed like the first row of shopItems.
     */
    public static final short[] shopPrices = {
        300, 800, 50, 60, 120, 150, 200, 500, 1200, 100, 250, 600, 900, 1400, 2000, 3000,
        20, 60, 30, 80, 80, 80, 50, 50, 50, 150, 40, 40, 250, 60, 40, 30, 25, 70, 35, 90, 70,
    };

    public void startApp() {
        if (instance != null)
            return;
        instance = this;
        time = System.currentTimeMillis();
        // loadSettings fails when the store or record is missing, so that case counts as a first
        // run.
        boolean firstRun = !loadSettings();
        view = new MenuView();
        Display.getDisplay(this).setCurrent(view);
        // Read after setCurrent, when the canvas has its full-screen size.
        Engine.viewport[2] = view.getWidth();
        Engine.viewport[3] = view.getHeight();
        // The language from loadSettings picks which text files load, so the settings must be read
        // first.
        Engine.loadTexts(0);
        Engine.loadTexts(1);
        Engine.loadTexts(10);
        Engine.loadTexts(11);
        Engine.loadTexts(Engine.logModule);
        MenuScreens.loadMenus();
        String mode = getAppProperty("More-Games-Mode");
        Engine.moreGamesUrl = getAppProperty("More-Games-Url");
        // Stays 0 unless both properties are present; otherwise the mode property is parsed as a
        // number.
        Engine.moreGamesMode = mode == null || Engine.moreGamesUrl == null ? 0 : Integer.parseInt(mode);
        // Music is loaded only after a first run, and only when the saved setting enables it.
        if (!firstRun && Music.enabled) {
            Music.load();
            Music.play(1, 1);
        }
        MenuView.showScreen(firstRun ? 25 : 3);
        // Started last, because run repaints the view created above.
        new Thread(this).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing instance afterwards also makes the run loop end on its next pass.
        saveSettings();
        Music.unload();
        instance = null;
    }

    /** Keeps time and the status line's timer, and redraws the view. */
    public void run() {
        while (instance == this) {
            long now = System.currentTimeMillis();
            // Elapsed milliseconds since the last tick; MenuView.paint hides the status text once
            // this reaches 3000 unless a task is pending.
            Engine.statusTimer += (int) (now - time);
            time = now;
            if (!busy)
                view.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Settings record: language, sound, music; false when there is none yet. */
    private static final boolean loadSettings() {
        try {
            // With false, opening throws when the store does not exist; the catch turns that, or a
            // short record, into false.
            RecordStore store = RecordStore.openRecordStore("settings", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            Engine.language = data[0];
            Engine.soundEnabled = data[1] != 0;
            Music.enabled = data[2] != 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean saveSettings() {
        byte[] data = {Engine.language, (byte) (Engine.soundEnabled ? 1 : 0), (byte) (Music.enabled ? 1 : 0)};
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // A new store gets its first record as id 1, which later saves overwrite.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, 3);
            else
                store.setRecord(1, data, 0, 3);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            reportError(e, 56);
            return false;
        }
    }

    public static final InputStream openResource(String name) throws IOException {
        InputStream in = App.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("no resource " + name);
        return in;
    }

    public static final void reportError(Exception e, int code) {
        System.err.println("error " + code + ": " + e);
    }

    /** Ends the app, naming the code. */
    public static final void fail(int code) {
        System.err.println("failed: " + code);
        if (instance != null)
            instance.exit();
    }

    public static final int freeMemory() {
        // Caches the total so usedMemory measures against the total seen at the last freeMemory
        // call; before any call it subtracts from 0.
        totalMemory = Runtime.getRuntime().totalMemory();
        return (int) Runtime.getRuntime().freeMemory();
    }

    public static final int usedMemory() {
        return (int) (totalMemory - Runtime.getRuntime().freeMemory());
    }

    public static final int storageSize() {
        return storeFigure(false);
    }

    public static final int storageFree() {
        return storeFigure(true);
    }

    /**
     * Opens, and if needed creates, the settings store; any failure reports 0.
     */
    private static final int storeFigure(boolean free) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            int size = free ? store.getSizeAvailable() : store.getSize();
            store.closeRecordStore();
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    public static final void toggleBusy() {
        busy = !busy;
    }
}
