/*
 * Drives the title menu with keys and reads MenuScreen's cursor. selectedIndex names the open menu
 * and selectedFrame the highlighted row. UP and DOWN wrap across the five rows, and FIRE opens
 * Options with its cursor at the top. The right soft key returns to menu 0 with the earlier row
 * kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu moves, wraps, opens a sub-menu and goes back. */
public class TitleMenuTest {
    @Test
    public void movesWrapsOpensOptionsAndGoesBack() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(5, MenuScreen.menuData[0][2]);
        assertEquals(0, MenuScreen.selectedFrame);

        Emu.key(Emu.UP);
        assertEquals("up from the top wraps to the last row", 4, MenuScreen.selectedFrame);
        Emu.key(Emu.DOWN);
        assertEquals("down from the last row wraps to the top", 0, MenuScreen.selectedFrame);
        // The '8' key moves down like DOWN.
        Emu.key('8');
        assertEquals(1, MenuScreen.selectedFrame);

        Emu.key(Emu.FIRE);   // Options
        assertEquals(1, MenuScreen.selectedIndex);
        assertEquals(0, MenuScreen.selectedFrame);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals("the title menu keeps its cursor", 1, MenuScreen.selectedFrame);
        assertEquals(0, Game.menuMode);
    }
}
