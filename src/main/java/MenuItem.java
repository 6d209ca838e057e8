/**
 * One menu row's texts, flag bits, numeric data and help reference.
 */
public final class MenuItem {

    public int label;
    public int value;
    public int flags;
    public int data;
    public int help;

    public final void set(int label, int value, int flags, int data, int help) {
        this.label = label;
        this.value = value;
        this.flags = flags;
        this.data = data;
        this.help = help;
    }

    public final void setPlain(int label, int value, int flags) {
        set(label, value, flags, 0, MenuView.noText);
    }
}
