import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu resumes, toggles sound, restarts, goes back to the title and exits, saving. */
public class PauseMenuTest {
    static void pause() {
        Emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> Game.pauseMenuActive && Game.gameState == 1, 5000);
    }

    static void racing() {
        Emu.until(() -> !Game.pauseMenuActive && Game.gameState == 2 && (Boolean) Emu.get(Game.class, "running"), 20000);
    }

    @Test
    public void resumeSoundRestartTitleAndExit() {
        Emu.toTitle("MainMidlet", Emu.SOFT_LEFT);
        Emu.choose(0);   // New game
        Game.upgradeLevels[4] = 1;
        Emu.race(0);
        assertEquals(1, Emu.record("HT_HR_con")[30]);

        pause();
        Emu.choose(0);   // resume
        racing();

        pause();
        Emu.choose(1);   // sound off
        assertFalse(Game.sfxEnabled);
        Emu.key(Emu.FIRE);   // and on again
        assertTrue(Game.sfxEnabled);

        Emu.sleep(500);
        int frames = Game.frameCounter;
        Emu.choose(2);   // restart
        racing();
        assertTrue(Game.frameCounter < frames);

        pause();
        Emu.choose(3);   // back to the title menu
        Emu.until(() -> Game.titleMenuActive && Game.gameState == 1 && MenuScreen.menuData != null, 10000);
        assertEquals("weapons are used up and saved", 0, Emu.record("HT_HR_con")[30]);

        Emu.race(0);
        pause();
        Game.totalScore = 321;
        Emu.choose(4);   // exit
        Emu.until(Emu::ended, 10000);
        assertEquals(321, Emu.savedMoney());
    }
}
