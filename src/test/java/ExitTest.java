import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Exit in the title menu ends the MIDlet and shuts the sound down. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndStopsSound() {
        Emu.toTitle("MainMidlet", Emu.SOFT_LEFT);
        Emu.until(() -> MidiPlayer.players != null && MidiPlayer.players[6].getState() == Player.STARTED, 10000);
        Emu.choose(4);   // Exit
        assertEquals(11, MenuScreen.selectedIndex);
        Emu.choose(0);   // Yes
        Emu.until(Emu::ended, 10000);
        assertNull(MidiPlayer.players);
        assertFalse(MidiPlayer.running);
        assertNull(MainMidlet.instance);
    }
}
