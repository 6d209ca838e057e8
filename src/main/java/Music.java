/*
 * Keeps one prefetched MIDI player per track in a four-slot array, created lazily by prepare and
 * only while enabled is set. play stops whatever is playing, prepares the asked track and records
 * it in playing, which stop and unload set back to -1. Each failing step reports its own error
 * code to App.reportError.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music tracks /music<track>.mid over javax.microedition.media.
 */
public final class Music {

    public static boolean enabled;
    private static Player[] players = new Player[4];
    /**
     * -1 means nothing plays; play ignores a request for the track already held here.
     */
    private static int playing = -1;

    public static final void load() {
        for (int t = 0; t < players.length; t++)
            prepare(t);
    }

    public static final void unload() {
        for (int t = 0; t < players.length; t++) {
            if (players[t] != null)
                players[t].close();
            players[t] = null;
        }
        playing = -1;
    }

    public static final void prepare(int track) {
        if (!enabled || players[track] != null)
            return;
        try {
            players[track] = Manager.createPlayer(App.openResource("/music" + track + ".mid"), "audio/midi");
            players[track].prefetch();
        } catch (Exception e) {
            App.reportError(e, 41);
        }
    }

    public static final void play(int track, int loop) {
        if (!enabled || track == playing)
            return;
        stop();
        prepare(track);
        try {
            // Any nonzero loop repeats forever (-1), and zero plays once. If prepare could not
            // create a player, the slot is still null, so this throws and the error is reported
            // with code 42.
            players[track].setLoopCount(loop != 0 ? -1 : 1);
            players[track].start();
            playing = track;
        } catch (Exception e) {
            App.reportError(e, 42);
        }
    }

    public static final void stop() {
        if (playing >= 0 && players[playing] != null) {
            try {
                players[playing].stop();
            } catch (Exception e) {
                App.reportError(e, 43);
            }
        }
        playing = -1;
    }
}
