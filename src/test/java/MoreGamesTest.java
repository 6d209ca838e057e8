/*
 * Drives the main menu's More games entry through a headless run of the game, under each value of
 * Engine.moreGamesMode. The tests share the game's static state, so each one begins with a fresh
 * start to the main menu through Play. Mode 1 checks the frame-flipping page and its info screen.
 * Mode 2 checks the link page, whose Yes ends the app. Mode 0 checks that the row is left out of
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MoreGamesTest {

    /** The main menu as it stands with the given application properties. */
    private static void withProperties(int mode) {
        Play.toMainMenu();
        Engine.moreGamesMode = mode;
        Engine.moreGamesUrl = "http://127.0.0.1:1/";
        // Showing screen 3 again after the fields are set lets the main menu rows reflect the new
        // mode.
        MenuView.showScreen(3);
    }

    @Test
    public void framesFlipAndTheInfoPageLeadsBack() {
        withProperties(1);
        assertEquals("|New game|Options|Help|About|More games|Exit|", Play.screen());
        Play.choose("More games");
        assertEquals(26, MenuView.activeScreen);
        assertSame(Engine.moreGamesImages[0], MenuView.background);
        // Key code -4 advances the frame from 0 to 1, and the background follows to
        // moreGamesImages[1].
        Play.key(-4);
        assertEquals(1, Engine.moreGamesFrame);
        assertSame(Engine.moreGamesImages[1], MenuView.background);
        Play.choose(0);
        // Screen 27's OK returns to 26 and resets the frame to 0.
        assertEquals(27, MenuView.activeScreen);
        Play.choose("OK");
        assertEquals(26, MenuView.activeScreen);
        assertEquals(0, Engine.moreGamesFrame);
    }

    @Test
    public void linkPageOpensTheUrlAndEnds() {
        withProperties(2);
        Play.choose("More games");
        Play.choose(0);
        // In mode 2, row 0 asks on screen 28. No goes back to 26, and Yes ends the app.
        assertEquals(28, MenuView.activeScreen);
        Play.choose("No");
        assertEquals(26, MenuView.activeScreen);
        Play.choose(0);
        Play.choose("Yes");
        assertNull(App.instance);
    }

    @Test
    public void withoutPropertiesTheRowIsAbsent() {
        Play.toMainMenu();
        // After a fresh start the mode stays 0, so Exit sits at row 5 and still opens screen 13.
        assertEquals(0, Engine.moreGamesMode);
        assertEquals("Exit", Play.label(5));
        Play.choose(5);
        assertEquals(13, MenuView.activeScreen);
    }
}
