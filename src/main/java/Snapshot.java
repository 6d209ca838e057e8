/**
 * The world's view as it stood when a shop opened; Game.restore puts it back.
 */
public final class Snapshot {

    public String view;

    /**
     * The text is fixed when made; later money or health changes do not show in it.
     */
    public Snapshot() {
        view = World.describe();
    }
}
