import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game world (levels, movement, combat, shopkeepers, the map), which is not part
 * of this project. It shows the level's name, the state, money and health, and its keys raise the
 * events that the world raises toward the menus:
 * Fire or left soft key pause (screen 100), arrows walk, 1 the shop 307, 2 the shop 308,
 * 3 the level's exit (its chapter card, screen 1), 4 the end of the run (18), 5 a death (21).
 */
public final class World {

    /** The view put back by Game.restore, drawn until the next key. */
    public static String shown;

    /**
     * Indexed by Engine.state; only 3, 5 and 14 have names, and a state above 14 would throw.
     */
    private static final String[] STATES = {"", "", "", "Playing", "", "Map", "", "", "", "", "", "", "", "", "Credits"};

    /**
     * Lines are joined by '|', as in TextWrap; DebugTest checks that it starts with the level's
     * name and "|Playing".
     */
    public static final String describe() {
        StringBuffer sb = new StringBuffer();
        Engine.appendText(Render.titleText, sb);
        sb.append('|').append(STATES[Engine.state]).append(" at ").append(Engine.stateSecond).append(',').append(Engine.stateThird);
        sb.append('|').append(Player.money).append(" $   ").append(Player.stats.health).append('/').append(Player.stats.maxHealth).append(" HP");
        sb.append("||Fire: menu  1, 2: shops|3: exit  4: end  5: die");
        return sb.toString();
    }

    public static final void paint(Graphics g, int w) {
        g.setColor(0x000000);
        MenuView.drawLines(g, shown != null ? shown : describe(), 4);
    }

    public static final void key(int key, int action) {
        // A restored view lasts until the next key.
        shown = null;
        // Outside state 3 any key only ends that state; in GameTest a key on the map (5) brings
        // back 3.
        if (Engine.state != 3) {
            Engine.endState();
            return;
        }
        if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2) {
            // Taken before the shop opens, so Game.restore can put this view back. The shop flags
            // are reset for each visit.
            MenuScreens.previousScreen = new Snapshot();
            MenuScreens.itemBought = false;
            MenuScreens.shopMenuShown = false;
            MenuScreens.scalePercent = 80;
            MenuView.showScreen(key == Canvas.KEY_NUM1 ? 307 : 308);
        } else if (key == Canvas.KEY_NUM3) {
            // Level n sets bit n - 1, so the count of set bits is the number of cleared levels out
            // of 9.
            Player.clearedLevels |= 1 << (Engine.stateFirst - 1);
            // Log text 9 + n, marked.
            Player.log((short) (9 + Engine.stateFirst), 2);
            // Level 9 is the last, so its exit goes to the end of the run.
            if (Engine.stateFirst == 9) {
                MenuView.showScreen(18);
            } else {
                // levelTextIds counts from 0, so index n holds the name of level n + 1, the next
                // level.
                MenuScreens.pendingCommand = (short) (Engine.stateFirst + 1);
                Render.titleText = 11 << 10 | Game.levelTextIds[Engine.stateFirst];
                MenuView.showScreen(1);
            }
        } else if (key == Canvas.KEY_NUM4) {
            MenuView.showScreen(18);
        } else if (key == Canvas.KEY_NUM5) {
            Player.stats.health = 0;
            Player.log((short) 19, 0);
            MenuView.showScreen(21);
        } else if (action == Canvas.FIRE || key == -5 || key == -6) {
            MenuView.showScreen(100);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
            // One step per press; up lowers stateThird.
            Engine.stateSecond += action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0;
            Engine.stateThird += action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
            Player.stepsTaken++;
        }
    }
}
