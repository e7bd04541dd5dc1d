/*
 * Opens help from the title menu and checks that holding down scrolls forward and holding key 2
 * scrolls back. It then closes help with select and checks the title menu is back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The help text opens, scrolls on down and up, and closes on select. */
public class HelpTest {
    @Test
    public void helpOpensScrollsAndCloses() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.choose(2);   // Help
        Emu.until(() -> Game.gameState == 6, 5000);
        // More than ten wrapped lines leave room to scroll.
        assertTrue(MenuScreen.lineCount > 10);
        assertTrue(MenuScreen.wrappedLines[1].startsWith("SOUND PROMPT"));
        int top = MenuScreen.scrollPos;

        Emu.hold(Emu.DOWN, 400);
        Emu.sleep(300);
        int down = MenuScreen.scrollPos;
        assertTrue(down > top);
        // Key 2 scrolls the other way, as up does.
        Emu.hold('2', 300);
        Emu.sleep(300);
        assertTrue(MenuScreen.scrollPos < down);

        Emu.key(Emu.FIRE);
        Emu.until(() -> Game.gameState == 1, 5000);
        assertTrue(Game.titleMenuActive);
        assertNull(MenuScreen.unlockedFlags);
    }
}
