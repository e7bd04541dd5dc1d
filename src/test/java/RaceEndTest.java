import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The user's third lap ends the race, pays the prize it shows, unlocks and saves. */
public class RaceEndTest {
    /** Records where each image is drawn and through which clip, as the bitmap font draws its glyphs. */
    static final class Recorder extends Graphics {
        final List<String> draws = new ArrayList<>();
        int cx, cy, cw = Game.screenWidth, ch = Game.screenHeight;

        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void drawImage(Image img, int x, int y, int anchor) {
            draws.add(System.identityHashCode(img) + " " + x + "," + y + " " + cx + "," + cy + "," + cw + "," + ch);
        }
    }

    /** Asserts that the prize screen shows the amount the money grew by, under the two prize lines. */
    static void showsPrize(int grown) {
        Recorder screen = new Recorder(), amount = new Recorder();
        Emu.call(Game.class, "drawPrizeScreen", screen);
        MenuScreen.fonts[0].drawString(amount, "$" + grown, Game.halfWidth,
                Game.halfHeight + (MenuScreen.fonts[0].getLineHeight() << 1), 17);
        assertTrue("shows $" + grown, Collections.indexOfSubList(screen.draws, amount.draws) >= 0);
    }

    @Test
    public void thirdLapWinsPaysWhatThePrizeScreenShowsUnlocksSavesAndReturnsToCarScreen() throws Exception {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Game.bonusUnlocked = true;   // track 2 open, as by the unlock sequence of the credits
        Emu.race(1);
        Car user = Game.teams[0].target;
        Emu.until(() -> Game.teams[0].controlMode == 1, 10000);

        // hold the game loop between two frames, then put the car on the finish line
        Emu.set(Game.class, "targetFrameTime", 5000L);
        int frame = Game.frameCounter;
        Emu.until(() -> Game.frameCounter != frame, 12000);
        Emu.sleep(100);
        int[] cell = Emu.cellOf(1);
        user.posX = cell[0] * 256 + 128;
        user.posY = cell[1] * 256 + 128;
        user.lapCount = 2;
        user.checkpointIndex = 4;
        Emu.set(user, "lastSurface", 4);
        Emu.set(Game.class, "targetFrameTime", 0L);
        Emu.until(() -> Game.prizeScreenOpen, 20000);

        assertEquals(3, user.lapCount);
        assertEquals(0, user.startSlot);
        assertEquals(1500 + 100 + Game.levelBonus, Game.totalScore);
        showsPrize(Game.totalScore);
        assertEquals(3, Game.unlockedLevel);
        assertEquals(3, Emu.record("HT_HR_con")[0]);
        assertEquals(Game.totalScore, Emu.savedMoney());

        Emu.key(Emu.FIRE);
        Emu.until(() -> Game.titleMenuActive && Game.gameState == 1 && MenuScreen.menuData != null, 10000);
        assertEquals(1, Game.menuMode);
        assertEquals(14, MenuScreen.selectedIndex);

        // the other places on the same track: the prize screen of each shows what it paid
        for (int place = 1; place < 4; place++) {
            user.startSlot = place;
            int money = Game.totalScore;
            Thread finish = new Thread(() -> Emu.call(Game.class, "finishLevel"));
            finish.start();
            Emu.until(() -> Game.prizeScreenOpen, 5000);
            showsPrize(Game.totalScore - money);
            Game.prizeScreenOpen = false;
            finish.join(5000);
        }
    }
}
