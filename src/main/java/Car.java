/*
 * Models every moving object in a race, with `state` choosing the role: 254 is a driven car, 253 a
 * missile, 255 a pickup or dropped mine, and 252 a wreck drawn as a blinking sprite. The same
 * class also acts as a pilot. `setTarget` links a pilot object to its car, and `tick` on the car
 * first runs the pilot's AI, then steering, wall contact, checkpoints and any queued weapon.
 * Missiles and pickups are moved by `update` and drawn by `render`. Outside code detects contacts
 * with `collidesWith` or `isNear` and resolves them through `onHit`. Headings use 92160 units per
 * full turn, which is 256 per degree.
 */
import javax.microedition.lcdui.Graphics;

public final class Car {

    /**
     * Frame offset for each quarter of the heading circle, indexed by the 32-step heading index
     * divided by 8.
     */
    public static final int[] headingFrames = {0, 6, 3, 5};
    /**
     * 252 wreck, 253 missile, 254 race car, 255 pickup or mine; `update` and `render` dispatch on
     * it.
     */
    public int state;
    public int flags;
    public int type;
    public int posX;
    public int posY;
    public int scaleX;
    public int scaleY;
    public int velX;
    public int velY;
    public int spriteIndex;
    public int animGroup;
    public int animType;
    public int animFrame;
    public int frameOffset;
    /**
     * Indexed by missile type, which is the missile upgrade level minus one.
     */
    private static final int[] missileDamage;
    static int hitRangeX;
    static int hitRangeY;
    static int carLength;
    static int carWidth;
    static int collisionRadiusSq;
    static int collisionRange;
    static int collisionDistance;
    public static final int[] typeSpriteIds;
    static int[] enginePower;
    static int[] engineTier;
    static int[] minSpeedBase;
    static int[] accelBase;
    static int[] accelTier;
    static int[] brakeDecay;
    static int[] gripBase;
    static int[] gripTier;
    static int[] turnBase;
    static int[] turnTier;
    private static final int[] durabilityLevels;
    /**
     * Signed speed along the heading; negative values drive in reverse, kept between `minSpeed`
     * and `getSpeedLimit` by `setSpeed` and `accelerate`.
     */
    private int forwardSpeed;
    /**
     * Steering, wall hits and pickups change `targetHeading`; `heading` follows it by at most
     * `maxHeadingStep` per tick, and the gap between them drives skid marks.
     */
    public int heading;
    public int targetHeading;
    /**
     * Slots 0 and 1 are the front corners, 2 and 3 the rear, 4 a smoke point behind the car, and 5
     * and 6 the rear corners before the latest move.
     */
    private int[] cornerX;
    private int[] cornerY;
    private boolean[] wheelOnTrack;
    /**
     * 1 fires a missile and 2 drops a mine; `tick` consumes it and then clears it through the
     * pilot.
     */
    public int pendingAction;
    /**
     * 0 coasts toward zero, 1 accelerates, 2 brakes and then reverses.
     */
    public int throttleMode;
    /**
     * The sign picks the turn direction and the magnitude picks the rate: 1 turns at half rate, 2
     * at full rate.
     */
    public int steerInput;
    public int startSlot;
    public int lapCount;
    public int checkpointIndex;
    public int checkpointTime;
    /**
     * Checkpoint group under the car on the previous change, so that standing inside one group
     * counts only once.
     */
    private int lastSurface;
    public int health;
    /**
     * Ticks left for showing the health bar above the car.
     */
    private int hitFlash;
    public int missiles;
    public int mines;
    /**
     * While positive, the speed limit is lowered and smoke is emitted at corner 4.
     */
    private int spinTimer;
    private int topSpeed;
    private int minSpeed;
    private int accelForward;
    private int brakeForce;
    private int steerRate;
    private int turnRate;
    public int maxHealth;
    private static final int[] damageFactors;
    private int maxHeadingStep;
    /**
     * Level per stat: 0 engine, 1 acceleration, 2 grip and turning, 3 damage reduction, 4
     * missiles, 5 mines.
     */
    public int[] upgrades;
    /**
     * Column 5 also selects `durabilityLevels` in `setupCar`.
     */
    public static final int[][] upgradeTable; // [type][stat] -> index

    private void setSpriteIndex(int sprite) {
        this.spriteIndex = sprite;
        frameOffset = 0;
        updateScale();
    }

    private void setAnimGroup(int group) {
        this.animGroup = group;
        setAnimType(0);
    }

    private void setAnimType(int kind) {
        if (this.animType != kind) {
            this.animType = kind;
            animFrame = 0;
        }
    }

    /**
     * Must run whenever `spriteIndex` changes, because `screenX` and `screenY` center the sprite
     * using these values.
     */
    private void updateScale() {
        // Sprite size is converted into world units with 8 fractional bits, so a sprite as wide as
        // tileScale gives 256.
        scaleX = (Game.frameWidth[spriteIndex] << 8) / Game.tileScale;
        scaleY = (Game.frameHeight[spriteIndex] << 8) / Game.tileScale;
    }

    public final void render(Graphics graphics) {
        switch (state) {
            case 252:
                drawWreck(graphics);
                return;
            case 254:
                drawRaceCar(graphics);
                return;
            default:
                {
                    int frame = Game.getSpriteFrameIndex(animGroup, animType, animFrame);
                    // Missiles and pickups use their animation group, type and current frame.
                    Game.drawSprite(spriteIndex, graphics, frame, screenX(), screenY(), frameOffset);
                    return;
                }
        }
    }

    private void advanceFrame() {
        // The value from `getSpriteFrameStart` serves as the frame count of the current animation,
        // so `animFrame` cycles from 0 up to that count minus one.
        animFrame = (animFrame + 1) % Game.getSpriteFrameStart(animGroup, animType);
    }

    /**
     * Race cars (254) are advanced by `tick` instead, so this method does nothing for them.
     */
    public final void update() {
        switch (state) {
            case 253:
                updateMissile();
                return;
            case 255:
                updatePickup();
                return;
            case 252:
                stepAnimation();
                return;
            case 254:
                // no-op here
                return;
        }
    }

    private void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private void move() {
        posX += velX;
        posY += velY;
    }

    private int screenX() {
        return toPixelX(posX - (scaleX >> 1));
    }

    private int screenY() {
        return toPixelY(posY - (scaleY >> 1));
    }

    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isOnScreen() {
        // Both axis distances from the view point must be within `hitRange`; the test is a box,
        // not a circle.
        if (Math.abs(Game.viewX16 - posX) <= hitRangeX && Math.abs(Game.viewY16 - posY) <= hitRangeY) {
            return true;
        }
        return false;
    }

    /**
     * Hit effects are spawned only while the unit is on screen, at five points jittered by up to
     * 256 units on each axis; the unit is removed in either case.
     */
    private void explode() {
        if (isOnScreen()) {
            int count = 5;
            while (--count >= 0) {
                Game.addHitEffect(posX - Game.randomRange(-256, 256), posY + Game.randomRange(-256, 256));
            }
        }
        Game.removeUnit(this);
    }

    /**
     * Squared distance divided by 256. For example, dx 2304 and dy 0 give 5308416 >> 8 = 20736,
     * the missile range used in `attackTarget`.
     */
    private static int squaredDist(int dx, int dy) {
        return (int) ((long) dx * dx + (long) dy * dy >> 8);
    }

    /**
     * Parametric intersection in 8-bit fixed point: the denominator is shifted down by 8, so `t`
     * and `u` come out scaled by 256, and 0..256 means the point lies on both segments. Parallel
     * segments give a zero denominator and count as no hit.
     */
    private static boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long numA = (long) (ay - cy) * (dx - cx) - (long) (ax - cx) * (dy - cy);
        long numB = (long) (ay - cy) * (bx - ax) - (long) (ax - cx) * (by - ay);
        int denom;
        if ((denom = (int) ((long) (bx - ax) * (dy - cy) - (long) (by - ay) * (dx - cx) >> 8)) == 0) {
            return false;
        }
        int t = (int) (numA / denom);
        int u = (int) (numB / denom);
        if (t >= 0 && t <= 256 && u >= 0 && u <= 256) {
            return true;
        }
        return false;
    }

    private static void updateStandings() {
        Game.sortTeams();
    }

    /**
     * Shifting left 4 and then right 8 divides by 16, giving pixels from world units.
     */
    private static int toPixelX(int value) {
        return value << 4 >> 8;
    }

    private static int toPixelY(int value) {
        return value << 4 >> 8;
    }

    /**
     * Distance going the positive way round from `from` to `to`, in 0..92159. For example, from
     * 89600 (350°) to 2560 (10°) gives 92160 + 2560 - 89600 = 5120 (20°).
     */
    private static int headingDelta(int from, int to) {
        if (from > to) {
            return 92160 + to - from;
        }
        return to - from;
    }

    private static int clampHeading(int heading) {
        return Game.wrapIndex(heading, 0, 92160);
    }

    private void drawWreck(Graphics graphics) {
        // `stepAnimation` adds one to `animFrame` per update, so the wreck alternates between
        // frames 0 and 1 every two updates.
        Game.drawSprite(spriteIndex, graphics, animFrame / 2 % 2, screenX(), screenY(), frameOffset);
    }

    private void stepAnimation() {
        animFrame++;
    }

    /**
     * Here `offsetX` and `offsetY` carry the launcher's velocity. The missile starts one step
     * ahead of `x` and `y` and flies at 127 along the heading plus that velocity.
     */
    private void launchMissile(int type, int x, int y, int offsetX, int offsetY, int heading) {
        state = 253;
        this.type = type;
        setSpriteIndex(Game.getAnimOffset(10));
        setAnimGroup(1);
        velX = offsetX - Game.mulFixed(127, Game.sinFixed(heading));
        velY = offsetY - Game.mulFixed(127, Game.cosFixed(heading));
        // Maps the heading to one of 32 steps. For example, 135° is 34560; 34560 << 3 = 276480,
        // divided by 90 gives 3072, and shifted right 8 gives 12. That selects quarter 1 (offset
        // 6) and frame 4 within the 8 frames of this missile type.
        int headingIndex = (heading << 3) / 90 >> 8;
        frameOffset = headingFrames[headingIndex / 8];
        setAnimType((type << 3) + headingIndex % 8);
        setPosition(x + offsetX, y + offsetY);
        flags = 2;
    }

    private void updateMissile() {
        // Tile type 15 is the off-track area that also blocks cars in `updateWheels`.
        if (Game.getTileType(posX, posY) == 15) {
            explode();
            return;
        }
        advanceFrame();
        Game.addSmokeEffect(posX, posY);
        move();
    }

    private int getMissileDamage() {
        return missileDamage[type];
    }

    /**
     * Must run before `resetToStart` and `tick`, because it allocates the corner and wheel arrays
     * they use.
     */
    public final void setupCar(int type, boolean useDefaults) {
        state = 254;
        this.type = type;
        cornerX = new int[7];
        cornerY = new int[7];
        wheelOnTrack = new boolean[4];
        upgrades = new int[6];
        if (useDefaults) {
            // This shares the `Game.upgradeLevels` array itself rather than copying it, so later
            // changes to that array reach this car too.
            upgrades = Game.upgradeLevels;
        } else {
            System.arraycopy(Game.unitStatTable[this.type][Game.currentLevel], 0, upgrades, 0, upgrades.length);
        }
        // Column 5 of `upgradeTable` picks both the durability and the turn base. For example,
        // type 0 gets 60 health, types 1 and 3 get 100, and type 2 gets 140.
        maxHealth = durabilityLevels[upgradeTable[this.type][5]];
        loadStats();
    }

    private void resetToStart(int slot) {
        setSpriteIndex(Game.getAnimOffset(typeSpriteIds[type]));
        throttleMode = 0;
        pendingAction = 0;
        // Shows the health bar for the first 24 ticks after a reset.
        hitFlash = 24;
        startSlot = slot;
        lastSurface = 0;
        checkpointIndex = 0;
        // No checkpoint has been reached yet, so the recorded time starts at the maximum.
        checkpointTime = Integer.MAX_VALUE;
        velY = 0;
        velX = 0;
        forwardSpeed = 0;
        spinTimer = 0;
        lapCount = 0;
        targetHeading = heading = Game.getStartHeading(slot);
        posX = Game.getStartX(slot);
        posY = Game.getStartY(slot);
        // Recomputes the corners so that collision and wall tests use the new start position.
        updateCorners();
    }

    public final boolean isInRange() {
        if (Math.abs(Game.viewX16 - posX) <= hitRangeX && Math.abs(Game.viewY16 - posY) <= hitRangeY) {
            return true;
        }
        return false;
    }

    private void drawRaceCar(Graphics graphics) {
        // Java evaluates arguments left to right, so `getHeadingFrame` updates `frameOffset`
        // before `frameOffset` is passed.
        Game.drawSprite(spriteIndex, graphics, getHeadingFrame(), screenX(), screenY(), frameOffset);
        int index = spriteIndex + getHeadingFrame();
        short barLength = Game.frameWidth[index];
        if (hitFlash > 0) {
            // Health scaled to the bar width; the bar is drawn in blue (255) under a red
            // (16711680) filled part.
            int filled = health * barLength / maxHealth;
            Game.fillColorRect(graphics, screenX(), screenY() - 4, barLength, 3, 255);
            Game.fillColorRect(graphics, screenX(), screenY() - 4, filled, 3, 16711680);
        }
    }

    private int getHeadingFrame() {
        // Uses the same 32-step mapping as `launchMissile`, but based on `targetHeading`; it sets
        // `frameOffset` as a side effect.
        int index = (targetHeading << 3) / 90 >> 8;
        frameOffset = headingFrames[index >> 3];
        return index & 7;
    }

    /**
     * Requires `pilot` to be linked through `setTarget` beforehand.
     */
    public final void tick() {
        // The pilot's AI runs first so that its throttle mode, input and action apply in this same
        // tick.
        pilot.updateAi();
        updateSteering();
        updateWheels();
        // Checkpoints stop counting once three laps are done.
        if (lapCount < 3) {
            checkCheckpoints();
        }
        if (spinTimer > 0) {
            spinTimer--;
            Game.addSmokeEffect(cornerX[4], cornerY[4]);
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
        if (isDestroyed()) {
            int count = 5;
            while (--count >= 0) {
                Game.addSmokeEffect(posX - Game.randomRange(-256, 256), posY + Game.randomRange(-256, 256));
            }
        }
        // The action is fired once and then cleared, so holding an action needs the pilot to set
        // it again each tick.
        fireWeapon(pendingAction);
        pilot.setAction(0);
    }

    private void updateSteering() {
        // Rotates `heading` toward `targetHeading` the shorter way round, by `maxHeadingStep` per
        // tick, snapping onto the target once it is closer than one step. For example, heading
        // 350° and target 10°: the target is lower but 340° away the other way, so the heading
        // increases and wraps through 0.
        if (!Game.nearlyEqual(heading, targetHeading)) {
            int diff;
            int negDiff = -(diff = targetHeading - heading);
            if (targetHeading > heading && diff <= 46080 || targetHeading < heading && negDiff > 46080) {
                heading = headingDelta(heading, targetHeading) >= maxHeadingStep ? clampHeading(heading + maxHeadingStep) : targetHeading;
            } else {
                heading = headingDelta(targetHeading, heading) >= maxHeadingStep ? clampHeading(heading - maxHeadingStep) : targetHeading;
            }
        }
        if (throttleMode == 0) {
            // `brakeForce` is negative, so coasting loses 2 per tick for −5 and 3 for −6 (integer
            // division), and a reversing car snaps to 0.
            forwardSpeed = Math.max(0, forwardSpeed + brakeForce / 2);
        } else if (throttleMode == 1) {
            accelerate(accelForward);
        } else if (throttleMode == 2) {
            accelerate(brakeForce);
        }
        // Turning scales with speed as a fraction of top speed: a stopped car does not turn, and
        // reverse speed flips the turn direction.
        int turnAmount = Game.mulFixed(steerRate, Game.divFixed(forwardSpeed, topSpeed));
        if (steerInput < 0) {
            turn(steerInput != -1 ? turnAmount : turnAmount / 2);
        } else if (steerInput > 0) {
            turn(steerInput != 1 ? -turnAmount : -turnAmount / 2);
        }
        // Saves the rear corners before the move so that skid marks can join old and new
        // positions.
        cornerX[5] = cornerX[2];
        cornerY[5] = cornerY[2];
        cornerX[6] = cornerX[3];
        cornerY[6] = cornerY[3];
        // Forward is the negated sine and cosine of the heading; `fireWeapon` and
        // `setVelocityFromHeading` use the same convention.
        velX = -Game.mulFixed(forwardSpeed, Game.sinFixed(heading));
        velY = -Game.mulFixed(forwardSpeed, Game.cosFixed(heading));
        moveBy(velX, velY);
        int headingGap = headingDelta(heading, targetHeading);
        // Skid marks are drawn only when the heading lags its target by more than 3840 (15°)
        // either way and the car is near the view.
        if (isInRange() && headingGap > 3840 && headingGap < 88320) {
            Game.addTrailLine(cornerX[2], cornerY[2], cornerX[5], cornerY[5]);
            Game.addTrailLine(cornerX[3], cornerY[3], cornerX[6], cornerY[6]);
        }
    }

    /**
     * For each corner on tile 15, eight bisection steps between the car center and that corner
     * narrow in on the boundary; `px`,`py` end at the first blocked point found. The car is pushed
     * back by the sum of these penetrations and loses a quarter of its speed. This assumes the car
     * center itself is not on tile 15.
     */
    private void updateWheels() {
        int offCount = 0;
        int sumX = 0;
        int sumY = 0;
        int wheel = 4;
        while (--wheel >= 0) {
            int wx = cornerX[wheel];
            int wy = cornerY[wheel];
            if (Game.getTileType(wx, wy) == 15) {
                wheelOnTrack[wheel] = false;
                int cx = posX;
                int cy = posY;
                int px = wx;
                int py = wy;
                int steps = 8;
                while (--steps >= 0) {
                    int mx = cx + px >> 1;
                    int my = cy + py >> 1;
                    if (Game.getTileType(mx, my) == 15) {
                        px = mx;
                        py = my;
                    } else {
                        cx = mx;
                        cy = my;
                    }
                }
                sumX += wx - px;
                sumY += wy - py;
                offCount++;
                // Only the leading wheels, front when driving forward and rear when reversing,
                // deflect the car: 5120 (20°) for a non-human pilot and 3840 (15°) for a human.
                // The heading then snaps straight to the new target.
                if (forwardSpeed > 0 && wheel < 2 || forwardSpeed < 0 && wheel > 1) {
                    int kick = pilot.type != 0 ? 5120 : 3840;
                    if (wheel == 0) {
                        if (forwardSpeed > 0) {
                            turn(kick);
                        }
                    } else if (wheel == 1) {
                        if (forwardSpeed > 0) {
                            turn(-kick);
                        }
                    } else if (wheel == 2) {
                        if (forwardSpeed < 0) {
                            turn(kick);
                        }
                    } else if (wheel == 3 && forwardSpeed < 0) {
                        turn(-kick);
                    }
                    heading = targetHeading;
                }
            } else {
                wheelOnTrack[wheel] = true;
            }
        }
        if (offCount > 0) {
            this.posX -= sumX;
            this.posY -= sumY;
            forwardSpeed -= forwardSpeed >> 2;
        }
    }

    private void checkCheckpoints() {
        int surface;
        // Acts only on entering a different non-zero group. Groups must be hit in order 1, 2, and
        // so on up to `checkGroupCount`. For example, with 4 groups the sequence 1, 2, 3, 4, 1
        // completes a lap, and the index resets to 1 instead of 0.
        if ((surface = Game.getCheckpointGroup(posX, this.posY)) != 0 && surface != lastSurface) {
            if (surface == checkpointIndex + 1) {
                checkpointIndex++;
                checkpointTime = Game.frameCounter;
                updateStandings();
            } else if (surface == 1 && checkpointIndex == Game.checkGroupCount && lastSurface == Game.checkGroupCount) {
                checkpointIndex = 1;
                checkpointTime = Game.frameCounter;
                // The third completed lap ends the race for this car's pilot.
                if (++lapCount == 3) {
                    pilot.finishRace();
                }
                updateStandings();
            }
            lastSurface = surface;
        }
    }

    /**
     * `carWidth` runs along the direction of travel and `carLength` across it. Corners 0 and 1 lie
     * on the forward side and 2 and 3 on the rear, ordered so that consecutive indices (wrapping 3
     * to 0) form the rectangle's edges.
     */
    private void updateCorners() {
        int dirX = Game.sinFixed(targetHeading);
        int dirY = Game.cosFixed(targetHeading);
        int lenDirY = Game.mulFixed(carLength, dirY);
        int lenDirX = Game.mulFixed(carLength, dirX);
        int widDirX = Game.mulFixed(carWidth, dirX);
        int widDirY = Game.mulFixed(carWidth, dirY);
        cornerX[0] = posX - widDirX + lenDirY;
        cornerY[0] = posY - widDirY - lenDirX;
        cornerX[2] = posX + widDirX - lenDirY;
        cornerY[2] = posY + lenDirX + widDirY;
        cornerX[1] = posX - widDirX - lenDirY;
        cornerY[1] = posY - widDirY + lenDirX;
        cornerX[3] = posX + lenDirY + widDirX;
        cornerY[3] = posY + widDirY - lenDirX;
        cornerX[4] = posX + lenDirY / 3 + 4 * widDirX / 3;
        cornerY[4] = posY + 4 * widDirY / 3 - lenDirX / 3;
    }

    private void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
        updateCorners();
    }

    public final boolean collidesWith(Car other) {
        // A cheap Manhattan-distance prefilter runs first; then each of this car's four edges is
        // tested against each of the other's four edges, and any crossing counts as a hit.
        if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) < collisionDistance) {
            int edge = 4;
            outer:
            while (--edge >= 0) {
                int prevEdge = edge == 0 ? 3 : edge - 1;
                int otherEdge = 4;
                int prevOther;
                do {
                    if (--otherEdge < 0) {
                        // All edges of the other car were tried against this edge, so the search
                        // moves on to the next edge of this car.
                        continue outer;
                    }
                    prevOther = otherEdge == 0 ? 3 : otherEdge - 1;
                } while (!segmentsIntersect(cornerX[edge], cornerY[edge], cornerX[prevEdge], cornerY[prevEdge], other.cornerX[otherEdge], other.cornerY[otherEdge], other.cornerX[prevOther], other.cornerY[prevOther]));
                return true;
            }
        }
        return false;
    }

    public final boolean isNear(Car other) {
        long dx = posX - other.posX;
        long dy = posY - other.posY;
        // Computed in `long` so that the squared differences cannot overflow `int`.
        if (dx * dx + dy * dy < collisionRadiusSq) {
            return true;
        } else {
            return false;
        }
    }

    public final void onHit(Car other) {
        if (other.state == 255) {
            collectPickup(other);
        } else if (other.state == 253) {
            onMissileHit(other);
        }
    }

    private boolean allWheelsOnTrack() {
        if (wheelOnTrack[0] && wheelOnTrack[1] && wheelOnTrack[2] && wheelOnTrack[3]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The push is 51 units along the given heading (opposite it when `reverse` is set), plus an
     * eighth off the speed. It applies only while no wheel touches tile 15, so walls are not
     * pushed through.
     */
    public final void applyRecoil(int heading, boolean reverse) {
        if (allWheelsOnTrack()) {
            int dx = -Game.mulFixed(Game.sinFixed(heading), 51);
            int dy = -Game.mulFixed(Game.cosFixed(heading), 51);
            if (reverse) {
                moveBy(-dx, -dy);
            } else {
                moveBy(dx, dy);
            }
            forwardSpeed -= forwardSpeed >> 3;
        }
    }

    private void collectPickup(Car other) {
        int kind;
        // Kinds 0–5 are collectables and 6–9 hazards such as dropped mines.
        if ((kind = other.type) < 6) {
            if (kind < 2) {
                int points = 50 * (Game.userCarType + 1);
                // Pickup kinds 0 and 1 add 50 points per car type step, but only for a human
                // driver, and only when showFloatingText accepts them.
                if (pilot.isHuman() && Game.showFloatingText(points, other.posX, other.posY)) {
                    Game.levelBonus += points;
                }
            } else if (kind == 2) {
                // Refills to 5 only when the car has that weapon's upgrade.
                if (upgrades[4] != 0 && missiles != 5) {
                    missiles = 5;
                }
            } else if (kind == 3) {
                if (upgrades[5] != 0 && mines != 5) {
                    mines = 5;
                }
            } else if (kind == 4) {
                startSpin();
            } else if (kind == 5) {
                repair(other.getPickupValue());
            }
        } else if (kind == 6) {
            takeDamage(other.getPickupValue());
            // A kind-6 hazard is knocked away rather than removed; `updatePickup` then moves it
            // until it reaches tile 15.
            other.setVelocityFromHeading(targetHeading);
        } else if (kind == 7) {
            setSpeed(0);
            spinTimer = 0;
            takeDamage(other.getPickupValue());
            other.explode();
        } else if (kind == 8) {
            takeDamage(other.getPickupValue());
        } else if (kind == 9) {
            // Turns the target heading by a random amount within plus or minus the kind-9 value.
            turn(Game.randomRange(-other.getPickupValue(), other.getPickupValue()));
        }
    }

    /**
     * The car stops, loses any spin, and takes damage set by the missile's type; the missile is
     * then removed.
     */
    private void onMissileHit(Car other) {
        setSpeed(0);
        spinTimer = 0;
        takeDamage(other.getMissileDamage());
        other.explode();
    }

    private void startSpin() {
        spinTimer = 36;
        // Sets the speed to the lowered limit while spinning, since `spinTimer` is already set.
        setSpeed(getSpeedLimit());
    }

    private void turn(int delta) {
        // Keeps `targetHeading` in the 0..92160 heading circle; `heading` catches up in
        // `updateSteering`.
        targetHeading = Game.wrapIndex(targetHeading + delta, 0, 92160);
    }

    private void setSpeed(int speed) {
        forwardSpeed = Game.clampInt(speed, minSpeed, getSpeedLimit());
    }

    private void accelerate(int delta) {
        forwardSpeed = Game.clampInt(forwardSpeed + delta, minSpeed, getSpeedLimit());
    }

    private int getSpeedLimit() {
        if (spinTimer > 0) {
            // Scales the top speed by 358 while spinning.
            return Game.mulFixed(topSpeed, 358);
        } else {
            return topSpeed;
        }
    }

    public final boolean isDestroyed() {
        if (health == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void repair(int amount) {
        if (!isDestroyed()) {
            health = Game.clampInt(health + amount, 0, maxHealth);
            hitFlash = 24;
        }
    }

    private void takeDamage(int amount) {
        // Damage applies only while the pilot's `controlMode` is 1, so cars that are stopped,
        // finished or not yet enabled ignore hits.
        if (!isDestroyed() && pilot.controlMode == 1) {
            Game.playSoundEffect(0);
            if (pilot.isHuman()) {
                Game.vibrate();
            }
            // `damageFactors` starts at 256 for level 0 and falls with `upgrades[3]`, so a higher
            // level scales incoming damage down.
            int damage = Game.mulFixed(amount, damageFactors[upgrades[3]]);
            health = Game.clampInt(health - damage, 0, maxHealth);
            hitFlash = 24;
            // Health is clamped at 0, so `isDestroyed` becomes true exactly when a hit drains it.
            // The AI stops and the game checks whether the race is over.
            if (isDestroyed()) {
                pilot.stopAi();
                Game.checkRaceOver(this);
            }
        }
    }

    private boolean hasMissiles() {
        if (missiles > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasMines() {
        if (mines > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void fireWeapon(int action) {
        // The 352-unit offset places a missile ahead of the car and a mine behind it.
        int offsetX = Game.mulFixed(352, Game.sinFixed(targetHeading));
        int offsetY = Game.mulFixed(352, Game.cosFixed(targetHeading));
        if (action == 1) {
            if (hasMissiles()) {
                Game.playSoundEffect(1);
                missiles--;
                // Missile type is the missile level minus one, so level 1 maps to `missileDamage`
                // 5.
                Car missile;
                (missile = new Car()).launchMissile(upgrades[4] - 1, posX - offsetX, posY - offsetY, velX, velY, targetHeading);
                Game.addUnit(missile);
            }
        } else if (action == 2 && hasMines()) {
            // The mine kind is 10 minus the mine level. For example, level 1 drops kind 9 (random
            // turn) and level 3 drops kind 7 (stop and 20 damage).
            Game.playSoundEffect(2);
            mines--;
            Car mine;
            (mine = new Car()).initPickup(9 - upgrades[5] + 1, posX + offsetX, posY + offsetY);
            Game.addUnit(mine);
        }
    }

    /**
     * Each stat combines a base picked by the car type through `upgradeTable` with a tier picked
     * by the player's upgrade level. For example, type 1 takes engine base 112, `minSpeed` −25,
     * `accelBase` 7, `brakeDecay` −5 and grip base 4037.
     */
    private void loadStats() {
        topSpeed = Game.mulFixed(enginePower[upgradeTable[type][0]], engineTier[upgrades[0]]);
        minSpeed = minSpeedBase[upgradeTable[type][1]];
        accelForward = Game.mulFixed(accelBase[upgradeTable[type][2]], accelTier[upgrades[1]]);
        brakeForce = brakeDecay[upgradeTable[type][3]];
        steerRate = Game.mulFixed(gripBase[upgradeTable[type][4]], gripTier[upgrades[2]]);
        turnRate = Game.mulFixed(turnBase[upgradeTable[type][5]], turnTier[upgrades[2]]);
        // The per-tick heading step comes from both grip and turn values, so grip upgrades raise
        // it twice.
        maxHeadingStep = Game.mulFixed(steerRate, turnRate);
        missiles = upgrades[4] != 0 ? 5 : 0;
        mines = upgrades[5] != 0 ? 5 : 0;
        health = maxHealth;
    }

    private static final int[] pickupValues;
    /**
     * On a car, the pilot object that steers it; on a pilot, unused by the shown code.
     */
    public Car pilot;
    public int score;
    /**
     * On a pilot, the car it drives; set together with that car's `pilot` by `setTarget`.
     */
    public Car target;
    /**
     * 1 lets the pilot's AI act and lets its car take damage; 0 stops both.
     */
    public int controlMode;
    /**
     * Index of the path point the AI is heading for, with a random variant of it in `routeX` and
     * `routeY`.
     */
    private int routeIndex;
    private int routeX;
    private int routeY;
    /**
     * Ticks until the AI may attack again; it counts down below zero, and `canAttack` needs it
     * negative.
     */
    private int cooldown;
    public boolean randomPickup;

    /**
     * Type 0 is a human pilot and type 1 an AI pilot; `updateAi` steers only type 1.
     */
    public final void initLabel(int type, String label) {
        this.type = type;
        score = 0;
    }

    public final void setTarget(Car other) {
        target = other;
        other.pilot = this;
    }

    /**
     * `controlMode` returns to 0, so the car is inert until `enableAi`. An AI pilot also restarts
     * its route at point 0 and gets a fresh attack cooldown.
     */
    public final void respawn(int slot) {
        controlMode = 0;
        target.resetToStart(slot);
        if (this.type == 1) {
            setRoute(0);
            chooseAction(0);
        }
    }

    public final void enableAi() {
        controlMode = 1;
    }

    public final void setAction(int action) {
        target.pendingAction = action;
    }

    public final void setThrottleModeTo(int mode) {
        target.throttleMode = mode;
    }

    public final void setSteerInputTo(int input) {
        target.steerInput = input;
    }

    public final void addScore(int points) {
        score += points;
    }

    private void setRoute(int index) {
        routeIndex = index;
        int variant = Game.getRandomPathPoint(index);
        routeX = Game.getPathX(index, variant);
        routeY = Game.getPathY(index, variant);
    }

    private void advanceRoute() {
        setRoute(nextRouteIndex(routeIndex));
    }

    private static int nextRouteIndex(int index) {
        return (index + 1) % Game.pathCount;
    }

    /**
     * Runs first in the car's `tick`, so its inputs apply within the same tick.
     */
    private void updateAi() {
        if (controlMode == 1 && type == 1) {
            steerAi();
        }
    }

    public final boolean isHuman() {
        if (type == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for the user's pilot once it has stopped, at the end of lap 3 or when its car is
     * wrecked; the race ends then.
     */
    public final boolean isFinished() {
        return isHuman() && controlMode == 0;
    }

    /**
     * Stops the pilot before sorting, so `isFinished` is already true during the race-over check.
     */
    private void finishRace() {
        stopAi();
        Game.sortAndCheckRaceOver(target);
    }

    /**
     * Throttle mode 0 makes the car coast to a halt, and `controlMode` 0 also makes it immune to
     * damage.
     */
    private void stopAi() {
        setThrottleModeTo(0);
        controlMode = 0;
    }

    private void steerAi() {
        int i = 4;
        // Walks the four `Game.teams` entries and skips this pilot's own car.
        while (--i >= 0) {
            Car other;
            // Looks at every other live car that can be attacked. cooldown and ammo are checked
            // through canAttack.
            if ((other = Game.teams[i].target) != target && !other.isDestroyed() && canAttack()) {
                int dx = other.posX - target.posX;
                int dy = other.posY - target.posY;
                attackTarget(Game.angleOf(dx, dy), squaredDist(dx, dy));
            }
        }
        int desired = Game.angleOf(routeX - target.posX, routeY - target.posY);
        int gap;
        // A dead zone of 2560 (10°) either side of the route point leaves steering at 0. Gaps
        // within 5120 (20°) use the half-rate input, and larger ones the full rate; a negative
        // input raises `targetHeading` and a positive one lowers it.
        if ((gap = headingDelta(target.heading, desired)) > 2560 && gap <= 46080) {
            setSteerInputTo(gap <= 5120 ? -1 : -2);
        } else if (gap > 46080 && gap < 89600) {
            setSteerInputTo(gap >= 87040 ? 1 : 2);
        } else {
            setSteerInputTo(0);
        }
        setThrottleModeTo(1);
        // Reaching the route point means the two 384-unit boxes around it and the car overlap; the
        // AI then moves to the next path index, wrapping at `pathCount`.
        if (overlapsTarget()) {
            advanceRoute();
        }
        if (controlMode == 1) {
            cooldown--;
        }
    }

    private boolean overlapsTarget() {
        return Game.rectsOverlap(routeX - 192, routeY - 192, 384, 384, target.posX - 192, target.posY - 192, 384, 384);
    }

    // Fires a missile at a car ahead or drops a mine for a car close behind.
    private void attackTarget(int heading, int distance) {
        // Missile range is a squared distance under 20736 (2304 units straight), with the car's
        // heading within 1792 (7°) of the angle to the other car. Mine range is under 2304 (768
        // units), with the angle within 2560 (10°) of the opposite direction.
        int gap = headingDelta(heading, target.targetHeading);
        boolean fireMissile = target.hasMissiles() && distance < 20736 && (gap > 90368 || gap < 1792);
        boolean dropMine = target.hasMines() && distance < 2304 && gap > 43520 && gap < 48640;
        if (fireMissile && dropMine) {
            chooseAction(Game.randomBool() ? 1 : 2);
            return;
        }
        if (fireMissile || dropMine) {
            chooseAction(fireMissile ? 1 : 2);
        }
    }

    private boolean canAttack() {
        if (controlMode == 1 && target.pendingAction == 0 && cooldown < 0 && (target.hasMissiles() || target.hasMines())) {
            return true;
        }
        return false;
    }

    private void chooseAction(int action) {
        // Sets a cooldown of 60 to 156 ticks: 5 × 1000 / 83 = 60 and 13 × 1000 / 83 = 156. Passing
        // 0, as `respawn` does, queues no action.
        cooldown = Game.randomRange(5, 13) * 1000 / 83;
        setAction(action);
    }

    // Kind 10 picks a random pickup kind.
    public final void spawnPickup(int kind, int x, int y) {
        try {
            // This must be set before initPickup, which reads it to choose the kind.
            randomPickup = kind == 10;
            initPickup(kind, x, y);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void initPickup(int kind, int x, int y) {
        state = 255;
        setSpriteIndex(Game.getAnimOffset(9));
        setAnimGroup(0);
        // With `randomPickup` set, the kind comes from `Game.randomRange(0, 6)`; otherwise the
        // given kind is used.
        this.type = randomPickup ? Game.randomRange(0, 6) : kind;
        setAnimType(this.type);
        setPosition(x, y);
        flags = 2;
    }

    private void updatePickup() {
        advanceFrame();
        // Only kind 6 moves, using the velocity from `setVelocityFromHeading`, and it is removed
        // when it reaches tile 15.
        if (type == 6) {
            move();
            if (Game.getTileType(posX, posY) == 15) {
                Game.removeUnit(this);
            }
        }
    }

    private int getPickupValue() {
        return pickupValues[type];
    }

    private void setVelocityFromHeading(int heading) {
        // Knocks the hazard off 11520 (45°) to a random side of the hitting car's heading, at
        // speed 169.
        int shifted = heading + (Game.randomBool() ? 11520 : -11520);
        velX = -Game.mulFixed(169, Game.sinFixed(shifted));
        velY = -Game.mulFixed(169, Game.cosFixed(shifted));
    }

    static {
        // The tables start at 256 for the lowest tier; the three-entry tables are indexed through
        // `upgradeTable`, and the six-entry tables by upgrade level.
        damageFactors = new int[]{256, 232, 200, 160, 130, 100};
        missileDamage = new int[] {5, 15, 25};
        typeSpriteIds = new int[] {5, 6, 7, 8};
        enginePower = new int[] {104, 108, 112};
        engineTier = new int[] {256, 281, 294, 307, 320, 333};
        minSpeedBase = new int[] {-16, -21, -25};
        accelBase = new int[] {7, 7, 8};
        accelTier = new int[] {256, 268, 281, 294, 306, 319};
        brakeDecay = new int[] {-5, -5, -6};
        gripBase = new int[] {3824, 4037, 4249};
        gripTier = new int[] {256, 268, 276, 289, 303, 316};
        turnBase = new int[] {166, 179, 192};
        turnTier = new int[] {256, 263, 268, 275, 282, 290};
        durabilityLevels = new int[] {60, 100, 140};
        upgradeTable = new int[][] {
            {1, 1, 2, 2, 0, 0, 1},
            {2, 2, 1, 1, 1, 1, 0},
            {1, 1, 0, 0, 2, 2, 1},
            {0, 0, 1, 1, 1, 1, 2}
        };
        String[] pilotNames = {"T.M. Beam", "M. Burns", "J. Gazer", "V. Toff"};
        // Values are indexed by pickup kind. For kind 9, this value is the random turn range in
        // heading units: 7680, or 30 degrees.
        pickupValues = new int[] {1000, 3000, 0, 0, 48, 20, 1, 20, 8, 7680};
    }
}
