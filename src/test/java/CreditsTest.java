import static org.junit.Assert.*;

import org.junit.Test;

/** The credits text opens; its key sequences unlock the tracks and the starting money. */
public class CreditsTest {
    @Test
    public void keySequencesUnlockTracksAndMoney() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.choose(3);   // Credits
        Emu.until(() -> Game.gameState == 6, 5000);
        assertTrue(MenuScreen.wrappedLines[1].startsWith("CREDITS"));
        for (int k : new int[] { '1', '1', '5', '1', '2', '5' }) Emu.key(k);
        assertEquals("the sequence keys are swallowed", 6, Game.gameState);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> Game.gameState == 1, 5000);
        assertTrue(Game.bonusUnlocked);
        assertTrue(Game.secretUnlocked);

        Emu.choose(0);   // New game
        assertEquals(100000, Game.totalScore);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.until(() -> Game.menuMode == 3, 5000);
        Emu.key(Emu.LEFT);   // track 9, locked without the credits
        assertEquals(8, Game.currentLevel);
        assertEquals(1, Game.unlockedLevel);
        Emu.key(Emu.FIRE);
        Emu.until(() -> Game.gameState == 2, 30000);
    }
}
