/**
 * Figures of weapons and suits for the detail screen 400.
 */
public final class ItemInfo {

    /** A weapon's 10 values: class, power, rate, range, accuracy, ammo type (0 unlimited), ammo a shot, weight, reload, noise. */
    public static final byte[] weaponData = {
        0, 3, 4, 1, 90, 0, 0, 1, 0, 1,
        1, 6, 3, 5, 70, 1, 1, 2, 2, 5,
        1, 9, 2, 5, 75, 1, 1, 2, 3, 6,
        2, 14, 1, 3, 50, 2, 1, 4, 4, 8,
        0, 1, 5, 1, 95, 0, 0, 0, 0, 1,
        2, 12, 2, 9, 85, 2, 1, 4, 3, 7,
        2, 10, 4, 7, 80, 2, 1, 3, 2, 6,
        3, 8, 5, 2, 60, 6, 2, 6, 5, 9,
        3, 16, 1, 6, 55, 5, 1, 6, 5, 9,
        3, 20, 1, 9, 65, 4, 1, 7, 6, 9,
        3, 15, 3, 9, 95, 3, 1, 3, 2, 2,
    };

    /**
     * Weapon index 0 to 10. Its row starts at index * 10.
     */
    public static final StringBuffer weaponDetails(int index) {
        StringBuffer sb = new StringBuffer();
        // Values 1 to 4 (power, rate, range, accuracy) take labels 380 to 383.
        for (int k = 1; k <= 4; k++)
            line(sb, 379 + k, weaponData[index * 10 + k]);
        Engine.loadText((short) 10, (short) 384, sb);
        int ammoType = weaponData[index * 10 + 5];
        if (ammoType == 0)
            sb.append(Engine.unlimitedText);
        else
            Engine.loadText((short) 1, Catalog.lookup(6, 3, ammoType).nameId, sb);
        return sb;
    }

    /** Suit level's figures, or those of the key card (index -1). */
    public static final StringBuffer cardDetails(int index) {
        StringBuffer sb = new StringBuffer();
        if (index < 0) {
            Engine.loadText((short) 10, (short) 387, sb);
            return sb;
        }
        // Rises by 5 and by 50 a level. For example, index 2 shows 10 and 200.
        line(sb, 385, 5 * index);
        line(sb, 386, 100 + 50 * index);
        return sb;
    }

    private static final void line(StringBuffer sb, int label, int value) {
        Engine.loadText((short) 10, (short) label, sb);
        sb.append(value).append('\n');
    }
}
