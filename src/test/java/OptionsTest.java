import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound toggle starts and stops the menu music; the vibration toggle is saved and read back. */
public class OptionsTest {
    @Test
    public void soundToggleDrivesMusicAndVibrationIsSaved() {
        Emu.toTitle("MainMidlet", Emu.SOFT_LEFT);
        assertTrue(Game.sfxEnabled);
        Emu.until(() -> menuSong() == Player.STARTED, 10000);
        assertTrue("a fresh start has vibration on", Game.vibrationEnabled);

        Emu.choose(1);   // Options
        Emu.choose(0);   // sound off
        assertFalse(Game.sfxEnabled);
        assertNotEquals(Player.STARTED, menuSong());
        Emu.key(Emu.FIRE);   // sound on
        assertTrue(Game.sfxEnabled);
        Emu.until(() -> menuSong() == Player.STARTED, 10000);

        Emu.choose(1);   // vibration off
        assertFalse(Game.vibrationEnabled);
        assertArrayEquals(new byte[] { 0, 1, 0 }, Emu.record("HT_HR_opt"));
        Game.vibrationEnabled = true;
        MenuScreen.loadState((byte) 0);   // as the next start does
        assertFalse(Game.vibrationEnabled);
    }

    static int menuSong() {
        Player[] players = MidiPlayer.players;
        return players == null || players[6] == null ? -1 : players[6].getState();
    }
}
