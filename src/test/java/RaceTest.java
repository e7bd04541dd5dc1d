/*
 * Plays one live race on track 1 after New game, with the third car, sound on and both weapon
 * upgrades set, then drives it by keys and reads the user's and AI cars. The tests share the
 * running race, so each compares values before and after its own action rather than fixed ones.
 * onOpenRoad puts the user on clear road first wherever steering or braking is measured.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** A race on track 1 in the third car, with sound and vibration on and both weapons owned. */
public class RaceTest {
    static Car user;

    @BeforeClass
    public static void startRace() {
        Emu.toTitle("MainMidlet", Emu.SOFT_LEFT);
        Emu.choose(0);   // New game
        // Two steps right from car 0 choose car type 2.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // Upgrade slots 4 and 5 give both weapons, which the key 1 and key 3 test spends.
        Game.upgradeLevels[4] = 1;
        Game.upgradeLevels[5] = 1;
        Emu.race(0);
        user = Game.teams[0].target;
        Emu.until(() -> Game.teams[0].controlMode == 1, 10000);   // after the countdown
    }

    /** Puts the user's car on the open road of the course's long side, facing left at speed. */
    static void onOpenRoad() {
        user.posX = 20 * 256;
        user.posY = 4 * 256 + 128;
        user.heading = user.targetHeading = 23040;
        Emu.set(user, "forwardSpeed", 100);
    }

    @Test
    public void aiCarsDriveThroughTheCheckpointsInOrder() {
        // A frame time of 0 runs the loop without waiting, so the AI covers six gates quickly; the
        // value is set back afterwards.
        Emu.set(Game.class, "targetFrameTime", 0L);
        Car ai = Game.teams[1].target;
        int[] last = { ai.checkpointIndex, 0, 0 };
        Emu.until(() -> {
            int cp = ai.checkpointIndex;
            if (cp != last[0]) {
                // Each change must be the next gate, or gate 4 wrapping to 1, and six changes are
                // more than one lap of four gates.
                assertTrue(last[0] + " to " + cp, cp == last[0] + 1 || last[0] == 4 && cp == 1);
                last[0] = cp;
                last[2]++;
            }
            return last[2] >= 6 || ai.isDestroyed();
        }, 60000);
        Emu.set(Game.class, "targetFrameTime", 73L);
        assertTrue(ai.lapCount >= 1);
    }

    @Test
    public void steeringKeysTurnTheCar() {
        onOpenRoad();
        int before = user.targetHeading;
        Emu.press(Emu.RIGHT);
        Emu.sleep(250);
        assertEquals(2, user.steerInput);
        Emu.release(Emu.RIGHT);
        Emu.sleep(200);
        assertEquals(0, user.steerInput);
        // Heading grows anticlockwise, so after a right turn, before − after, wrapped into one
        // turn, is under half a turn.
        assertTrue("right turns clockwise", Math.floorMod(before - user.targetHeading, 92160) < 46080);

        onOpenRoad();
        Emu.hold('4', 250);
        assertTrue("left turns anticlockwise", Math.floorMod(user.targetHeading - 23040, 92160) < 46080);
        assertNotEquals(23040, user.targetHeading);
    }

    @Test
    public void downBrakes() {
        onOpenRoad();
        Emu.press(Emu.DOWN);
        Emu.sleep(400);
        assertEquals(2, user.throttleMode);
        // Speed starts at the 100 that onOpenRoad gives, so any drop shows braking.
        assertTrue((Integer) Emu.get(user, "forwardSpeed") < 100);
        Emu.release(Emu.DOWN);
        Emu.sleep(200);
        assertEquals("the car drives on by itself", 1, user.throttleMode);
    }

    @Test
    public void oneFiresAMissileThreeDropsAMine() {
        int missiles = user.missiles, mines = user.mines;
        Emu.key('1');
        assertEquals(missiles - 1, user.missiles);
        Emu.key('3');
        assertEquals(mines - 1, user.mines);
    }

    @Test
    public void aHitPlaysTrackZeroAndOnlyTheUsersCarVibrates() {
        assertTrue(Game.vibrationEnabled);
        assertEquals(2, user.type);
        for (int i = 1; i < 4; i++) {
            Car ai = Game.teams[i].target;
            if (ai.isDestroyed()) continue;   // wrecked by another car's weapon earlier in the race
            // Emptying the AI's weapons keeps them from hitting the user during the check, which
            // would move vibrateUntil.
            ai.missiles = ai.mines = 0;
            Emu.sleep(150);
            long before = MidiPlayer.vibrateUntil;
            int health = ai.health;
            Emu.call(ai, "takeDamage", 5);
            assertTrue(ai.health < health);
            assertEquals("car model " + ai.type, before, MidiPlayer.vibrateUntil);
        }
        long before = MidiPlayer.vibrateUntil;
        int health = user.health;
        Emu.call(user, "takeDamage", 5);
        assertTrue(user.health < health);
        assertTrue(MidiPlayer.vibrateUntil > before);
        Emu.until(() -> MidiPlayer.currentTrack == 0 && MidiPlayer.players[0].getState() == Player.STARTED, 5000);
    }
}
