import static org.junit.Assert.*;

import org.junit.Test;

/** A level costs its price only while the money lasts; the left key refunds it. */
public class ShopTest {
    @Test
    public void buysWhileMoneyLastsAndRefunds() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.choose(0);   // New game
        Game.totalScore = 1150;
        Emu.key(Emu.FIRE);
        assertEquals(2, Game.menuMode);
        assertEquals(0, Game.spentScore);

        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(2, Game.upgradeLevels[0]);
        assertEquals(1100, Game.spentScore);
        Emu.key(Emu.RIGHT);   // 700 more is past the 50 left
        assertEquals(2, Game.upgradeLevels[0]);
        assertEquals(1100, Game.spentScore);

        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);   // missiles, 100
        assertEquals(4, Game.selectedUpgrade);
        Emu.key(Emu.RIGHT);
        assertEquals(0, Game.upgradeLevels[4]);

        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.LEFT);   // refund speed level 2
        assertEquals(1, Game.upgradeLevels[0]);
        assertEquals(500, Game.spentScore);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);   // nothing left to refund
        assertEquals(0, Game.upgradeLevels[0]);
        assertEquals(0, Game.spentScore);
    }
}
