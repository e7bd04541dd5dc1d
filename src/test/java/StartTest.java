import static org.junit.Assert.*;

import org.junit.Test;

/** Logo, splash, the sound prompt, and the key that turns sound off leads to the title menu. */
public class StartTest {
    @Test
    public void logoSplashPromptThenSoundOffKeyOpensTitleMenu() {
        Emu.start("MainMidlet");
        StringBuilder states = new StringBuilder();
        Emu.until(() -> {
            String s = Integer.toString(Game.gameState);
            if (states.length() == 0 || states.charAt(states.length() - 1) != s.charAt(0)) states.append(s);
            return Game.gameState == 5;
        }, 30000);
        assertTrue(states.toString(), states.toString().matches("0?475"));

        Emu.key('2');   // not a sound key: the prompt stays
        assertEquals(5, Game.gameState);

        Emu.key(Emu.RIGHT);
        Emu.until(() -> Game.titleMenuActive && MenuScreen.menuData != null, 10000);
        assertFalse(Game.sfxEnabled);
        assertNull(MidiPlayer.instance);
        byte[][] menu = (byte[][]) Emu.get(Game.class, "titleMenuData");
        assertEquals("sound toggle shows off", 1, menu[5][2]);
    }
}
