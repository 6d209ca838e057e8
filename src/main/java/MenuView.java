/*
 * Draws the active menu screen, whose rows MenuScreens writes into the shared items array, and
 * turns key presses into cursor moves, number input, Back and selection. Only a window of rows two
 * thirds of the screen high is drawn; the wrapped help text of the selected row goes below it,
 * with the status line and any popup on top. Selecting a row asks MenuScreens.resolveAction for
 * the next screen, then lets Engine.runTask run any task the action started. With activeScreen 0,
 * keys and painting pass to World instead. Row flag bits: 1 and 4 block selection (4 also greys),
 * 8 centres the label, 16 marks a number-input row, 64 colours it blue, 2048 adds a "> " prefix,
 * 0x1000 and 0x2000 take the label or value from the text pool.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu view: draws the active screen's rows and takes the keys. Where no screen is active
 * (activeScreen 0) it shows the world stand-in.
 */
public final class MenuView extends Canvas {

    public static final int noText = -1;
    /**
     * Allocated once in the static block and reused by every screen; only the first itemCount
     * entries are valid.
     */
    public static MenuItem[] items = new MenuItem[55];
    public static int itemCount;
    public static StringBuffer textPool = new StringBuffer(1024);
    public static int builtScreen;
    public static int activeScreen;
    public static int selected;
    public static int scrollTop;
    public static Image background;
    public static Image menuBackground;
    public static int layout;
    public static int backScreen;
    public static int inputMode;
    public static boolean inputActive;
    public static StringBuffer inputBuffer = new StringBuffer(8);
    public static int inputValue;
    /**
     * Set by the constructor; refresh and visibleRows also work before that, when it is still
     * null.
     */
    static MenuView view;
    private static StringBuffer line = new StringBuffer(64);
    private static StringBuffer helpLines = new StringBuffer(128);

    static {
        for (int i = 0; i < items.length; i++)
            items[i] = new MenuItem();
    }

    public MenuView() {
        setFullScreenMode(true);
        view = this;
    }

    public static final void addWrappedText(int at, StringBuffer text) {
        itemCount = at;
        MenuScreens.showFormattedText(text, 0);
    }

    /**
     * The previous cursor row is kept. If that row cannot be chosen, the cursor first moves down
     * to the next row that can.
     */
    public static final void showScreen(int id) {
        activeScreen = id;
        inputActive = false;
        Engine.phase = 2;
        MenuScreens.openScreen(id);
        builtScreen = id;
        if (!selectable(selected))
            move(1);
        // If no row below can be chosen, the search runs up from the end; when no row at all can
        // be chosen, selected stays at itemCount and paint shows no help text.
        if (!selectable(selected)) {
            selected = itemCount;
            move(-1);
        }
        refresh();
    }

    /** Leaves the menus for the game. */
    public static final void leave() {
        activeScreen = 0;
        Engine.phase = 0;
        refresh();
    }

    public static final void refresh() {
        if (view != null)
            view.repaint();
    }

    private static final boolean selectable(int row) {
        // Mask 5 covers flag bits 1 and 4.
        return row < itemCount && (items[row].flags & 5) == 0;
    }

    static final int visibleRows() {
        // Example: height 208 and font height 14 give rows of 16, so 208 * 2 / 3 = 138 and 138 /
        // 16 = 8 rows.
        return (view == null ? Engine.viewport[3] : view.getHeight()) * 2 / 3 / rowHeight();
    }

    private static final int rowHeight() {
        return Engine.font.getHeight() + 2;
    }

    /** Moves the cursor to the next row that can be chosen; without one the list scrolls. */
    private static final void move(int step) {
        // Example of the scroll fallback: with 8 visible rows, itemCount 10 and scrollTop 2, a
        // step of 1 would need 2 + 1 + 8 <= 10, so the list does not scroll.
        int row = selected + step;
        while (row >= 0 && row < itemCount && !selectable(row))
            row += step;
        if (row >= 0 && row < itemCount)
            selected = row;
        else if (scrollTop + step >= 0 && scrollTop + step + visibleRows() <= itemCount)
            scrollTop += step;
        // These two checks keep the cursor row inside the drawn window.
        if (selected < scrollTop)
            scrollTop = selected;
        if (selected >= scrollTop + visibleRows())
            scrollTop = selected - visibleRows() + 1;
    }

    /** Acts on what resolveAction returned: a screen, 0 leaves the menus, -1 stays. */
    private static final void go(int next) {
        if (next > 0)
            showScreen(next);
        else if (next == 0)
            leave();
        // Runs after every outcome, including -1; runTask returns at once unless a task is
        // pending.
        Engine.runTask();
    }

    protected void keyPressed(int key) {
        // Updates the clock here so that any time checks made for this key use the moment it was
        // pressed.
        App.time = System.currentTimeMillis();
        if (activeScreen == 0) {
            // Codes below -4 reach World with action 0 rather than being mapped to a game action.
            World.key(key, key < -4 ? 0 : getGameAction(key));
        } else if (key == -7) {
            // A backScreen of -1 disables Back on this screen.
            if (backScreen != -1)
                go(backScreen);
        } else if (key == KEY_POUND) {
            if (activeScreen >= 303 && activeScreen <= 308 || activeScreen >= 501 && activeScreen <= 504)
                MenuScreens.prepareItem(activeScreen, selected);
        } else if (inputActive && (items[selected].flags & 16) != 0 && (key >= KEY_NUM0 && key <= KEY_NUM9 || key == -8 || key == KEY_STAR)) {
            if (key >= KEY_NUM0 && inputBuffer.length() < 6)
                inputBuffer.append((char) key);
            else if (key < KEY_NUM0 && inputBuffer.length() > 0)
                inputBuffer.setLength(inputBuffer.length() - 1);
            items[selected].data = inputBuffer.length() == 0 ? 0 : Integer.parseInt(inputBuffer.toString());
        } else if (key == -5 || key == -6 || key > -5 && getGameAction(key) == FIRE) {
            int screen = activeScreen;
            if (!selectable(selected))
                return;
            // On screens 24, 25 and 119 the choice is applied before the screen's action is
            // resolved.
            if (screen == 24 || screen == 25 || screen == 119)
                MenuScreens.changeLanguage(screen, selected);
            // the amount offered is shown again when the same item is opened next
            for (int i = 0; inputActive && i < itemCount; i++)
                if ((items[i].flags & 16) != 0)
                    inputValue = items[i].data;
            go(MenuScreens.resolveAction(screen, selected));
        } else if (key > -5) {
            int action = getGameAction(key);
            if (action == UP || action == DOWN)
                move(action == UP ? -1 : 1);
            else if (action == LEFT || action == RIGHT)
                MenuScreens.toggleFrameKey(activeScreen);
        }
        repaint();
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    /** Appends a row's text: a ref into the text pool, or a module text ref. */
    static final void append(int ref, boolean pooled, StringBuffer sb) {
        if (ref == noText)
            return;
        if (pooled)
            MenuScreens.appendTextRange(ref, sb);
        else
            Engine.appendText(ref, sb);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int rh = rowHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setFont(Engine.font);
        if (activeScreen == 0) {
            World.paint(g, w);
        } else {
            if (background != null)
                g.drawImage(background, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
            for (int i = scrollTop; i < itemCount && i < scrollTop + visibleRows(); i++) {
                MenuItem item = items[i];
                int y = (i - scrollTop) * rh;
                // Greyed (4) takes precedence over blue (64); the selection highlight below
                // replaces both with white.
                int color = (item.flags & 4) != 0 ? 0x999999 : (item.flags & 64) != 0 ? 0x2050a0 : 0;
                if (i == selected && selectable(i)) {
                    g.setColor(0x2050a0);
                    g.fillRect(0, y, w, rh);
                    color = 0xffffff;
                }
                g.setColor(color);
                line.setLength(0);
                if ((item.flags & 2048) != 0)
                    line.append("> ");
                append(item.label, (item.flags & 0x1000) != 0, line);
                if ((item.flags & 8) != 0)
                    g.drawString(line.toString(), w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString(line.toString(), 3, y + 1, Graphics.TOP | Graphics.LEFT);
                line.setLength(0);
                if ((item.flags & 16) != 0)
                    line.append(inputBuffer).append('_');
                else
                    append(item.value, (item.flags & 0x2000) != 0, line);
                g.drawString(line.toString(), w - 3, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            // The separator sits just under the last visible row, and the help text starts right
            // below it.
            int y = visibleRows() * rh + 2;
            g.setColor(0x2050a0);
            g.drawLine(0, y - 1, w, y - 1);
            if (selected < itemCount) {
                line.setLength(0);
                append(items[selected].help, false, line);
                helpLines.setLength(0);
                TextWrap.wrap(line, Engine.font, helpLines);
                drawLines(g, helpLines.toString(), y);
            }
        }
        g.setColor(0x000000);
        if (Engine.statusTimer < 3000 || Engine.commandBusy)
            g.drawString(Engine.statusText, w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER);
        // The popup shows only while App.time is before Popup.until.
        if (App.time < Popup.until) {
            g.setColor(0xffffcc);
            g.fillRect(4, h / 2 - rh, w - 8, rh * 2);
            g.setColor(0x000000);
            g.drawRect(4, h / 2 - rh, w - 9, rh * 2);
            g.drawString(Popup.text, w / 2, h / 2 - rh / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws lines joined by '|' from y down. */
    static final void drawLines(Graphics g, String text, int y) {
        int start = 0;
        // The test uses "<=" so that a trailing '|' still draws a final empty line. For example,
        // "a|b" draws "a", then "b", and stops when start reaches 4.
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0)
                end = text.length();
            g.drawString(text.substring(start, end), 3, y, Graphics.TOP | Graphics.LEFT);
            y += Engine.font.getHeight();
            start = end + 1;
        }
    }
}
