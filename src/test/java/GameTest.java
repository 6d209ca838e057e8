/*
 * Drives the menus through Play from the main menu into a game and back. The tests check screen
 * numbers, difficulty, whether a save exists, and Player money across new game, continue, the
 * pause menu, saving, loading and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /** Pause, Save game, and create the save through 115 and 117. */
    private static void firstSave() {
        // Only valid while no save exists: that first Save game goes through 115 and 117, while a
        // later one opens 114.
        Play.key(Play.FIRE);
        Play.choose("Save game");
        assertEquals(115, MenuView.activeScreen);
        Play.choose("OK");
        assertEquals(117, MenuView.activeScreen);
        Play.choose("Yes");
        assertEquals(0, MenuView.activeScreen);
    }

    @Test
    public void newGameAsksBeforeDeletingTheSave() {
        Play.toMainMenu();
        Play.newGame("Normal");
        assertEquals(0, MenuView.activeScreen);
        // Normal maps to difficulty 2; in the other tests, Easy is 1 and Hard is 4.
        assertEquals(2, Game.difficulty);
        assertEquals(1, Engine.stateFirst);
        assertEquals(3, Engine.state);
        firstSave();
        assertTrue(Game.saveExists());
        Play.start(false);
        Play.choose("New game");
        // With a save present, New game asks first. No keeps the save, while Yes deletes it and
        // goes on to the difficulty screen 16.
        assertEquals(14, MenuView.activeScreen);
        Play.choose("No");
        assertTrue(Game.saveExists());
        Play.choose("New game");
        Play.choose("Yes");
        assertFalse(Game.saveExists());
        assertEquals(16, MenuView.activeScreen);
        Play.choose("Hard");
        assertEquals(4, Game.difficulty);
    }

    @Test
    public void continueGoesBackToTheSavedGameAfterARestart() {
        Play.toMainMenu();
        // With no save, the first row's label is empty.
        assertEquals("", Play.label(0));
        Play.newGame("Easy");
        Player.money = 777;
        firstSave();
        // Changed after saving, so only a reload from the save brings back 777.
        Player.money = 1;
        Play.start(false);
        assertEquals("Continue", Play.label(0));
        Play.choose("Continue");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(777, Player.money);
        assertEquals(1, Engine.stateFirst);
        assertEquals(1, Game.difficulty);
    }

    @Test
    public void inGameMenuRowsAndTheirGreyedRows() {
        Play.toMainMenu();
        Play.newGame("Easy");
        Player.busy = true;
        Play.key(Play.FIRE);
        assertEquals(100, MenuView.activeScreen);
        // While busy, rows 1, 2 and 5 carry flag 4, the cursor starts on row 3, and choosing row 1
        // leaves the menu open.
        int[] greyed = {1, 2, 5};
        for (int i = 0; i < greyed.length; i++)
            assertEquals(4, MenuView.items[greyed[i]].flags);
        assertEquals(3, MenuView.selected);
        Play.choose(1);
        assertEquals(100, MenuView.activeScreen);
        Play.key(Play.BACK);
        Player.busy = false;
        Play.key(Play.FIRE);
        // Once not busy, the cursor starts on row 1.
        assertEquals(1, MenuView.selected);
        String[] rows = {"Inventory", "Stats", "Save menu", "Options", "Help", "Log", "Quit", "Load game", "Debug"};
        int[] screens = {500, 101, 116, 102, 103, 112, 108, 118, 200};
        for (int i = 0; i < rows.length; i++) {
            Play.choose(rows[i]);
            assertEquals(rows[i], screens[i], MenuView.activeScreen);
            // Goes straight back to the pause menu before the next row is tried.
            MenuView.showScreen(100);
        }
        Play.choose("Map");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(5, Engine.state);
        // In the map state, any key ends the state and returns to play (3).
        Play.key('0');
        assertEquals(3, Engine.state);
        Play.key(Play.FIRE);
        Play.choose("Options");
        Play.choose("Language");
        assertEquals(119, MenuView.activeScreen);
        Play.choose("English");
        assertEquals(102, MenuView.activeScreen);
        Play.choose("Back");
        assertEquals(100, MenuView.activeScreen);
        Play.choose("Help");
        Play.choose("Shops");
        assertEquals(106, MenuView.activeScreen);
        Play.choose(0);
        assertEquals(103, MenuView.activeScreen);
        Play.choose("Back");
        Play.choose("Back to the game");
        assertEquals(0, MenuView.activeScreen);
    }

    @Test
    public void savingOverwritesAndLoadsBack() {
        Play.toMainMenu();
        Play.newGame("Easy");
        firstSave();
        assertEquals("Game saved.", Popup.text);
        Player.money = 500;
        Play.key(Play.FIRE);
        Play.choose("Save game");
        // With a save present, Save game asks to overwrite (114) instead.
        assertEquals(114, MenuView.activeScreen);
        Play.choose("Yes");
        Player.money = 3;
        Play.key(Play.FIRE);
        Play.choose("Load game");
        Play.choose("Yes");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(500, Player.money);
        Play.key(Play.FIRE);
        Play.choose("Save menu");
        // Set after the Save menu opened, so the save holds 600 and Continue after a restart
        // returns it.
        Player.money = 600;
        Play.choose("Save");
        assertEquals(0, MenuView.activeScreen);
        assertEquals("Please wait...", Engine.statusText);
        Play.start(false);
        Play.choose("Continue");
        assertEquals(600, Player.money);
    }

    @Test
    public void quittingSavesOrNotAndOffersContinue() {
        Play.toMainMenu();
        Play.newGame("Easy");
        // Moving the start back one minute makes the Stats time read 0:01:0 plus the few seconds
        // the test takes.
        Game.startTime -= 60000;
        Play.key(Play.FIRE);
        Play.choose("Quit");
        // Back from the quit question returns to the pause menu.
        Play.choose("Back");
        assertEquals(100, MenuView.activeScreen);
        Play.choose("Quit");
        Play.choose("Quit without saving");
        assertEquals(3, MenuView.activeScreen);
        assertFalse(Game.saveExists());
        Play.choose("Continue");
        assertEquals(1, Engine.stateFirst);
        Play.key(Play.FIRE);
        Play.choose("Stats");
        assertTrue(Play.value("Time").startsWith("0:01:0"));
        Play.key(Play.BACK);
        Play.choose("Save menu");
        Play.choose("Quit");
        // Quit from the Save menu asks on screen 120; No returns to 116, and Yes goes to the main
        // menu without saving.
        assertEquals(120, MenuView.activeScreen);
        assertEquals("Quit without saving?", Play.label(0));
        Play.choose("No");
        assertEquals(116, MenuView.activeScreen);
        Play.choose("Quit");
        Play.choose("Yes");
        assertEquals(3, MenuView.activeScreen);
        Play.choose("Continue");
        Play.key(Play.FIRE);
        Play.choose("Quit");
        Play.choose("Save and quit");
        assertEquals(3, MenuView.activeScreen);
        // Save and quit writes the save, so the main menu offers Continue.
        assertTrue(Game.saveExists());
        assertEquals("Continue", Play.label(0));
    }
}
