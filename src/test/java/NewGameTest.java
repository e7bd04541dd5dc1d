/*
 * Seeds non-default progress in the title menu, chooses New game and checks each field is reset,
 * then steps through the car choice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game resets money, upgrades and tracks; the car choice cycles four cars. */
public class NewGameTest {
    @Test
    public void resetsProgressAndCyclesCars() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        // These values differ from a fresh game, so each reset below is visible.
        Game.totalScore = 2500;
        Game.upgradeLevels[0] = 3;
        Game.upgradeLevels[5] = 1;
        Game.unlockedLevel = 5;
        Game.levelStars[2] = 1;

        Emu.choose(0);   // New game
        assertEquals(0, Game.totalScore);
        assertArrayEquals(new int[6], Game.upgradeLevels);
        assertEquals(1, Game.unlockedLevel);
        assertEquals(3, Game.levelStars[2]);
        assertEquals(1, Game.menuMode);
        assertEquals(14, MenuScreen.selectedIndex);

        assertEquals(0, Game.userCarType);
        int[] seen = new int[5];
        // Five steps right from car 0 wrap back to car 0 after car 3.
        for (int i = 0; i < 5; i++) {
            Emu.key(Emu.RIGHT);
            seen[i] = Game.userCarType;
        }
        assertArrayEquals(new int[] { 1, 2, 3, 0, 1 }, seen);
        // LEFT goes back to car 0, and key 4 then leaves car 3, the wrap below 0.
        Emu.key(Emu.LEFT);
        Emu.key('4');
        assertEquals(3, Game.userCarType);
    }
}
