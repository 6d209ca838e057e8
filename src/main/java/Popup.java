/**
 * A short notice drawn over the view for two seconds.
 */
public final class Popup {

    public static String text = "";
    public static long until;

    /**
     * A new notice replaces the current one and restarts its two seconds, counted from App.time.
     */
    public static final void show(short module, short id) {
        StringBuffer sb = new StringBuffer();
        Engine.loadText(module, id, sb);
        text = sb.toString();
        until = App.time + 2000;
    }
}
