/*
 * Starts one race on track 1 and holds it in the pause menu, then calls the car and game rules
 * directly, private ones by reflection. All tests share the user's car and the first AI car, and
 * resetCars puts laps, gates, health, control and phase back before each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Laps, ranking, collisions, pickups, damage and AI paths, on track 1 with the race held in the pause menu. */
public class RaceRulesTest {
    static Car user, ai;

    @BeforeClass
    public static void loadTrackAndPause() {
        Emu.toTitle("MainMidlet", Emu.RIGHT);
        Emu.race(0);
        Emu.until(() -> Game.teams[0].controlMode == 1, 10000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> Game.pauseMenuActive && Game.gameState == 1, 5000);
        user = Game.teams[0].target;
        ai = Game.teams[1].target;
    }

    /**
     * Tests change the shared cars, so each one begins at zero laps and gates, full health and
     * phase 4. The finish and wreck tests expect phase 4 to stay until the user's race ends, when
     * it becomes 5.
     */
    @Before
    public void resetCars() {
        for (Car team : Game.teams) {
            Car car = team.target;
            team.controlMode = 1;
            car.lapCount = car.checkpointIndex = 0;
            // The finish tests set lastSurface to 4 before the line, so it is cleared too.
            Emu.set(car, "lastSurface", 0);
            car.health = car.maxHealth;
        }
        Emu.set(Game.class, "phase", 4);
    }

    /**
     * Coordinates are in 1/256 of a map cell, and heading 0 points toward smaller y. updateCorners
     * runs after the move, before any collision or gate check reads the car.
     */
    static void placeAt(Car car, int x, int y) {
        car.posX = x;
        car.posY = y;
        car.heading = car.targetHeading = 0;
        Emu.call(car, "updateCorners");
    }

    /** Drives the car onto a cell of the checkpoint group and lets it check. */
    static void visit(Car car, int group) {
        int[] cell = Emu.cellOf(group);
        placeAt(car, cell[0] * 256 + 128, cell[1] * 256 + 128);
        Emu.call(car, "checkCheckpoints");
    }

    @Test
    public void lapsCountOnlyThroughTheGatesInOrder() {
        // Trace from index 0: gate 1 gives 1; gate 3 is out of order; 2 then 3 give 3; gate 1 from
        // 3 counts nothing; gate 4 gives 4; gate 1 from 4 counts the lap, resets the index to 1
        // and stamps frameCounter as checkpointTime.
        visit(ai, 1);
        visit(ai, 3);
        assertEquals("a gate out of order is ignored", 1, ai.checkpointIndex);
        visit(ai, 2);
        visit(ai, 3);
        visit(ai, 1);
        assertEquals("cutting from gate 3 to the line is no lap", 0, ai.lapCount);
        visit(ai, 4);
        assertEquals(4, ai.checkpointIndex);
        Game.frameCounter = 77;
        visit(ai, 1);
        assertEquals(1, ai.lapCount);
        assertEquals(1, ai.checkpointIndex);
        assertEquals(77, ai.checkpointTime);
    }

    @Test
    public void onlyTheUsersThirdLapEndsTheRace() {
        // The AI goes first so its unchanged phase is read before the user's finish moves the
        // phase to 5.
        for (Car car : new Car[] { ai, user }) {
            car.lapCount = 2;
            car.checkpointIndex = 4;
            Emu.set(car, "lastSurface", 4);
            visit(car, 1);
            assertEquals(3, car.lapCount);
            assertEquals("the finished car stops", 0, car.pilot.controlMode);
            assertEquals(car == user ? 5 : 4, Emu.get(Game.class, "phase"));
        }
    }

    @Test
    public void rankingByWreckLapGateThenTime() {
        Car[] cars = new Car[4];
        for (int i = 0; i < 4; i++) cars[i] = Game.teams[i].target;
        // Each row is lap, gate, time. Car 3 leads on laps but has no health, and car 2 leads the
        // rest on laps. Cars 0 and 1 tie on lap and gate, so time 40 beats 50.
        int[][] state = { { 1, 2, 50 }, { 1, 2, 40 }, { 2, 1, 90 }, { 3, 1, 10 } };
        for (int i = 0; i < 4; i++) {
            cars[i].lapCount = state[i][0];
            cars[i].checkpointIndex = state[i][1];
            cars[i].checkpointTime = state[i][2];
        }
        cars[3].health = 0;
        Game.sortTeams();
        assertEquals(2, cars[0].startSlot);
        assertEquals("the earlier car at the same gate is ahead", 1, cars[1].startSlot);
        assertEquals(0, cars[2].startSlot);
        assertEquals("a wreck is last", 3, cars[3].startSlot);
    }

    @Test
    public void carsCollideWhenTheirBodiesOverlap() {
        // Both cars face heading 0. Side by side, 240 apart overlaps and 272 does not, while 400
        // apart along the heading still touches. Car 2 stays where the paused race left it.
        placeAt(user, 20 * 256, 20 * 256);
        placeAt(ai, 20 * 256 + 240, 20 * 256);
        assertTrue(user.collidesWith(ai));
        placeAt(ai, 20 * 256 + 272, 20 * 256);
        assertFalse(user.collidesWith(ai));
        placeAt(ai, 20 * 256, 20 * 256 + 400);
        assertTrue("nose to tail", user.collidesWith(ai));
        assertFalse(user.collidesWith(Game.teams[2].target));
    }

    static Car pickup(int kind) {
        Car p = new Car();
        p.spawnPickup(kind, user.posX, user.posY);
        return p;
    }

    @Test
    public void pickupsPayRefillSpinAndRepair() {
        placeAt(user, 20 * 256, 20 * 256);
        assertTrue(user.isNear(pickup(1)));
        assertFalse(user.isNear(Game.teams[3].target));

        // Car type, bonus and popup timer are fixed first so the first pickup pays a known 150.
        // The second pickup is refused while the first amount still shows.
        Game.userCarType = 2;
        Game.levelBonus = 0;
        Game.popupTimer = -40;
        user.onHit(pickup(1));
        assertEquals(150, Game.levelBonus);
        user.onHit(pickup(1));
        assertEquals("not while the last amount still shows", 150, Game.levelBonus);
        Game.popupTimer = -40;
        ai.onHit(pickup(0));
        assertEquals("only the user earns money", 150, Game.levelBonus);

        // Kind 2 needs upgrade slot 4: without it missiles stay at 1, and with it they go from 1
        // to 5.
        user.upgrades[4] = 0;
        user.missiles = 1;
        user.onHit(pickup(2));
        assertEquals("no launcher, no missiles", 1, user.missiles);
        user.upgrades[4] = 1;
        user.onHit(pickup(2));
        assertEquals(5, user.missiles);

        user.onHit(pickup(4));
        assertEquals(36, Emu.get(user, "spinTimer"));

        user.health = user.maxHealth - 5;
        user.onHit(pickup(5));
        assertEquals(user.maxHealth, user.health);
    }

    @Test
    public void damageIsCutByArmourAndAWreckEndsOnlyTheUsersRace() {
        user.pilot.controlMode = 0;
        Emu.call(user, "takeDamage", 20);
        assertEquals("no damage before the start", user.maxHealth, user.health);
        user.pilot.controlMode = 1;

        user.upgrades[3] = 0;
        Emu.call(user, "takeDamage", 20);
        assertEquals(user.maxHealth - 20, user.health);
        // Armour level 5 cuts a 20-point hit to 7, so health falls from max − 20 to max − 27.
        user.upgrades[3] = 5;
        Emu.call(user, "takeDamage", 20);
        assertEquals(user.maxHealth - 27, user.health);
        user.upgrades[3] = 0;

        ai.health = 5;
        Emu.call(ai, "takeDamage", 20);
        assertTrue(ai.isDestroyed());
        assertEquals(0, ai.pilot.controlMode);
        assertEquals(4, Emu.get(Game.class, "phase"));
        user.health = 5;
        Emu.call(user, "takeDamage", 20);
        assertTrue(user.isDestroyed());
        assertEquals(5, Emu.get(Game.class, "phase"));
    }

    @Test
    public void aMissileHitsTheCarAheadAndIsGone() {
        placeAt(user, 20 * 256, 20 * 256);
        user.upgrades[4] = 1;
        user.missiles = 5;
        // The missile is appended to allUnits at the old unitCount and removed on impact, so the
        // count returns to its starting value.
        int units = (Integer) Emu.get(Game.class, "unitCount");
        Emu.call(user, "fireWeapon", 1);
        assertEquals(4, user.missiles);
        assertEquals(units + 1, Emu.get(Game.class, "unitCount"));
        Car missile = ((Car[]) Emu.get(Game.class, "allUnits"))[units];
        assertEquals(253, missile.state);
        assertTrue("launched ahead", missile.posY < user.posY);

        placeAt(ai, missile.posX, missile.posY);
        ai.upgrades[3] = 0;
        assertTrue(ai.isNear(missile));
        ai.onHit(missile);
        assertEquals(ai.maxHealth - 5, ai.health);
        assertEquals(units, Emu.get(Game.class, "unitCount"));
    }

    @Test
    public void anAiPathOfMoreThanTwentyPointsLoadsWhole() {
        Game.currentLevel = 9;   // test data pth9.png: a path of 25 points, then one of 2
        Emu.call(Game.class, "buildPaths");
        // The level is put back and the paths rebuilt so later tests run on the paths of track 1.
        Game.currentLevel = 0;
        assertArrayEquals(new int[] { 25, 2 }, Game.pathLengths);
        assertEquals(25 * 256, Game.pathXs[0][24]);
        assertEquals(5 * 256, Game.pathXs[1][1]);
        Emu.call(Game.class, "buildPaths");
    }
}
