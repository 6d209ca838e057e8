/*
 * Each test starts a Normal game and opens the inventory (screen 500) from the pause menu. It then
 * works one of the inventory's lists, checking the rows, the flag-2048 mark and the Player figures
 * each choice changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InventoryTest {

    @Before
    public void inAGame() {
        Play.toMainMenu();
        Play.newGame("Normal");
        Play.key(Play.FIRE);
        Play.choose("Inventory");
        assertEquals(500, MenuView.activeScreen);
    }

    @Test
    public void weaponsListAmmoAndEquip() {
        Player.grantItem(1, 1, 1, false);
        Player.ammo[1] = 12;
        Play.choose("Weapons");
        // The list shows owned weapons, each with its ammo. Fists, the starting weapon 4, shows --
        // and carries flag 2048 as the one in use.
        assertEquals("Back|Back to the game|Weapons|Pistol=12|Fists=--|", Play.screen());
        assertEquals(2048, MenuView.items[4].flags & 2048);
        Play.choose("Pistol");
        assertEquals(0, MenuView.activeScreen);
        assertEquals(1, Player.stats.weapon);
        // Base power 5 plus the Pistol's bonus of 6; choosing a weapon returns to the game (screen
        // 0).
        assertEquals(5 + 6, Player.stats.power);
        assertEquals(1, Player.weaponClass);
    }

    @Test
    public void vehiclesWalkAndSelect() {
        Player.ownedVehicles = 1 << 3;
        Play.choose("Vehicles");
        assertEquals("Back|Back to the game|Vehicles|On foot|Motorbike|", Play.screen());
        assertEquals(2048, MenuView.items[3].flags & 2048);
        Play.choose("Motorbike");
        // Choosing a vehicle stays in the list (502) and moves flag 2048 to its row; speed becomes
        // 5 + 2 * 3.
        assertEquals(502, MenuView.activeScreen);
        assertEquals(3, Player.selectedVehicle);
        assertEquals(2048, MenuView.items[4].flags & 2048);
        assertEquals(5 + 6, Player.stats.speed);
    }

    @Test
    public void itemsAreUsedOrRefused() {
        Player.inventory[0] = 2;
        Play.choose("Items");
        assertEquals("Back|Back to the game|Items|Bandage=2|", Play.screen());
        Play.choose("Bandage");
        // At full health the Bandage is refused after confirming (506) and kept. At 50 health it
        // raises health to 75 and the count drops to 1.
        assertEquals(505, MenuView.activeScreen);
        assertEquals("Use Bandage?", Play.label(0));
        Play.choose("Yes");
        assertEquals(506, MenuView.activeScreen);
        Play.choose("OK");
        assertEquals(503, MenuView.activeScreen);
        Player.stats.health = 50;
        Play.choose("Bandage");
        Play.choose("Yes");
        assertEquals(503, MenuView.activeScreen);
        assertEquals(75, Player.stats.health);
        assertEquals("Bandage=1", Play.label(3) + "=" + Play.value(3));
        Play.choose("Back");
        Player.inventory[10] = 2;
        Player.inventory[11] = 1;
        Player.inventory[3] = 1;
        Player.inventory[14] = 1;
        // Base power at the cap of 20 makes useItem refuse the Protein bar later on (508).
        Player.baseStats.power = 20;
        Play.choose("Equipment");
        assertEquals("Back|Back to the game|Equipment|Class: blades|No suit|Key card=2|Energy cell=1|Map=1|", Play.screen());
        String[] items = {"Key card", "Key card", "Energy cell"};
        // The first Key card opens the gate and returns to the list (504), and the second finds it
        // open (509). The Energy cell finds charge already at its cap of 100 (507).
        int[] screens = {504, 509, 507};
        for (int i = 0; i < items.length; i++) {
            Play.choose(items[i]);
            Play.choose("Yes");
            assertEquals(items[i], screens[i], MenuView.activeScreen);
            MenuView.showScreen(504);
        }
        Play.choose("Map");
        assertEquals(201, MenuView.activeScreen);
        MenuView.showScreen(503);
        Play.choose("Protein bar");
        Play.choose("Yes");
        assertEquals(508, MenuView.activeScreen);
    }

    @Test
    public void detailsFromEachListAndTheCursorKeptPerList() {
        Player.grantItem(1, 3, 1, false);
        Player.extraLevel = 2;
        Play.choose("Weapons");
        MenuView.selected = Play.row("Shotgun");
        Play.key(Play.DETAILS);
        assertEquals(400, MenuView.activeScreen);
        String details = Play.screen();
        // Shows the Shotgun's details (400); going back keeps the cursor on its row.
        assertTrue(details, details.contains("Power: 14|Rate: 1|Range: 3|Accuracy: 50|Ammo: Shells|"));
        Play.choose(0);
        assertEquals(501, MenuView.activeScreen);
        assertEquals(Play.row("Shotgun"), MenuView.selected);
        Play.key(Play.BACK);
        Play.choose("Equipment");
        MenuView.selected = 4;
        Play.key(Play.DETAILS);
        // extraLevel 2 gives armor 5 * 2 = +10 and charge 100 + 50 * 2 = 200.
        assertTrue(Play.screen().contains("Armor: +10|Charge: 200|"));
        Play.choose(0);
        assertEquals(4, MenuView.selected);
        Play.key(Play.BACK);
        Play.choose("Weapons");
        // Each list keeps its own cursor, so Weapons reopens on the Shotgun row.
        assertEquals(Play.row("Shotgun"), MenuView.selected);
    }
}
