import static org.junit.Assert.fail;

import java.io.File;

import org.microemu.app.Headless;

/** Starts the game headless in MicroEmulator, as a phone would, and presses its keys. */
public final class Play {

    static final int FIRE = -5;
    static final int BACK = -7;
    static final int DETAILS = '#';

    /** Starts the MIDlet; fresh forgets the record stores, as on a new phone. */
    static void start(boolean fresh) {
        // A running instance is ended first so the new start doesn't run beside the old one.
        if (App.instance != null)
            App.instance.exit();
        if (fresh)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        // a new start holds no game in memory
        Engine.stateFirst = 0;
        // File-backed record stores are what lets start(false) find the saved language and music
        // again.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "App"});
    }

    /** A fresh start through the first-run screens to the main menu, in English. */
    static void toMainMenu() {
        start(true);
        choose("English");
        // No answers the music question, so music stays off.
        choose("No");
    }

    /** From the main menu to a new game on the given difficulty row. */
    static void newGame(String difficulty) {
        choose("New game");
        // New game may first ask for a Yes on screen 14; it isn't always shown.
        if (MenuView.activeScreen == 14)
            choose("Yes");
        choose(difficulty);
    }

    static void key(int code) {
        MenuView.view.keyPressed(code);
    }

    static void choose(int row) {
        // A row that can't be chosen, such as a blank one, leaves the screen as it was.
        MenuView.selected = row;
        key(FIRE);
    }

    static void choose(String text) {
        choose(row(text));
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++)
            key(digits.charAt(i));
    }

    static int row(String text) {
        for (int i = 0; i < MenuView.itemCount; i++)
            if (label(i).equals(text))
                return i;
        fail("no row " + text + " on screen " + MenuView.activeScreen + ": " + screen());
        // fail throws, so this return is never reached.
        return -1;
    }

    static String label(int i) {
        StringBuffer sb = new StringBuffer();
        MenuView.append(MenuView.items[i].label, (MenuView.items[i].flags & 0x1000) != 0, sb);
        return sb.toString();
    }

    static String value(int i) {
        StringBuffer sb = new StringBuffer();
        MenuView.append(MenuView.items[i].value, (MenuView.items[i].flags & 0x2000) != 0, sb);
        return sb.toString();
    }

    static String value(String label) {
        return value(row(label));
    }

    /** The rows as shown: label=value, joined by '|'. */
    static String screen() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MenuView.itemCount; i++)
            sb.append(label(i)).append(value(i).length() > 0 ? "=" + value(i) : "").append('|');
        return sb.toString();
    }

    private static void delete(File f) {
        File[] inner = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because File.delete fails on a non-empty folder.
        for (int i = 0; inner != null && i < inner.length; i++)
            delete(inner[i]);
        f.delete();
    }
}
