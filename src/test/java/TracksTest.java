import static org.junit.Assert.*;

import org.junit.Test;

/** The nine shipped tracks: each loads, its cars, pickups and start line sit on road, and the AI cars race three laps. */
public class TracksTest {
    @Test
    public void everyTrackLoadsAndTheAiCarsFinishThreeLaps() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Game.bonusUnlocked = true;
        for (int n = 0; n < 9; n++) {
            Emu.race(n);
            for (int slot = 0; slot < 4; slot++)
                assertNotEquals("start slot on road", 15, Game.getTileType(Game.getStartX(slot) + 128, Game.getStartY(slot) + 128));
            for (byte[] spawn : Game.pickupSpawns[n])
                assertNotEquals("pickup on road", 15, Game.getTileType(spawn[1] * 256 + 128, spawn[2] * 256 + 128));
            int[] line = Game.stageRects[n];
            assertEquals("the start line is gate 1", 1, Game.getCheckpointGroup(line[0] * 16 + 8, line[1] * 16 + 8));

            Emu.until(() -> Game.teams[0].controlMode == 1, 10000);
            Game.teams[0].controlMode = 0;   // the user's car waits in the infield
            Car user = Game.teams[0].target;
            user.posX = Game.mapObjects[0][1] * 16;
            user.posY = Game.mapObjects[0][2] * 16;
            for (int i = 1; i < 4; i++) {   // the course alone, without the AI cars shooting each other
                Car car = Game.teams[i].target;
                car.missiles = car.mines = car.upgrades[4] = car.upgrades[5] = 0;
            }
            Emu.set(Game.class, "targetFrameTime", 0L);
            Emu.until(() -> {
                for (int i = 1; i < 4; i++) {
                    Car car = Game.teams[i].target;
                    if (car.lapCount < 3) return false;
                }
                return true;
            }, 120000);

            Emu.set(Game.class, "targetFrameTime", 73L);
            PauseMenuTest.pause();
            Emu.choose(3);   // back to the title menu
            Emu.until(() -> Game.titleMenuActive && Game.gameState == 1 && MenuScreen.menuData != null, 10000);
        }
    }
}
