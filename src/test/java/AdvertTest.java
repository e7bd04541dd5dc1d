import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: ExtendTorpedoMidlet shows the advert first, and a key hands over to the game. */
public class AdvertTest {
    @Test
    public void advertFirstThenAKeyStartsTheGame() {
        Emu.start("ExtendTorpedoMidlet");
        Emu.until(() -> Emu.current() instanceof AdvertTorpedoLi, 20000);
        Emu.sleep(500);
        assertEquals("the game has not started", 0, Game.gameState);

        Emu.key('5');
        Emu.until(() -> Emu.current() == MainMidlet.game && Game.gameState == 5, 20000);
        assertTrue(MainMidlet.game.isShown());
    }
}
