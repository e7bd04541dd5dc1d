/*
 * Checks how MenuScreen turns game state into record bytes: ints become two-byte little-endian
 * pairs, saveState and loadState with argument 3 write and read the progress record, and loadState
 * with argument 0 reads the options record. Setup brings the game to the prompt once, so every
 * test shares the same static Game fields. Each test sets fields, saves, overwrites them, loads
 * and compares.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record encoding of options (HT_HR_opt) and progress (HT_HR_con). */
public class RecordRulesTest {
    @BeforeClass
    public static void startGame() {
        Emu.toPrompt("MainMidlet");
    }

    static byte[] bytes(Object... args) {
        // A lone int[] argument goes to intsToBytes and anything else goes to intToBytes. For
        // example, bytes(300) gives {44, 1} because 300 = 1 * 256 + 44.
        return (byte[]) Emu.call(MenuScreen.class, args.length == 1 && args[0] instanceof int[] ? "intsToBytes" : "intToBytes", args);
    }

    @Test
    public void sixteenBitLittleEndianValues() {
        assertArrayEquals(new byte[] { 44, 1 }, bytes(300));
        // Only the low 16 bits are kept, so -1 becomes two 0xFF bytes, which read as signed -1.
        assertArrayEquals(new byte[] { -1, -1 }, bytes(-1));
        // The cast makes varargs pass the array as one argument, which selects the intsToBytes
        // branch. Each int then contributes its pair in order: 3 gives 3,0 and 300 gives 44,1.
        assertArrayEquals(new byte[] { 3, 0, 44, 1 }, bytes((Object) new int[] { 3, 300 }));
    }

    @Test
    public void progressRoundTripsInReverseOrder() {
        Game.unlockedLevel = 4;
        Game.totalScore = -7;
        Game.levelStars[8] = 1;
        Game.upgradeLevels = new int[] { 5, 4, 3, 2, 1, 0 };
        MenuScreen.saveState((byte) 3);
        assertEquals(6 + 12 + 18, Emu.record("HT_HR_con").length);

        Game.unlockedLevel = 1;
        Game.totalScore = 40000;
        Game.levelStars = new int[9];
        Game.upgradeLevels = new int[6];
        MenuScreen.loadState((byte) 3);
        assertEquals(4, Game.unlockedLevel);
        assertEquals(-7, Game.totalScore);
        assertEquals(1, Game.levelStars[8]);
        // levelStars was replaced by zeros before loading, so this 3 comes from the load and not
        // from leftover state.
        assertEquals(3, Game.levelStars[0]);
        assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, Game.upgradeLevels);

        Game.totalScore = 100000;   // what New game gives once the secret is unlocked
        // 100000 is past 65535, so this round trip shows the total score is not cut to a single
        // two-byte value.
        MenuScreen.saveState((byte) 3);
        Game.totalScore = 0;
        MenuScreen.loadState((byte) 3);
        assertEquals(100000, Game.totalScore);
    }

    @Test
    public void aProgressStoreWithoutItsRecordLoadsNothing() throws Exception {
        // Saving first makes sure the progress store exists before it is deleted and recreated
        // empty.
        MenuScreen.saveState((byte) 3);
        RecordStore.deleteRecordStore("HT_HR_con");
        RecordStore.openRecordStore("HT_HR_con", true).closeRecordStore();   // the store, without its record
        Game.totalScore = 250;
        Game.upgradeLevels = new int[] { 1, 0, 0, 0, 0, 0 };
        // With no record to read, every field keeps the value set just before the call.
        MenuScreen.loadState((byte) 3);
        assertEquals(250, Game.totalScore);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, Game.upgradeLevels);
        assertEquals(9, Game.levelStars.length);
    }

    @Test
    public void missingOptionsGetDefaultsAndAreSaved() throws Exception {
        RecordStore.deleteRecordStore("HT_HR_opt");
        Game.vibrationEnabled = false;
        Game.unlockedLevel = 6;
        MenuScreen.loadState((byte) 0);
        assertTrue(Game.vibrationEnabled);
        assertEquals(1, Game.unlockedLevel);
        // The defaults are written back, so the options store exists after the load.
        assertArrayEquals(new byte[] { 1, 1, 0 }, Emu.record("HT_HR_opt"));
    }
}
