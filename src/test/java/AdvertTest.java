import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** ExtendTorpedoMidlet shows the advert first, and a key hands over to the game, also after a pause. */
public class AdvertTest {
    @Test
    public void advertFirstThenAKeyStartsTheGame() throws Exception {
        Emu.start("ExtendTorpedoMidlet");
        Emu.until(() -> Emu.current() instanceof AdvertTorpedoLi, 20000);
        Emu.sleep(500);
        assertEquals("the game has not started", 0, Game.gameState);

        // The phone pauses and resumes the MIDlet while the advert is up (a call comes in).
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emu.sleep(500);
        assertEquals(0, Game.gameState);

        Emu.key('5');
        Emu.until(() -> Emu.current() == MainMidlet.game && Game.gameState == 5, 20000);
        assertTrue(MainMidlet.game.isShown());
    }
}
