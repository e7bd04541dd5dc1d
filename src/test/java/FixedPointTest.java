/*
 * Checks the number helpers with hand-worked values. In 8.8 fixed point, 256 stands for 1.0, and
 * angles run over 92160 units a turn, so 23040 is a quarter turn. Public helpers are called
 * directly and the rest through the reflective call helper.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 8.8 fixed-point and angle maths that steering, the AI and collisions rest on. */
public class FixedPointTest {
    static int call(Class<?> c, String name, Object... args) {
        return (Integer) Emu.call(c, name, args);
    }

    @Test
    public void multiplyDivideAndRoot() {
        // 1.5 times 2.0 is 3.0: 384 × 512 = 196608, and shifting down by 8 gives 768.
        assertEquals(768, Game.mulFixed(384, 512));
        assertEquals(-768, Game.mulFixed(-384, 512));
        // 4096.0 times 8.0 is 32768.0, which is 1 << 23 raw, but the raw product 1 << 31 is past
        // the int range, so this holds only if the product is not formed in a plain int.
        assertEquals("no int overflow", 1 << 23, Game.mulFixed(1 << 20, 1 << 11));
        assertEquals(128, Game.divFixed(256, 512));
        assertEquals(512, call(Game.class, "sqrtFixed", 1024));
        assertEquals(1280, call(Game.class, "distanceFixed", 768, 1024));
    }

    @Test
    public void sineAndCosineOverTheFullTurn() {
        assertEquals(0, Game.sinFixed(0));
        assertEquals(256, Game.sinFixed(23040));
        assertEquals(0, Game.sinFixed(46080));
        assertEquals(-256, Game.sinFixed(69120));
        assertEquals(-256, Game.sinFixed(-23040));
        assertEquals(256, Game.cosFixed(0));
        assertEquals(-256, Game.cosFixed(46080));
        assertEquals(Game.sinFixed(11520), Game.cosFixed(11520));
    }

    @Test
    public void angleOfAVectorMatchesTheHeadingThatDrivesAlongIt() {
        assertEquals(69120, Game.angleOf(1000, 0));
        assertEquals(46080, Game.angleOf(0, 1000));
        assertEquals(23040, Game.angleOf(-1000, 0));
        assertEquals(0, Game.angleOf(0, -1000));
        assertEquals("too short counts as zero", 0, Game.angleOf(10, 10));
        for (int heading : new int[] { 0, 23040, 46080, 69120 }) {
            // a car moves by minus the heading vector
            assertEquals(heading, Game.angleOf(-Game.sinFixed(heading) * 10, -Game.cosFixed(heading) * 10));
        }
    }

    @Test
    public void wrapClampAndOverlap() {
        // wrapIndex folds a value into the half-open range from min up to max, so 5 in [0, 4)
        // becomes 1 and -1 becomes max − 1.
        assertEquals(255, Game.wrapIndex(-1, 0, 256));
        assertEquals(1, Game.wrapIndex(5, 0, 4));
        assertEquals(92159, Game.wrapIndex(-1, 0, 92160));
        assertEquals(10, Game.clampInt(99, -5, 10));
        assertEquals(-5, Game.clampInt(-99, -5, 10));
        assertTrue("touching edges overlap", Game.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertTrue(Game.nearlyEqual(100, 116));
        assertFalse(Game.nearlyEqual(100, 117));
    }

    @Test
    public void headingGapAndSegmentCrossing() {
        // The gap is the wrapped difference from the first heading to the second, not the shorter
        // way round: 1000 − 90000 + 92160 = 3160, and the reverse order gives the rest of the turn
        // rather than a negative value.
        assertEquals(3160, call(Car.class, "headingDelta", 90000, 1000));
        assertEquals(92160 - 3160, call(Car.class, "headingDelta", 1000, 90000));
        assertTrue((Boolean) Emu.call(Car.class, "segmentsIntersect", 0, 0, 1000, 1000, 0, 1000, 1000, 0));
        assertFalse((Boolean) Emu.call(Car.class, "segmentsIntersect", 0, 0, 1000, 0, 0, 100, 1000, 100));
        assertFalse((Boolean) Emu.call(Car.class, "segmentsIntersect", 0, 0, 100, 100, 200, 0, 300, -100));
    }
}
