/*
 * Covers the game from first launch through the main menu, options, help, about and exit, each
 * test starting the MIDlet headless through Play. A fresh start asks for language on screen 25 and
 * music on screen 20 before reaching main menu 3. A start without fresh keeps both choices from
 * the record stores. The remaining tests walk each menu row to its screen and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunAsksLanguageAndMusicThenKeepsThem() {
        Play.start(true);
        assertEquals(25, MenuView.activeScreen);
        Play.choose("Deutsch");
        assertEquals(20, MenuView.activeScreen);
        Play.choose("Ja");
        assertTrue(Music.enabled);
        assertEquals(3, MenuView.activeScreen);
        // A restart without clearing the stores goes straight to the main menu in German with
        // music still on.
        Play.start(false);
        assertEquals(3, MenuView.activeScreen);
        assertEquals("|Neues Spiel|Optionen|Hilfe|Über|Beenden|", Play.screen());
        assertTrue(Music.enabled);
    }

    @Test
    public void mainMenuRowsLeadToTheirScreens() {
        Play.toMainMenu();
        String[] rows = {"New game", "Options", "Help", "About", "Exit"};
        // Screen ids each row must open, index by index with rows. BACK from each must return to
        // 3.
        int[] screens = {16, 17, 4, 8, 13};
        for (int i = 0; i < rows.length; i++) {
            Play.choose(rows[i]);
            assertEquals(rows[i], screens[i], MenuView.activeScreen);
            Play.key(Play.BACK);
            assertEquals(3, MenuView.activeScreen);
        }
        // the blank first row is not Continue and can't be chosen
        Play.choose(0);
        assertEquals(3, MenuView.activeScreen);
    }

    @Test
    public void optionsToggleAndChangeLanguageWithNotice() {
        Play.toMainMenu();
        Play.choose("Options");
        // The first 24 characters cover the Back, Sound and Music rows only.
        assertEquals("Back|Sound=On|Music=Off|", Play.screen().substring(0, 24));
        Play.choose("Sound");
        assertEquals("Off", Play.value("Sound"));
        Play.choose("Sound");
        Play.choose("Back");
        assertEquals(3, MenuView.activeScreen);
        // sound off and on again is no change
        assertEquals("", Engine.statusText);
        Play.choose("Options");
        Play.choose(Play.row("Music"));
        assertTrue(Music.enabled);
        // Row 3 opens language screen 24. Picking Deutsch returns to options already relabelled,
        // and leaving sets the changed-settings notice.
        Play.choose(3);
        assertEquals(24, MenuView.activeScreen);
        Play.choose("Deutsch");
        assertEquals(17, MenuView.activeScreen);
        assertEquals("Musik", Play.label(2));
        Play.choose("Zurück");
        assertEquals("Einstellungen geändert.", Engine.statusText);
        // The language survives a restart, as the first menu row shows.
        Play.start(false);
        assertEquals("Neues Spiel", Play.label(1));
    }

    @Test
    public void helpPagesAndAbout() {
        Play.toMainMenu();
        Play.choose("Help");
        String[] pages = {"Controls", "Goal", "Shops", "Inventory", "Levels", "Saving", "Options"};
        int[] screens = {9, 10, 11, 12, 5, 7, 6};
        for (int i = 0; i < pages.length; i++) {
            Play.choose(pages[i]);
            assertEquals(screens[i], MenuView.activeScreen);
            assertEquals(pages[i], Play.label(0));
            for (int r = 1; r < MenuView.itemCount; r++)
                assertTrue(Engine.font.stringWidth(Play.label(r)) <= Engine.viewport[2] - 8);
            // Row 1 of each page leads back to help screen 4.
            Play.choose(1);
            assertEquals(4, MenuView.activeScreen);
        }
        Play.choose("Credits");
        assertEquals(0, MenuView.activeScreen);
        // Credits plays on screen 0, and key '0' returns to the main menu.
        Play.key('0');
        assertEquals(3, MenuView.activeScreen);
        Play.choose("About");
        assertEquals("About", Play.label(0));
        assertEquals("Version", Play.label(2));
        assertTrue(Play.label(5).startsWith("A game of nine levels"));
    }

    @Test
    public void exitAsksAndEnds() {
        Play.toMainMenu();
        Play.choose("Exit");
        // No keeps the menu, while Yes ends the MIDlet and clears App.instance.
        Play.choose("No");
        assertEquals(3, MenuView.activeScreen);
        Play.choose("Exit");
        Play.choose("Yes");
        assertNull(App.instance);
    }
}
