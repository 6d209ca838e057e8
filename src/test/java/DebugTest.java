/*
 * Before each test, opens the debug menu (screen 200) from the pause menu of a fresh Normal game.
 * The tests then check its toggles, grants, level choice and memory page against the Player, Game,
 * Engine and Render fields these set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DebugTest {

    @Before
    public void inTheDebugMenu() {
        Play.toMainMenu();
        Play.newGame("Normal");
        Play.key(Play.FIRE);
        Play.choose("Debug");
        assertEquals(200, MenuView.activeScreen);
    }

    @Test
    public void everyToggleFlipsAndZoomCycles() {
        for (int row = 6; row <= 21; row++) {
            // Row 11 is left out of the toggle loop.
            if (row == 11)
                continue;
            assertEquals("Off", Play.value(row));
            Play.choose(row);
            assertEquals("row " + row, "On", Play.value(row));
        }
        assertTrue(Player.debugOption6 && Game.debugOption7 && Engine.debugOption18 && Render.debugOption21);
        assertEquals("4", Play.value("Zoom"));
        // Twelve presses take Zoom from 4 to 2.
        for (int i = 0; i < 12; i++)
            Play.choose("Zoom");
        assertEquals("2", Play.value("Zoom"));
        assertTrue(Engine.debugUsed);
        Play.choose("Back");
        assertEquals(3, MenuView.activeScreen);
    }

    @Test
    public void grantsAndResets() {
        // One grant reaches the first threshold of 100, so the level rises to 2 and experience
        // stays at 100.
        Play.choose("Add experience");
        assertEquals(2, Player.level);
        assertEquals(100, Player.experience);
        Play.choose("Give everything");
        // 2047 is the low 11 bits and 511 the low 9, one bit per weapon and per vehicle.
        assertEquals(2047, Player.ownedWeapons);
        assertEquals(511, Player.ownedVehicles);
        assertEquals(10, Player.ammo[6]);
        assertEquals(5, Player.inventory[14]);
        assertEquals(1200, Player.money);
        assertTrue(Player.cheatsUsed);
        Play.choose("Reveal map");
        assertEquals(-1, Game.revealed[31]);
        Play.choose("Reset for mode");
        // The weapons are back to the single starting one, so the mode passed is not 2, which
        // would keep them.
        assertEquals(1 << 4, Player.ownedWeapons);
        assertEquals(200, Player.money);
        assertEquals(1, Player.level);
    }

    @Test
    public void levelChoiceLoadsTheLevel() {
        Play.choose("Choose level");
        assertEquals(201, MenuView.activeScreen);
        assertEquals("Factory", Play.label(4));
        Play.choose("Factory");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(4, Engine.stateFirst);
        assertTrue(World.describe().startsWith("Factory|Playing"));
    }

    @Test
    public void memoryInKilobytes() {
        Play.choose("Memory");
        assertEquals(203, MenuView.activeScreen);
        // Bytes are rounded up to whole kilobytes, so 1025 bytes show as 2.
        long total = (App.totalMemory + 1023) / 1024;
        assertEquals(Long.toString(total), Play.value("Total memory"));
        assertTrue(Integer.parseInt(Play.value("Free memory KB")) <= total);
        assertTrue(Integer.parseInt(Play.value("Storage size")) > 0);
        assertEquals("0", Play.value("Renderer total"));
        assertEquals(Integer.toString((App.loadedBytes + 1023) / 1024), Play.value("Loaded bytes KB"));
        Play.choose("Back");
        assertEquals(200, MenuView.activeScreen);
    }
}
