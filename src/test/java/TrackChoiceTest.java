/*
 * Goes from New game through two FIRE presses to the track chooser (menuMode 3). FIRE on the
 * still-locked second track leaves the title screen up. The first track then loads, and the test
 * checks its course counts, the user's start position and that the progress record now exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A locked track does not start; an unlocked one loads and the race begins. */
public class TrackChoiceTest {
    @Test
    public void lockedTrackStaysUnlockedTrackRaces() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.choose(0);   // New game
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertEquals(3, Game.menuMode);
        assertEquals(0, Game.currentLevel);

        Emu.key(Emu.RIGHT);
        assertEquals(1, Game.currentLevel);
        Emu.key(Emu.FIRE);   // track 2 is locked
        Emu.sleep(1000);
        assertEquals(1, Game.gameState);
        assertTrue(Game.titleMenuActive);

        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        // The race has begun only once gameState is 2 and running is set.
        Emu.until(() -> Game.gameState == 2 && (Boolean) Emu.get(Game.class, "running"), 30000);
        assertEquals(0, Game.currentLevel);
        assertEquals(8, Game.pathCount);
        assertEquals(4, Game.checkGroupCount);
        Car user = Game.teams[0].target;
        assertEquals(Game.getStartX(user.startSlot), user.posX);
        assertNotNull(Emu.record("HT_HR_con"));
    }
}
