import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs a MIDlet in MicroEmulator in this JVM, without a window, and drives it by its keys. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(final String midlet) {
        new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet })).start();
    }

    /** Starts MainMidlet (or the given MIDlet) and waits for the sound prompt. */
    static void toPrompt(String midlet) {
        start(midlet);
        until(() -> Game.gameState == 5, 30000);
    }

    /** Answers the sound prompt with the given key and waits for the title menu. */
    static void toTitle(String midlet, int soundKey) {
        toPrompt(midlet);
        key(soundKey);
        until(() -> Game.titleMenuActive && MenuScreen.menuData != null && Game.gameState == 1, 30000);
    }

    /** The screen shown, or null before the MIDlet has one. */
    static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Releases the key, unless the key press ended the MIDlet. */
    static void release(int code) {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null) access.getDisplayAccess().keyReleased(code);
    }

    static void key(int code) {
        press(code);
        sleep(40);
        release(code);
        sleep(220);
    }

    static void hold(int code, long ms) {
        press(code);
        sleep(ms);
        release(code);
        sleep(150);
    }

    /** Moves the cursor of the open menu to the row and chooses it. */
    static void choose(int row) {
        for (int i = 0; i < 12 && MenuScreen.selectedFrame != row; i++) key(DOWN);
        key(FIRE);
    }

    /** From the title menu (New game) or the car screen: shop, then the given track, and waits for the race. */
    static void race(int level) {
        if (Game.menuMode == 0) choose(indexOf(MenuScreen.menuData[0], 13) - 4);
        key(FIRE);
        key(FIRE);
        until(() -> Game.menuMode == 3, 5000);
        Game.currentLevel = level;
        key(FIRE);
        until(() -> Game.gameState == 2 && (Boolean) get(Game.class, "running"), 30000);
    }

    static int indexOf(byte[] row, int value) {
        for (int i = 4; i < row.length; i++) if (row[i] == value) return i;
        return -1;
    }

    static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** True once the MIDlet that ran has ended: the emulator's launcher, or nothing, took its place. */
    static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }

    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The money field of the saved progress, little-endian after the two bytes of unlocked tracks. */
    static int savedMoney() {
        byte[] saved = record("HT_HR_con");
        return (saved[2] & 255) + 256 * saved[3];
    }

    /** The first cell of the given checkpoint group. */
    static int[] cellOf(int group) {
        for (int y = 0; y < Game.checkpointMap.length; y++)
            for (int x = 0; x < Game.checkpointMap[y].length; x++)
                if (Game.checkpointMap[y][x] == group) return new int[] { x, y };
        throw new AssertionError("no group " + group);
    }

    // --- reflection on the game's private members; target is a Class for statics ---

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
