/*
 * Checks the text layer the screens draw with. MenuScreen.parseTable splits a resource into rows
 * and fields, and Game.texts must hold every label the menus refer to. BitmapFont reports glyph
 * advances and line height, and MenuScreen.splitLines wraps strings to a pixel width. Setup
 * reaches the prompt once and keeps the first loaded font for the metric and wrap tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string table, the shipped texts, glyph metrics and line wrapping that every screen draws with. */
public class TextRulesTest {
    static BitmapFont font;

    @BeforeClass
    public static void startGame() {
        Emu.toPrompt("MainMidlet");
        font = MenuScreen.fonts[0];
    }

    @Test
    public void tableRowsEndInCrLfAndFieldsSplitOnEquals() {
        String[][] t = MenuScreen.parseTable("/table.txt", -1);
        assertEquals("a row without CR is dropped", 3, t.length);
        assertArrayEquals(new String[] { "a", "b" }, t[0]);
        // Empty fields on either side of the value come back as null, not as empty strings.
        assertArrayEquals(new String[] { null, "x", null }, t[1]);
        // Characters beyond ASCII must come through as the same code points.
        assertEquals("\u0410\u0430", t[2][0]);
    }

    @Test
    public void shippedTableHoldsEveryTextTheScreensRead() {
        String[][] t = Game.texts;
        // Only entries 1, 6 and 8 of row 0 are required.
        for (int i : new int[] { 1, 6, 8 }) assertNotNull(t[0][i]);
        checkLabels((byte[][]) Emu.get(Game.class, "titleMenuData"), t[1]);
        checkLabels((byte[][]) Emu.get(Game.class, "pauseMenuData"), t[2]);
        for (int i = 0; i <= 22; i++) assertNotNull(t[4][i]);
        assertNotNull(t[5][1]);
        assertNotNull(t[5][2]);
    }

    /** Every item a menu lists shows a label, or each of its choices does. */
    static void checkLabels(byte[][] data, String[] labels) {
        // Entries with 0 in byte 0 are menus. Byte 2 holds the item count, and item indexes start
        // at byte 4.
        for (byte[] menu : data) {
            if (menu[0] != 0) continue;
            for (int i = 4; i < 4 + menu[2]; i++) {
                byte[] item = data[menu[i]];
                // A type-2 item lists item[1] choices from byte 4 on, and each choice names its
                // own label. Any other item names a single label at item[1].
                if (item[0] == 2) {
                    for (int k = 4; k < 4 + item[1]; k++) assertNotNull(labels[item[k]]);
                } else {
                    assertNotNull(labels[item[1]]);
                }
            }
        }
    }

    @Test
    public void glyphMetricsAndCharacterMapping() {
        assertEquals("glyph height plus leading", 7, font.getLineHeight());
        assertEquals(5, font.getCharAdvance('A'));
        assertEquals("lower case uses the upper case glyph", font.getCharAdvance('A'), font.getCharAdvance('a'));
        assertEquals(3, font.getCharAdvance(' '));
        assertEquals(0, font.getCharAdvance('\n'));
        // A character without its own glyph is measured as glyph 0, which has the same 3-pixel
        // advance as a space.
        assertEquals("unknown characters fall back to glyph 0", 3, font.getCharAdvance('\u4e00'));
        assertEquals(15, font.getStringWidth("Lap"));
        assertEquals(6, MenuScreen.fonts[1].getCharAdvance('W'));
    }

    static String[] wrap(String text, int width) {
        return (String[]) Emu.call(MenuScreen.class, "splitLines", text, font, width, true, true);
    }

    @Test
    public void wrappingBreaksAtSpacesLineBreaksAndInsideLongWords() {
        assertArrayEquals(new String[] { "ab", "cd" }, wrap("ab cd", 12));
        assertArrayEquals(new String[] { "ab cd" }, wrap("ab cd", 23));
        // Two CRLFs in a row keep the blank line between them as an empty string.
        assertArrayEquals(new String[] { "ab", "", "cd" }, wrap("ab\r\n\r\ncd", 100));
        // A lone LF followed by a CR makes just one break, with no empty line.
        assertArrayEquals(new String[] { "ab", "cd" }, wrap("ab\n\rcd", 100));
        // A word wider than the width is broken inside the word.
        assertArrayEquals(new String[] { "ab", "cd", "ef", "gh" }, wrap("ab cdefgh", 12));
        // Trailing spaces produce no extra line.
        assertArrayEquals(new String[] { "ab" }, wrap("ab   ", 100));
        // The shipped texts may measure up to the width plus the font's tracking.
        for (String line : wrap(Game.texts[4][17] + " " + Game.texts[4][18], 40))
            assertTrue(line, font.getStringWidth(line) <= 40 + font.tracking);
    }
}
