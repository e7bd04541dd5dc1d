import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the user's third lap ends the race, pays the winner's prize, unlocks and saves. */
public class RaceEndTest {
    @Test
    public void thirdLapWinsPaysUnlocksSavesAndReturnsToCarScreen() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.race(0);
        Car user = Game.teams[0].target;
        Emu.until(() -> Game.teams[0].controlMode == 1, 10000);

        // hold the game loop between two frames, then put the car on the finish line
        Emu.set(Game.class, "targetFrameTime", 5000L);
        int frame = Game.turnCounter;
        Emu.until(() -> Game.turnCounter != frame, 12000);
        Emu.sleep(100);
        int[] cell = Emu.cellOf(1);
        user.posX = cell[0] * 256 + 128;
        user.posY = cell[1] * 256 + 128;
        user.lapCount = 2;
        user.checkpointIndex = 4;
        Emu.set(user, "lastSurface", 4);
        Emu.set(Game.class, "targetFrameTime", 0L);
        Emu.until(() -> Game.shopOpen, 20000);

        assertEquals(3, user.lapCount);
        assertEquals(0, user.startSlot);
        assertEquals(1500 + Game.levelBonus, Game.totalScore);
        assertEquals(2, Game.unlockedLevel);
        assertEquals(2, Emu.record("HT_HR_con")[0]);
        assertEquals(Game.totalScore, Emu.savedMoney());

        Emu.key(Emu.FIRE);
        Emu.until(() -> Game.titleMenuActive && Game.gameState == 1 && MenuScreen.menuData != null, 10000);
        assertEquals(1, Game.menuMode);
        assertEquals(14, MenuScreen.selectedIndex);
    }
}
