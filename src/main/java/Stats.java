/**
 * Six player figures as ints; copy overwrites every field from another instance, as Player.reset
 * does to start stats equal to baseStats.
 */
public final class Stats {

    public int health;
    public int maxHealth;
    public int power;
    public int speed;
    public int armor;
    public int weapon;

    public final void copy(Stats from) {
        health = from.health;
        maxHealth = from.maxHealth;
        power = from.power;
        speed = from.speed;
        armor = from.armor;
        weapon = from.weapon;
    }
}
