/*
 * Exercises the two shops inside a running game, from a fresh start on Normal with the money set
 * to 2000. Key '1' opens shop screen 307 with its Arms, Specials, Vehicles and Items lists, and
 * key '2' opens the supplies shop. The offer helper picks a row, clears the amount field on screen
 * 309, types a sum and offers it. The test then reads which result screen follows and what the
 * purchase changed in Player. The lists are rebuilt by MenuView.showScreen, so the tests change
 * Player or Engine fields and show the screen again to see the effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShopTest {

    @Before
    public void inAGame() {
        Play.toMainMenu();
        Play.newGame("Normal");
        Player.money = 2000;
    }

    /** Offers an amount for the row with the given label of the shop on screen. */
    private static void offer(String item, String amount) {
        Play.choose(item);
        assertEquals(309, MenuView.activeScreen);
        // Each '*' removes one typed character, as the haggling test shows when "239" is cleared
        // by three presses. Six presses empty a kept offer of up to six digits.
        for (int i = 0; i < 6; i++)
            Play.key('*');
        Play.type(amount);
        Play.choose("Make the offer");
    }

    @Test
    public void shopListsFollowTheTableAndWhatIsOwned() {
        Play.key('1');
        assertEquals(307, MenuView.activeScreen);
        assertEquals("Leave the shop||Arms|Specials|Vehicles|Items|", Play.screen());
        Play.choose("Arms");
        String arms = Play.screen();
        assertTrue(arms, arms.contains("Pistol=300|Rifle=800|"));
        assertTrue(arms, arms.contains("Bullets x10=50|Shells x10=60||Heavy ammunition|Laser x5=120|Rocket launcher x3=150|"));
        assertTrue(arms, arms.contains("Upgrades|Light suit=500|Heavy suit=1200|"));
        // Bit value 2 of ownedWeapons is the one the Pistol purchase sets. With it set and
        // extraLevel 1, the rebuilt list leaves out Pistol and Light suit.
        Player.ownedWeapons |= 2;
        Player.extraLevel = 1;
        MenuView.showScreen(303);
        arms = Play.screen();
        assertFalse(arms, arms.contains("Pistol") || arms.contains("Light suit"));
        // Also setting bits 7 and 5 leaves the arms list with a Sold out row.
        Player.ownedWeapons |= 1 << 7 | 1 << 5;
        MenuView.showScreen(303);
        assertTrue(Play.screen().contains("Sold out"));
        MenuView.showScreen(304);
        String specials = Play.screen();
        assertTrue(specials, specials.contains("Ration=40|Map=250|Energy cell=60|") && !specials.contains("Golden"));
        // In game mode 2 the specials list offers Golden ration at the same 40 in place of Ration.
        Engine.gameMode = 2;
        MenuView.showScreen(304);
        assertTrue(Play.screen().contains("Golden ration=40|Map"));
        // Owning only vehicle bit value 2 still leaves Scooter listed first.
        Player.ownedVehicles = 2;
        MenuView.showScreen(305);
        assertTrue(Play.screen().contains("Vehicles|Scooter=250|"));
        MenuView.showScreen(306);
        assertEquals(13, MenuView.itemCount);
        // BACK from a list returns to 307. A second BACK leaves the shop, so that key '2' can open
        // the other one.
        Play.key(Play.BACK);
        assertEquals(307, MenuView.activeScreen);
        Play.key(Play.BACK);
        Play.key('2');
        assertTrue(Play.screen().contains("Supplies|Healing=40|Recharge=30|Bandage=25|"));
    }

    @Test
    public void hagglingBuysRefusesAndKeepsTheOffer() {
        Play.key('1');
        Play.choose("Arms");
        // An offer of 239 against the listed 300 is refused on screen 312.
        offer("Pistol", "239");
        assertEquals(312, MenuView.activeScreen);
        Play.choose("OK");
        Play.key(Play.BACK);
        Play.choose("Rifle");
        Play.key(Play.BACK);
        Play.choose("Pistol");
        // The refused amount is kept in the input buffer across a visit to another row.
        assertEquals("239", MenuView.inputBuffer.toString());
        Play.key('*');
        Play.key('*');
        Play.key('*');
        Play.type("240");
        Play.choose("Pay");
        assertEquals(311, MenuView.activeScreen);
        // 240 is accepted where 239 was not, and the money falls by the offer: 2000 - 240 = 1760,
        // not the listed 300.
        assertEquals(1760, Player.money);
        assertTrue((Player.ownedWeapons & 2) != 0);
        Play.choose("OK");
        assertEquals(303, MenuView.activeScreen);
        offer("Bullets x10", "0");
        assertEquals(312, MenuView.activeScreen);
        Play.choose("OK");
        // After the refusal the old "0" is still in the field, so one '*' clears it. An offer of
        // 50 with only 10 money gives screen 310.
        Player.money = 10;
        Play.key('*');
        Play.type("50");
        Play.choose("Pay");
        assertEquals(310, MenuView.activeScreen);
        Player.money = 2000;
        // With ammo[1] at 99, paying the kept 50 ends on screen 313 instead of 311.
        Player.ammo[1] = 99;
        Play.choose("OK");
        Play.choose("Pay");
        assertEquals(313, MenuView.activeScreen);
        Play.choose("OK");
        assertEquals(303, MenuView.activeScreen);
    }

    @Test
    public void purchaseGrantsWhatItsTypeSays() {
        Play.key('1');
        Play.choose("Arms");
        offer("Pistol", "300");
        Play.choose("OK");
        offer("Laser x5", "120");
        // Laser x5 both adds 5 to ammo[3] and sets ownedWeapons bit 10.
        assertEquals(5, Player.ammo[3]);
        assertTrue((Player.ownedWeapons & 1 << 10) != 0);
        Play.choose("OK");
        offer("Rifle", "800");
        assertEquals(20, Player.ammo[2]);
        Play.choose("OK");
        offer("Light suit", "500");
        assertEquals(1, Player.extraLevel);
        assertEquals(150, Player.maxCharge());
        Play.choose("OK");
        Play.key(Play.BACK);
        // 511 & ~4 = 507 marks eight of the nine vehicle bits as owned, leaving only bit value 4.
        // Buying Scooter then empties the list to Sold out, and FIRE on it goes back to 307.
        Player.ownedVehicles = 511 & ~4;
        Player.money = 2000;
        Play.choose("Vehicles");
        offer("Scooter", "250");
        Play.choose("OK");
        assertTrue(Play.screen().contains("Sold out"));
        Play.key(Play.FIRE);
        assertEquals(307, MenuView.activeScreen);
        Play.key(Play.BACK);
        Play.key('2');
        // Before health is lowered, Healing shows screen 506 instead of the offer screen. After
        // health is set to 10, the same row opens the offer and the purchase raises health to
        // maxHealth.
        Play.choose("Healing");
        assertEquals(506, MenuView.activeScreen);
        Play.choose("OK");
        assertEquals(308, MenuView.activeScreen);
        Player.stats.health = 10;
        offer("Healing", "40");
        assertEquals(Player.stats.maxHealth, Player.stats.health);
    }

    @Test
    public void leavingRestoresTheViewOnlyWhenNothingWasBought() {
        Play.key('2');
        // Leaving without buying returns to play on screen 0 with World.shown kept and no previous
        // screen.
        Play.choose("Leave the shop");
        assertEquals(0, MenuView.activeScreen);
        assertNotNull(World.shown);
        assertNull(MenuScreens.previousScreen);
        Play.key('2');
        offer("Bandage", "25");
        Play.choose("OK");
        Play.choose("Leave the shop");
        // After a purchase, leaving clears World.shown, and the Bandage is counted in
        // inventory[0].
        assertNull(World.shown);
        assertEquals(1, Player.inventory[0]);
    }

    @Test
    public void detailsKeyShowsTheEntryAndBackKeepsTheRow() {
        Play.key('1');
        Play.choose("Vehicles");
        int row = Play.row("Jeep");
        MenuView.selected = row;
        // '#' on a row opens entry screen 400, with the name on row 0 and the effect on row 2. Its
        // row 0 returns to the list with the same row selected.
        Play.key(Play.DETAILS);
        assertEquals(400, MenuView.activeScreen);
        assertEquals("Jeep", Play.label(0));
        assertEquals("Speed +10.", Play.label(2));
        Play.choose(0);
        assertEquals(305, MenuView.activeScreen);
        assertEquals(row, MenuView.selected);
    }
}
