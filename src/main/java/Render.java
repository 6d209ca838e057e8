/**
 * Stand-in for the game's renderer, which is not part of this project: it holds only what the
 * menus read. It draws nothing and keeps no buffers, so its memory rows are 0.
 */
public final class Render {

    /** Text ref of the title that the chapter card and the log show: the level's name. */
    public static int titleText = 10 << 10 | 130;
    /**
     * Turned on by the debug menu's toggle rows; DebugTest expects Render.debugOption21 set.
     */
    public static boolean debugOption13;
    public static boolean debugOption14;
    public static boolean debugOption15;
    public static boolean debugOption16;
    public static boolean debugOption17;
    public static boolean debugOption19;
    public static boolean debugOption20;
    public static boolean debugOption21;
    /**
     * These stay 0, so the memory screen shows 0 for the renderer, as DebugTest expects.
     */
    public static int memoryRow6;
    public static int memoryRow7;
    public static int memoryRow8;
    public static int memoryRow9;
    public static int memoryRow10First;
    public static int memoryRow10Second;
    public static int memoryRow11;
    public static int memoryRow12;
}
