import static org.junit.Assert.*;

import org.junit.Test;

/** The exit key on the advert ends the MIDlet without starting the game. */
public class AdvertExitTest {
    @Test
    public void rightSoftKeyOnTheAdvertEndsTheMidlet() {
        Emu.start("ExtendTorpedoMidlet");
        Emu.until(() -> Emu.current() instanceof AdvertTorpedoLi, 20000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.until(Emu::ended, 10000);
        assertEquals(0, Game.gameState);
    }
}
