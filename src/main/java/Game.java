import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The game kept in memory and in the record store "game" (one slot).
 */
public final class Game {

    public static int difficulty = 1;
    public static long playTime;
    public static long startTime;
    public static long pauseTime;
    public static final short[] levelTextIds = {400, 401, 402, 403, 404, 405, 406, 407, 408};
    public static int levelState;
    public static boolean debugOption7;
    /** The 32 x 32 map, a row a word: a set bit is revealed. */
    public static int[] revealed = new int[32];

    private static DataInputStream in;
    private static DataOutputStream out;

    public static final boolean canContinue() {
        // Continue needs a level in memory or a saved game.
        return Engine.stateFirst != 0 || saveExists();
    }

    public static final boolean saveExists() {
        return read() != null;
    }

    public static final void save(boolean withTime) {
        if (withTime)
            countTime();
        try {
            byte[] data = write(true);
            RecordStore store = RecordStore.openRecordStore("game", true);
            // The first record of a new store gets id 1. Later saves overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            App.reportError(e, 50);
        }
    }

    /** Adds the time since the game started or was saved to the play time. */
    public static final void countTime() {
        // For example, a start at 10000 and a time of 25000 add 15000 ms. The new start keeps it
        // from being counted twice.
        playTime += App.time - startTime;
        startTime = App.time;
    }

    /** Reads the saved game back into memory; false when there is none. */
    public static final boolean load() {
        byte[] data = read();
        if (data == null)
            return false;
        read(data, true);
        // Play time before the load is not counted again.
        startTime = App.time;
        return true;
    }

    /** Deletes the saved game; withBackup also forgets the backup that screen 22 restores. */
    public static final void clearSave(boolean store, boolean withBackup) {
        if (store) {
            try {
                RecordStore.deleteRecordStore("game");
            } catch (Exception e) {
                // there was no save
            }
        }
        if (withBackup)
            Player.backupData = null;
    }

    public static final void restore(Snapshot snapshot) {
        World.shown = snapshot.view;
    }

    public static final void refreshView() {
        World.shown = null;
        MenuView.refresh();
    }

    /**
     * Rows must lie in 0..31. A column of 32 or more wraps, since int shifts use the low 5 bits,
     * so 32 sets bit 0.
     */
    public static final void revealArea(int x, int y, int w, int h) {
        for (int row = y; row < y + h; row++)
            for (int col = x; col < x + w; col++)
                revealed[row] |= 1 << col;
    }

    private static final byte[] read() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            // The game is always record 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The game (whole) or only the player as bytes. */
    static final byte[] write(boolean whole) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A non-null out makes io write. Clearing it afterwards lets later io calls read.
        out = new DataOutputStream(bytes);
        try {
            transfer(whole);
        } catch (IOException e) {
            App.reportError(e, 51);
        }
        out = null;
        return bytes.toByteArray();
    }

    /**
     * out must be null here, or io would write instead of read.
     */
    static final void read(byte[] data, boolean whole) {
        in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            transfer(whole);
        } catch (IOException e) {
            App.reportError(e, 52);
        }
        in = null;
    }

    /**
     * Saving and loading both run this one sequence, so the field order is the record format.
     * Changing it makes existing saves load wrongly.
     */
    private static final void transfer(boolean whole) throws IOException {
        if (whole) {
            difficulty = io(difficulty);
            playTime = io(playTime);
            Engine.gameMode = io(Engine.gameMode);
            Engine.stateFirst = io(Engine.stateFirst);
            Engine.stateSecond = io(Engine.stateSecond);
            Engine.stateThird = io(Engine.stateThird);
            Engine.backupFirst = io(Engine.backupFirst);
            Engine.backupSecond = io(Engine.backupSecond);
            Engine.backupThird = io(Engine.backupThird);
            levelState = io(levelState);
            for (int i = 0; i < 32; i++)
                revealed[i] = io(revealed[i]);
        }
        Player.transfer();
    }

    /** Writes the value while saving and returns it; reads and returns the stored one while loading. */
    static final int io(int value) throws IOException {
        // A null out means a load is running.
        if (out == null)
            return in.readInt();
        out.writeInt(value);
        return value;
    }

    static final long io(long value) throws IOException {
        if (out == null)
            return in.readLong();
        out.writeLong(value);
        return value;
    }
}
