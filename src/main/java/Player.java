/*
 * Holds the player's whole state in static fields: money, a permanent baseStats set, and a current
 * stats set that adds weapon, vehicle and upgrade bonuses. It also keeps possessions as bit sets
 * and counts, the run's figures and a capped log. reset sets a new game's values, and transfer
 * passes the persisted fields through Game.io in one fixed order. grantItem, useItem, equipWeapon
 * and selectVehicle change figures so that the current set keeps its bonuses over the base one.
 */
import java.io.IOException;

public final class Player {

    public static int money;
    public static Stats stats = new Stats();
    public static Stats baseStats = new Stats();
    public static int level;
    public static int experience;
    public static int nextExperience;

    // possessions: bit n of ownedWeapons / ownedVehicles is weapon / vehicle n
    public static int ownedWeapons;
    public static int boughtWeapons;
    public static int ownedVehicles;
    public static int selectedVehicle;
    public static byte[] ammo = new byte[7];
    public static byte[] inventory = new byte[15];
    public static int extraLevel;
    public static int weaponClass;
    public static int energy;

    // figures of the game and of the current run
    public static int kills;
    public static int points;
    public static int encounters;
    public static int[] tallies = new int[8];
    public static int runLevel;
    public static long runTime;
    public static long runStart;
    /** hits in the low 16 bits, shots in the high 16 bits */
    public static int packedRatio;
    public static int clearedLevels;
    public static int visitedLevels;
    public static int[] progress = new int[2];
    public static int[] completion = new int[2];
    public static int stepsTaken;
    public static int itemsFound;
    public static int itemsUsed;
    public static int timeBonus;
    public static int comboCount;

    // the log: text ids of the log module, with flags 1 header, 2 marked
    public static int logCount;
    public static short[] logEntries = new short[48];
    /**
     * Parallel to logEntries, with one flag byte per entry.
     */
    private static byte[] logFlags = new byte[48];

    public static boolean busy;
    public static int[] timers = new int[9];
    public static boolean cheatsUsed;
    public static boolean debugOption6;
    public static boolean debugOption8;
    public static boolean debugOption9;
    static byte[] backupData;

    // what an item does: the figure it raises (0 health, 1 charge, 2 power, 3 speed, 4 armor,
    // 5 max health, 6 the level's gate) and by how much
    private static final byte[] ITEM_FIGURE = {0, 0, 1, 2, 3, 4, 2, 3, 4, 5, 6, 1, 0, 5, 6};
    /**
     * Read at the same index as ITEM_FIGURE. 999 is above every cap, so those items fill their
     * figure; for example, item 1 sets health straight to maxHealth.
     */
    private static final short[] ITEM_AMOUNT = {25, 999, 25, 1, 1, 1, 2, 2, 2, 10, 1, 999, 50, 25, 0};

    public static final void reset() {
        money = 200;
        baseStats.maxHealth = 100;
        baseStats.power = 5;
        baseStats.speed = 5;
        baseStats.armor = 0;
        // Weapon 4 is the starting weapon: its bit is set in ownedWeapons below, and weaponClass
        // is read from its row at 4 * 10.
        baseStats.weapon = 4;
        baseStats.health = 100;
        // The current set starts equal to the base set, with no bonuses.
        stats.copy(baseStats);
        level = 1;
        experience = 0;
        nextExperience = 100;
        ownedWeapons = 1 << 4;
        boughtWeapons = 0;
        ownedVehicles = 0;
        selectedVehicle = 0;
        for (int i = 0; i < 15; i++)
            inventory[i] = 0;
        for (int i = 0; i < 7; i++)
            ammo[i] = 0;
        extraLevel = 0;
        weaponClass = ItemInfo.weaponData[40];
        energy = 100;
        kills = 0;
        points = 0;
        cheatsUsed = false;
    }

    /** Mode 2 plays the game again with the weapons and vehicles kept. */
    public static final void resetForMode(int mode) {
        // Kept before reset clears them, and put back only for mode 2.
        int weapons = ownedWeapons;
        int vehicles = ownedVehicles;
        reset();
        if (mode == 2) {
            ownedWeapons = weapons;
            ownedVehicles = vehicles;
        }
    }

    static final void backup() {
        // backupData stays null until the first backup, so restore does nothing before then.
        backupData = Game.write(false);
    }

    /** Puts back the player as backed up when the level started. */
    public static final void restore() {
        if (backupData != null)
            Game.read(backupData, false);
    }

    /**
     * Each field is passed to Game.io and set from its result, so this sequence of calls fixes the
     * order of fields in the data; adding or moving one changes that order.
     */
    static final void transfer() throws IOException {
        money = Game.io(money);
        transfer(stats);
        transfer(baseStats);
        level = Game.io(level);
        experience = Game.io(experience);
        nextExperience = Game.io(nextExperience);
        ownedWeapons = Game.io(ownedWeapons);
        boughtWeapons = Game.io(boughtWeapons);
        ownedVehicles = Game.io(ownedVehicles);
        selectedVehicle = Game.io(selectedVehicle);
        // Ammo and inventory counts go back into bytes; grantItem keeps them at 99 or less.
        for (int i = 0; i < 7; i++)
            ammo[i] = (byte) Game.io(ammo[i]);
        for (int i = 0; i < 15; i++)
            inventory[i] = (byte) Game.io(inventory[i]);
        extraLevel = Game.io(extraLevel);
        weaponClass = Game.io(weaponClass);
        energy = Game.io(energy);
        kills = Game.io(kills);
        points = Game.io(points);
        encounters = Game.io(encounters);
        for (int i = 0; i < 8; i++)
            tallies[i] = Game.io(tallies[i]);
        runLevel = Game.io(runLevel);
        runTime = Game.io(runTime);
        packedRatio = Game.io(packedRatio);
        clearedLevels = Game.io(clearedLevels);
        visitedLevels = Game.io(visitedLevels);
        stepsTaken = Game.io(stepsTaken);
        itemsFound = Game.io(itemsFound);
        itemsUsed = Game.io(itemsUsed);
        timeBonus = Game.io(timeBonus);
        comboCount = Game.io(comboCount);
        // logCount goes through before the entries, so the loop below already has its bound and
        // only the used entries pass through.
        logCount = Game.io(logCount);
        for (int i = 0; i < logCount; i++) {
            logEntries[i] = (short) Game.io(logEntries[i]);
            logFlags[i] = (byte) Game.io(logFlags[i]);
        }
    }

    private static final void transfer(Stats s) throws IOException {
        s.health = Game.io(s.health);
        s.maxHealth = Game.io(s.maxHealth);
        s.power = Game.io(s.power);
        s.speed = Game.io(s.speed);
        s.armor = Game.io(s.armor);
        s.weapon = Game.io(s.weapon);
    }

    public static final int resistance() {
        return extraLevel;
    }

    public static final int charge() {
        return energy;
    }

    public static final int maxCharge() {
        // For example, upgrade level 2 gives 100 + 100 = 200.
        return 100 + 50 * extraLevel;
    }

    /**
     * Types: 0 inventory item, 1 weapon, 2 vehicle, 3 ammo, 4 money, 5 service (0 recharge,
     * 2 heal), 7 upgrade level. Counts stop at 99.
     */
    public static final void grantItem(int type, int id, int count, boolean found) {
        switch (type) {
            case 0:
                // Capped at 99 so the count fits in the byte array: 95 + 10 stores 99.
                inventory[id] = (byte) Math.min(99, inventory[id] + count);
                break;
            case 1:
                // Sets bit id; for example, id 1 on the starting 16 gives 18.
                ownedWeapons |= 1 << id;
                break;
            case 2:
                ownedVehicles |= 1 << id;
                break;
            case 3:
                ammo[id] = (byte) Math.min(99, ammo[id] + count);
                break;
            case 4:
                money += count;
                break;
            case 5:
                // Only ids 0 and 2 do anything here; other ids change nothing.
                if (id == 0)
                    energy = maxCharge();
                if (id == 2)
                    stats.health = stats.maxHealth;
                break;
            case 7:
                // The upgrade level never drops, and armor is rebuilt from the base each time, so
                // level 2 over base armor 0 gives 10 rather than adding again.
                extraLevel = Math.max(extraLevel, id);
                stats.armor = baseStats.armor + 5 * extraLevel;
                break;
            default:
                break;
        }
        // Only grants marked as found raise itemsFound; addItem passes false.
        if (found)
            itemsFound++;
    }

    public static final void addItem(int type, int id, int count) {
        grantItem(type, id, count, false);
    }

    public static final void equipWeapon(short weapon) {
        stats.weapon = weapon;
        // weaponData holds ten values per weapon: the first is its class, the second its power
        // bonus over baseStats.power.
        weaponClass = ItemInfo.weaponData[weapon * 10];
        stats.power = baseStats.power + ItemInfo.weaponData[weapon * 10 + 1];
    }

    public static final void selectVehicle(short vehicle) {
        selectedVehicle = vehicle;
        // Each vehicle number adds 2 speed, so vehicle 3 on base 5 gives 11.
        stats.speed = baseStats.speed + 2 * vehicle;
    }

    /**
     * Uses one of an inventory item; false when it would change nothing (a figure at its cap, the
     * gate already open). These effects stand in for the world's rules of each item.
     */
    public static final boolean useItem(short item) {
        // An empty slot is refused without counting a use.
        if (inventory[item] <= 0)
            return false;
        int figure = ITEM_FIGURE[item];
        // now and caps are indexed by ITEM_FIGURE. Figure 6 reads bit 0 of Game.levelState with
        // cap 1, so a gate item matters only while that bit is clear.
        int[] now = {stats.health, energy, baseStats.power, baseStats.speed, baseStats.armor, baseStats.maxHealth, Game.levelState & 1};
        int[] caps = {stats.maxHealth, maxCharge(), 20, 20, 20, 200, 1};
        // For example, a Bandage (item 0, +25 health) at 50 of 100 gives 75. At 100 the value
        // equals the current one, so the item is refused and kept.
        int value = Math.min(now[figure] + ITEM_AMOUNT[item], caps[figure]);
        if (value == now[figure])
            return false;
        // For figures 2 to 5 the raise goes into both sets, so the current set keeps any bonus it
        // has over the base: base power 19 with current 25 and cap 20 becomes 20 and 26.
        int raise = value - now[figure];
        switch (figure) {
            case 0:
                stats.health = value;
                break;
            case 1:
                energy = value;
                break;
            case 2:
                baseStats.power += raise;
                stats.power += raise;
                break;
            case 3:
                baseStats.speed += raise;
                stats.speed += raise;
                break;
            case 4:
                baseStats.armor += raise;
                stats.armor += raise;
                break;
            case 5:
                baseStats.maxHealth += raise;
                stats.maxHealth += raise;
                break;
            default:
                Game.levelState |= 1;
                break;
        }
        // Consumed only after the effect took place.
        inventory[item]--;
        itemsUsed++;
        return true;
    }

    public static final void addExperience(int amount) {
        experience += amount;
        // A loop, so one large gain can pass several levels. Experience is not reduced, and each
        // threshold grows by 100 times the new level: 100 at level 1, then 300, then 600.
        while (experience >= nextExperience) {
            level++;
            nextExperience += 100 * level;
            baseStats.maxHealth += 10;
            stats.maxHealth += 10;
        }
    }

    public static final void updateProgress() {
        progress[0] = count(visitedLevels);
        // The total is fixed at 9 levels.
        progress[1] = 9;
    }

    public static final void updateCompletion() {
        completion[0] = count(clearedLevels);
        completion[1] = 9;
    }

    private static final int count(int bits) {
        int n = 0;
        // bits &= bits - 1 clears the lowest set bit, so the loop runs once per set bit: 0b1011
        // counts 3.
        for (; bits != 0; bits &= bits - 1)
            n++;
        return n;
    }

    public static final int totalScore() {
        // For example, one cleared level, no points or experience and 200 money give 1500 + 20 =
        // 1520.
        return points + experience + 1500 * count(clearedLevels) + money / 10;
    }

    public static final int bonusScore() {
        return timeBonus + 100 * comboCount;
    }

    /** Writes a time in ms as h:mm:ss. */
    public static final void formatTime(long ms, StringBuffer buf) {
        long s = ms / 1000;
        buf.setLength(0);
        buf.append(s / 3600).append(':');
        // Minutes and seconds are written as tens and units digits so they always take two places;
        // hours are not padded. 61000 ms gives 0:01:01.
        buf.append(s / 600 % 6).append(s / 60 % 10).append(':');
        buf.append(s / 10 % 6).append(s % 10);
    }

    /** Adds a log entry: a text id of the log module, flags 1 header, 2 marked. */
    static final void log(short id, int flags) {
        // Once 48 entries are stored, further entries are dropped.
        if (logCount == logEntries.length)
            return;
        logEntries[logCount] = id;
        logFlags[logCount++] = (byte) flags;
    }

    public static final boolean isLogHeader(int entry) {
        return (logFlags[entry] & 1) != 0;
    }

    public static final boolean isLogMarked(int entry) {
        return (logFlags[entry] & 2) != 0;
    }
}
