import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Progress saved by an earlier run is loaded at start, and Continue opens the car screen with it. */
public class ContinueTest {
    /** MainMidlet after an earlier run saved: 3 tracks open, $1234, track 5 at 2 stars, upgrades 1 and 2. */
    public static class SavedGameMidlet extends MainMidlet {
        public SavedGameMidlet() throws Exception {
            byte[] data = { 3, 0, (byte) 210, 4, 3, 0, 3, 0, 3, 0, 3, 0, 2, 0, 3, 0, 3, 0, 3, 0, 3, 0,
                    1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            RecordStore store = RecordStore.openRecordStore("HT_HR_con", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
    }

    @Test
    public void savedProgressLoadsAndContinueAppears() {
        Emu.toTitle("ContinueTest$SavedGameMidlet", Emu.RIGHT);
        assertEquals(3, Game.unlockedLevel);
        assertEquals(1234, Game.totalScore);
        assertEquals(2, Game.levelStars[4]);
        assertArrayEquals(new int[] { 1, 2, 0, 0, 0, 0 }, Game.upgradeLevels);
        assertEquals(6, MenuScreen.menuData[0][2]);
        assertEquals("Continue comes first", 7, MenuScreen.menuData[0][4]);

        Emu.choose(0);
        assertEquals(1, Game.menuMode);
        assertEquals(14, MenuScreen.selectedIndex);
        assertEquals(1234, Game.totalScore);
    }
}
