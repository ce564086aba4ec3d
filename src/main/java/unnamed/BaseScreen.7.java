/*
 * Advances a race simulation one step per call. updateSpeedControl moves the shared bufferSize
 * through a small grow-and-return or shrink-and-return cycle and damps several offsets toward
 * zero. updateRankings re-sorts every car's rank by forward position and raises events and flags
 * when car 0's rank changes. updateCars moves every other car. Car 0 is the reference throughout:
 * the loops in updateCars start at index 1 and measure distance, lane and speed against
 * carPositions[0] and carSpeeds[0], and they read the ranks in bonusIds that updateRankings keeps.
 * Rates become per-call steps by multiplying by 140 and dividing by 1000, and timers count down by
 * 140 per call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Race state that is static is shared by every instance. The per-car arrays such as carPositions,
 * carSpeeds, carTypes and flagsArr are indexed by car number, from 0 to bossHealth - 1.
 */
public abstract class BaseScreen
extends Canvas
implements Runnable {
    protected static int difficultyLevel;
    protected static boolean coasting;
    private static int budgetTotal;
    /**
     * Per-car forward offset from cameraY that type 1 cars try to hold. It is re-rolled with
     * spread-out, jittered values whenever the digitLimit countdown runs out.
     */
    private static int[] animSteps;
    /**
     * Pace chosen on each main-mode call of updateCars. cameraY advances by it, and formation cars
     * match it once they are in place.
     */
    private static int baseSpeed;
    /**
     * Forward reference point that advances by baseSpeed each call; a formation target is cameraY
     * plus animSteps.
     */
    private static int cameraY;
    /**
     * Side chosen by the car ahead of car 0 in its maneuvers. The shown code never leaves this and
     * passingLeft set at the same time.
     */
    private static boolean passingRight;
    private static short[] curveSteps;
    private static short[] collisionData;
    private static int[] buffer;
    private static int activeSlot2 = -1;
    /**
     * Car 0's speed from the previous updateSpeedControl call, which phase 0 compares with the
     * current speed.
     */
    private static int counter2;
    /**
     * Stage of the bufferSize cycle in updateSpeedControl: 0 is idle, 1 and 4 grow the value, 2
     * and 3 shrink it.
     */
    private static int phase2;
    private static int level;
    private static boolean passingLeft;
    /**
     * Maneuver code for the car just ahead of car 0. It is taken from currentGradeValue and forced
     * to -1 while the two cars overlap lengthwise.
     */
    private static int counter;
    /**
     * Rows of pace factors; column 3 scales the target pace according to car 0's rank group.
     */
    private static short[][] enemyRows;
    /**
     * Indexed by speed band 0 to 5 and then by grade. A nonzero entry becomes the wait before the
     * car behind car 0 acts.
     */
    private static short[][] itemRows;
    public static String[] languageCodes = new String[]{"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "pt-PT", "pl-PL"};
    public static int bufferSize;
    public static int elapsedTicks;
    public static int fps;
    static int cursorX;
    static int ticks;
    /**
     * Per-car pairs of lateral [0] and forward [1] position. Forward grows as cars advance, and
     * lateral is compared against ±limitBound.
     */
    protected int[][] carPositions;
    /**
     * Per-car rank, 0 for the car furthest ahead, kept in step with forward position by
     * updateRankings.
     */
    protected short[] bonusIds;
    protected int limitBound;
    protected int damage;
    protected int animFrame;
    private int finishCount;
    private int lapState;
    private int boostTime;
    private int boostState;
    /**
     * Per-car top speed; speed updates in updateCars are capped at it.
     */
    private int[] columnWidths;
    private int[] accelerations;
    private Sprite[] altSprites;
    /**
     * Countdown, reduced by 140 per main-mode call, until animSteps is re-rolled; it is reset to
     * 20000 each time.
     */
    private int digitLimit;
    private char[][] textLines;
    private int charGroup;
    private int cursor;
    private long lastTime;
    private int lateralVelocity;
    private int choiceCount;
    private boolean cursorAtEnd;
    private int cursorY2;
    private int bitFlags;
    private int bonusCount;
    private boolean driftActive;
    /**
     * Per-car time spent stopped in case 5 of updateCars.
     */
    private int[] counters;
    private int pageHeight;
    private int baseY;
    private int cursorI;
    /**
     * Start time in milliseconds of the open overtake window, or -1 when no window is open.
     */
    private long markTime;
    /**
     * Count of ranks gained by car 0 while the window at markTime is open.
     */
    private long gameStart;
    private boolean swerving;
    /**
     * Countdown of 560, in steps of 140, before a case 4 or 5 swerve starts moving.
     */
    private int swerveDelay;
    private int swerveTarget;
    /**
     * Index of the car ranked directly ahead of car 0; lastIndexD holds its previous value.
     */
    private int animOffset;
    /**
     * Index of the car ranked directly behind car 0, or -1 when car 0 is last; coinCount holds its
     * previous value.
     */
    private int lastIndex;
    private int coinCount;
    private int blockTicks;
    /**
     * Percentage of car 0's speed used for the car just ahead when that car is held back.
     */
    private int ammo;
    private int lastIndexD;
    /**
     * Wait counted down in state 0 of carAIState.
     */
    private int flags;
    private int boostTime2;
    private int cooldownTicks;
    /**
     * State 0 to 5 of the car directly behind car 0, handled in case 3 of updateCars.
     */
    private int carAIState;
    /**
     * Counts type 2 cars within one updateCars call.
     */
    private int pulseTime;
    public int[] carSpeeds;
    public int hitCount2;
    public int carHalfWidth;
    public int carHalfLength;
    /**
     * Used throughout as the number of cars.
     */
    int bossHealth;
    int[] carTypes;
    /**
     * Positions copied at the start of each main-mode updateCars call.
     */
    int[][] history;
    /**
     * Per-car steering angle, fed to lookupTrig for sideways movement and to mapScale for the
     * sprite frame.
     */
    int[] flagsArr;
    int bonusTimer;
    int knockback;

    /**
     * Each call advances the bufferSize cycle by one step and records car 0's speed for the next
     * call. It then damps lateralVelocity, bonusTimer, choiceCount, cursorY2 and bitFlags toward
     * zero.
     */
    protected final void updateSpeedControl() {
        int l = carSpeeds[0];
        switch (phase2) {
            case 0: {
                // A cycle starts only while coasting and car 0's speed is at least pageHeight. A
                // drop in speed since the last call picks the shrinking phase 3 unless level is 4;
                // every other case keeps phase 1.
                if (l >= pageHeight && coasting) {
                    if (coasting) {
                        phase2 = 1;
                    }
                    if (l > counter2 && level != 2) {
                        phase2 = 1;
                    }
                    if (l < counter2 && level != 4) {
                        phase2 = 3;
                    }
                }
                break;
            }
            case 1: {
                // Grows bufferSize by 2 percent per call with integer division (20480 becomes
                // 20889) until it reaches the 22937 cap. setScrollYTracked then receives 2, the
                // label of the case that shrinks it back.
                bufferSize = 102 * bufferSize / 100;
                if (bufferSize <= 22937) break;
                bufferSize = 22937;
                setScrollYTracked(2);
                break;
            }
            case 2: {
                // Shrinks by 100/101 per call (22937 gives 22710 first) and stops at 20480, then
                // passes 0, the idle case's label.
                bufferSize = 100 * bufferSize / 101;
                if (bufferSize >= 20480) break;
                bufferSize = 20480;
                setScrollYTracked(0);
                break;
            }
            case 3: {
                // Mirror of case 1 below the midpoint: 20480 gives 20078 first, the value floors
                // at 18023, then 4 is passed for the climb back.
                bufferSize = 100 * bufferSize / 102;
                if (bufferSize >= 18023) break;
                bufferSize = 18023;
                setScrollYTracked(4);
                break;
            }
            case 4: {
                // Climbs back by 2 percent per call and stops at 20480, returning to phase 0.
                bufferSize = 102 * bufferSize / 100;
                if (bufferSize <= 20480) break;
                bufferSize = 20480;
                setScrollYTracked(0);
                break;
            }
            default:
                break;
        }
        // Stored only after the switch, so phase 0 always compares against the previous call's
        // speed.
        counter2 = l;
        elapsedTicks += damage;
        cursorX = getPlayerPositions()[0];
        // Values within ±1024 snap to zero. Larger ones go through multiplyFixed with the negative
        // factor -4096 on every call, and bonusTimer below follows the same rule with -2867.
        if (-1024 < lateralVelocity && lateralVelocity < 1024) {
            lateralVelocity = 0;
        } else {
            lateralVelocity = Sprite.multiplyFixed(lateralVelocity, -4096);
        }
        if (-1024 < bonusTimer && bonusTimer < 1024) {
            bonusTimer = 0;
        } else {
            bonusTimer = Sprite.multiplyFixed(bonusTimer, -2867);
        }
        if (cursorAtEnd) {
            // Decays only while cursorAtEnd. The shift test zeroes the value once it falls in 0 to
            // 4095, because shifting that range right by 12 gives 0.
            choiceCount = choiceCount >> 12 != 0 ? Sprite.multiplyFixed(choiceCount, 3686) : 0;
        }
        if (driftActive) {
            // While drifting, cursorY2 is scaled by 5120 only while it is nonzero and has not yet
            // passed bonusCount on its own side; once past, it is left unchanged.
            if (cursorY2 <= bonusCount && cursorY2 > 0 || cursorY2 >= bonusCount && cursorY2 < 0) {
                cursorY2 = Sprite.multiplyFixed(cursorY2, 5120);
            }
        } else {
            // Without drift, cursorY2 decays with the same 3686 factor and zero rule as
            // choiceCount.
            cursorY2 = cursorY2 >> 12 != 0 ? Sprite.multiplyFixed(cursorY2, 3686) : 0;
        }
        bitFlags = bitFlags >> 12 != 0 ? Sprite.multiplyFixed(bitFlags, 3686) : 0;
    }

    /**
     * Re-sorts ranks so that a larger forward position always holds a smaller rank. It then reacts
     * to a change in car 0's rank with events, a boost reset and flags, and closes the overtake
     * window once it expires.
     */
    protected void updateRankings() {
        int l;
        short previousRank = bonusIds[0];
        // Exchange sort over pairs. Positions stay in place and only rank values move, swapped
        // when the car further ahead holds the larger rank; equal positions never swap. Example:
        // positions 100 and 300 holding ranks 0 and 1 end up with ranks 1 and 0.
        for (l = 0; l < bossHealth; ++l) {
            for (int other = l + 1; other < bossHealth; ++other) {
                if (carPositions[l][1] < carPositions[other][1] && bonusIds[l] < bonusIds[other] || carPositions[l][1] > carPositions[other][1] && bonusIds[l] > bonusIds[other]) {
                    short swap = bonusIds[l];
                    bonusIds[l] = bonusIds[other];
                    bonusIds[other] = swap;
                }
            }
        }
        // previousRank was read before sorting, so this catches any change in car 0's rank during
        // this call.
        if (previousRank != bonusIds[0]) {
            BaseCanvas.sendEvent(4);
            BaseCanvas.sendEvent(8);
            if (difficultyLevel < 100) {
                boostTime = 0;
                boostState = 1;
            }
            if (bonusIds[0] != previousRank) {
                // Four outcomes follow: taking the lead, losing it, moving up, or falling into the
                // last four ranks.
                if (bonusIds[0] == 0 && previousRank != 0) {
                    // Taking the lead sets flag 17 if isPaused() and hitCount2 equals fps - 1, and
                    // flag 22 otherwise.
                    if (this.isPaused() && this.hitCount2 == fps - 1) {
                        this.setFlag(17, true);
                    } else {
                        this.setFlag(22, true);
                    }
                } else if (bonusIds[0] != 0 && previousRank == 0) {
                    this.setFlag(23, true);
                } else if (bonusIds[0] < previousRank) {
                    // Visits each rank car 0 passed, from the new rank plus one up to the old
                    // rank; going from 5 to 3 visits ranks 4 and 5.
                    for (l = bonusIds[0] + 1; l <= previousRank; ++l) {
                        this.resetCursor();
                        int slot = this.findSlot(l, true, false);
                        // Counts only a passed car other than car 0 that car 0 outpaces by more
                        // than 9100.
                        if (slot <= 0 || carSpeeds[0] - carSpeeds[slot] <= 9100) continue;
                        this.setFlag(18, true);
                        // The first qualifying pass opens the window at the current time, and
                        // later passes add to the count. Each qualifying car adds the whole rank
                        // gain, so going from 5 to 3 past two such cars gives 2 and then 4.
                        if (markTime == -1L) {
                            gameStart = previousRank - bonusIds[0];
                            markTime = System.currentTimeMillis();
                            continue;
                        }
                        gameStart += (long)(previousRank - bonusIds[0]);
                    }
                } else if (bonusIds[0] > previousRank && bonusIds[0] >= bossHealth - 4) {
                    // Falling into the last four ranks clears flag 32.
                    this.setFlag(32, false);
                }
            }
        }
        // Closes the window after 5000 milliseconds or once more than 2 ranks are counted, and
        // sets flag 36 when at least 2 were gained. In the 5-to-3 example the count of 4 closes it
        // at once and sets flag 36.
        if (markTime != -1L && (System.currentTimeMillis() - markTime > 5000L || gameStart > 2L)) {
            markTime = -1L;
            if (gameStart > 1L) {
                this.setFlag(36, true);
            }
        }
    }

    /**
     * Moves every car except car 0 by one step. knockback 1 runs the full AI and any other nonzero
     * value runs a simple catch-up pass; knockback 0, or fewer than two cars, leaves all cars
     * unchanged.
     */
    protected void updateCars() {
        if (bossHealth > 1 && knockback != 0) {
            if (knockback == 1) {
                for (int car = 1; car < bossHealth; car++) {
                    // Snapshot taken before any movement; case 5 uses the difference from it.
                    Sprite.copyArray(carPositions[car], history[car]);
                }
                // Pace rule: while the leader and the last car are at least 4300800 apart, the
                // pace follows baseY, scaled by car 0's rank group when car 0 is not leading.
                // Otherwise it falls back to 122880.
                int leader = findSlot(0, false, false);
                int last = findSlot(bossHealth - 1, true, false);
                int targetSpeed;
                if (leader >= 0 && last >= 0) {
                    if (carPositions[leader][1] - carPositions[last][1] >= 4300800) {
                        targetSpeed = baseY;
                        int bonus = 4 + countNearbyCars() / 2;
                        if (bonusIds[0] != 0) {
                            int rowCount = enemyRows.length;
                            // Ranks below span split into rowCount equal groups, and higher ranks
                            // use the last row. When bossHealth is below the row count, span is 0,
                            // so the last row is used and no division by zero happens. Example: 8
                            // cars and 3 rows give span 6 and groups of 2, so rank 5 uses row 2
                            // and rank 3 uses row 1.
                            int span = bossHealth - bossHealth % rowCount;
                            short factor = enemyRows[enemyRows.length - 1][3];
                            if (bonusIds[0] < span) {
                                factor = enemyRows[bonusIds[0] / (span / rowCount)][3];
                            }
                            // Example: factor 6 with three nearby cars gives a bonus of 5, so the
                            // pace becomes baseY * 11 / 10.
                            targetSpeed = targetSpeed * (factor + bonus) / 10;
                        }
                    } else {
                        targetSpeed = 122880;
                    }
                } else {
                    targetSpeed = 122880;
                }
                baseSpeed = targetSpeed;
                // At a pace of 122880 this adds 17203 per call.
                cameraY += baseSpeed * 140 / 1000;
                int lastSlot = bossHealth - 1;
                // When the countdown runs out, new spacing is rolled. A total of 4300800 plus up
                // to 409600 is divided into lastSlot gaps, and each car's offset is its distance
                // in gaps from last place plus a jitter.
                if (digitLimit <= 0) {
                    int slot = 1;
                    digitLimit = 20000;
                    int total = 4300800 + Sprite.randomRange(0, 409600);
                    int gap = total / lastSlot;
                    budgetTotal = total;
                    for (; slot < 4; slot++) {
                        // Slots 1 to 3 are spaced by index, not rank. The jitter is a random count
                        // up to twice the gap shifted right by 12, then shifted back, so it is a
                        // multiple of 4096. Example: 6 cars and a total of 4300800 give a gap of
                        // 860160, so slot 1 gets 3440640 plus up to 420 times 4096.
                        int offset = (lastSlot - slot) * gap + (Sprite.randomRange(0, gap << 1 >> 12) << 12);
                        animSteps[slot] = offset;
                    }
                    for (int rest = 4; rest < bossHealth; rest++) {
                        int jitter = Sprite.randomRange(0, gap << 1 >> 12) << 12;
                        // From slot 4 on, the offset uses the car's current rank instead of its
                        // index.
                        animSteps[rest] = (lastSlot - bonusIds[rest]) * gap + jitter;
                    }
                } else {
                    digitLimit -= 140;
                }
                // While car 0 leads, animOffset and lastIndexD keep their earlier values.
                if (bonusIds[0] > 0) {
                    lastIndexD = animOffset;
                    animOffset = findSlot(bonusIds[0] - 1, true, false);
                }
                if (bonusIds[0] < bossHealth - 1) {
                    coinCount = lastIndex;
                    lastIndex = findSlot(bonusIds[0] + 1, true, false);
                } else {
                    lastIndex = -1;
                }
                // A new car ahead of car 0 triggers resetFlags, and a new car behind restarts its
                // state machine at 4.
                if (lastIndexD != animOffset) {
                    resetFlags();
                }
                if (coinCount != lastIndex) {
                    carAIState = 4;
                }
                // Because pulseTime counts type 2 cars in index order, only the first four of them
                // get forward acceleration and the rest brake with -8192.
                pulseTime = 0;
                for (int car = 1; car < bossHealth; car++) {
                    // carTypes picks the behaviour. initSlot is called with 1, 2 or 3 where a car
                    // crosses a distance boundary, numbers that match the case labels here.
                    switch (carTypes[car]) {
                        case 1: {
                            int accel = 0;
                            // Other cars chase their formation spot at cameraY plus animSteps.
                            // Within ±40960 they run at the pace, behind the spot they accelerate,
                            // and ahead of it they drop to 80 percent of the pace.
                            if (car != animOffset) {
                                int position = carPositions[car][1];
                                int target = cameraY + animSteps[car];
                                boolean inPlace = target - 40960 <= position && position <= target + 40960;
                                if (!inPlace) {
                                    if (carPositions[car][1] >= cameraY + animSteps[car]) {
                                        if (carPositions[car][1] > cameraY + animSteps[car]) {
                                            carSpeeds[car] = 80 * baseSpeed / 100;
                                            accel = 0;
                                        }
                                    } else {
                                        // Acceleration shrinks by 585 per band from findLevelBand;
                                        // band 3 leaves a factor of 2341.
                                        int drag = 4096 - 585 * findLevelBand(carSpeeds[car]);
                                        accel = Sprite.multiplyFixed(accelerations[car], drag);
                                    }
                                } else {
                                    accel = 0;
                                    carSpeeds[car] = baseSpeed;
                                }
                            } else {
                                // The car just ahead of car 0 runs at ammo percent of car 0's
                                // speed, but never below a quarter of its top speed.
                                carSpeeds[car] = ammo * carSpeeds[0] / 100;
                                if (carSpeeds[car] < columnWidths[car] >> 2) {
                                    carSpeeds[car] = columnWidths[car] >> 2;
                                }
                            }
                            carSpeeds[car] += accel * 140 / 1000;
                            if (carSpeeds[car] > columnWidths[car]) {
                                carSpeeds[car] = columnWidths[car];
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            carPositions[car][1] += step;
                            // Within 221184 ahead of car 0 the car switches to 2; between 20480
                            // and 81920 behind it, the car switches to 3.
                            if (carPositions[car][1] - carPositions[0][1] < 221184 && carPositions[car][1] > carPositions[0][1]) {
                                initSlot(2, car);
                            }
                            if (carPositions[0][1] - carPositions[car][1] < 81920 && carPositions[car][1] < carPositions[0][1] - 20480) {
                                initSlot(3, car);
                            }
                            break;
                        }
                        case 2: {
                            boolean steering = false;
                            // Unpacks distance, side, lane and otherSide; the code treats -1 in
                            // side or otherSide as no value.
                            int[] bounds = getRowBounds(carPositions[car][1]);
                            int side = bounds[1];
                            int otherSide = bounds[3];
                            int distance = bounds[0];
                            int lane = bounds[2];
                            pulseTime++;
                            int accel;
                            if (pulseTime < 5) {
                                int drag = 4096 - 585 * findLevelBand(carSpeeds[car]);
                                accel = Sprite.multiplyFixed(accelerations[car], drag);
                            } else {
                                accel = -8192;
                            }
                            int delta = accel * 140 / 1000;
                            carSpeeds[car] += delta;
                            if (carSpeeds[car] > columnWidths[car]) {
                                carSpeeds[car] = columnWidths[car];
                            }
                            // Speed stays between 20480 and the car's top speed.
                            if (carSpeeds[car] < 20480) {
                                carSpeeds[car] = 20480;
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            // With side and otherSide both set and distance at most 221184, speed
                            // is held to a lane cap: a sixth of top speed times lane, plus two
                            // fifths of that sixth when more than two cars are near. Example: a
                            // top speed of 180000 gives unit 30000, so lane 4 caps at 120000, or
                            // 132000 in a crowd. Above the cap the car loses twice this call's
                            // delta.
                            if (side != -1 && side != -1 && otherSide != -1 && otherSide != -1
                                    && (otherSide == -1 || otherSide == -1 || distance <= 221184)) {
                                int unit = columnWidths[car] / 6;
                                int limit = unit * lane;
                                if (countNearbyCars() > 2) {
                                    limit += (unit << 1) / 5;
                                }
                                if (carSpeeds[car] > limit) {
                                    carSpeeds[car] -= delta << 1;
                                }
                                carPositions[car][1] += carSpeeds[car] * 140 / 1000;
                            } else {
                                carPositions[car][1] += step;
                                // Only the car ranked directly ahead of car 0 runs the maneuvers
                                // below.
                                if (animOffset == car) {
                                    // counter always takes currentGradeValue here because it is
                                    // the first operand. While the same car stays ahead and
                                    // animFrame is 0 or less, blockTicks grows by 140 per call.
                                    // After six such calls it passes 810 and the car is set to
                                    // ammo percent of car 0's speed.
                                    if ((counter = currentGradeValue()) != 0 && isEnabled() && carSpeeds[0] > 139264) {
                                        if (animOffset == lastIndexD) {
                                            if (animFrame <= 0) {
                                                blockTicks += 140;
                                            } else {
                                                blockTicks = 0;
                                            }
                                        } else {
                                            blockTicks = 0;
                                        }
                                        if (blockTicks > 810 && carSpeeds[0] > 122880) {
                                            carSpeeds[car] = ammo * carSpeeds[0] / 100;
                                        }
                                    }
                                    // While the two cars overlap lengthwise no maneuver runs,
                                    // since counter -1 reaches the default case.
                                    if (carPositions[car][1] < carPositions[0][1] + carHalfLength && carPositions[car][1] > carPositions[0][1] - carHalfLength) {
                                        resetFlags();
                                        counter = -1;
                                    }
                                    switch (counter) {
                                        // Case 1 commits once to a side. A car wholly left of car
                                        // 0 gets a target with false and passingLeft, a car wholly
                                        // right gets true and passingRight, and a car overlapping
                                        // sideways waits. It then turns 343 per call and moves by
                                        // step times lookupTrig of its angle until it reaches the
                                        // target.
                                        case 1:
                                            if (!passingLeft) {
                                                if (!passingRight) {
                                                    if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                        if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                            steering = true;
                                                            swerveTarget = computeSwerveTarget(car, step, true, 27306);
                                                            passingRight = true;
                                                        }
                                                        break;
                                                    }
                                                    swerveTarget = computeSwerveTarget(car, step, false, 27306);
                                                    passingLeft = true;
                                                    steering = true;
                                                    break;
                                                }
                                                if (carPositions[car][0] > swerveTarget) {
                                                    flagsArr[car] -= 343;
                                                    steering = true;
                                                    carPositions[car][0] += Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                }
                                                break;
                                            }
                                            if (carPositions[car][0] < swerveTarget) {
                                                flagsArr[car] += 343;
                                                carPositions[car][0] += Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                steering = true;
                                            }
                                            break;
                                        case 2:
                                        // Cases 2 and 3 track car 0 sideways; case 3 doubles the
                                        // factor passed to computeSwerveTarget to 54612.
                                        case 3: {
                                            int multiplier;
                                            if (counter != 2) {
                                                multiplier = 2;
                                            } else {
                                                multiplier = 1;
                                            }
                                            // Moves toward the smaller of target minus half a
                                            // width and car 0's lateral position, bounded by
                                            // clampToTrack. A shift beyond carHalfWidth is cut to
                                            // half of carHalfWidth, and the right-hand branch
                                            // mirrors this.
                                            if (passingLeft && clampToTrack(Math.min(swerveTarget - carHalfWidth, carPositions[0][0])) > carPositions[car][0]) {
                                                flagsArr[car] += 343;
                                                int shift = Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                if (shift > carHalfWidth) {
                                                    shift = carHalfWidth / 2;
                                                }
                                                steering = true;
                                                carPositions[car][0] += shift;
                                            }
                                            if (passingRight && clampToTrack(Math.max(swerveTarget + carHalfWidth, carPositions[0][0])) < carPositions[car][0]) {
                                                flagsArr[car] -= 343;
                                                int shift = Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                if (shift < -carHalfWidth) {
                                                    shift = -carHalfWidth / 2;
                                                }
                                                carPositions[car][0] += shift;
                                                steering = true;
                                            }
                                            // Once the car is wholly on the other side of car 0,
                                            // it takes a new target for that side and swaps the
                                            // passing flags.
                                            if (carPositions[car][0] < carPositions[0][0] - carHalfWidth && !passingLeft) {
                                                swerveTarget = computeSwerveTarget(car, step, false, multiplier * 27306);
                                                passingLeft = true;
                                                passingRight = false;
                                                steering = true;
                                                break;
                                            }
                                            if (carPositions[car][0] > carPositions[0][0] + carHalfWidth && !passingRight) {
                                                swerveTarget = computeSwerveTarget(car, step, true, multiplier * 27306);
                                                steering = true;
                                                passingRight = true;
                                                passingLeft = false;
                                            }
                                            break;
                                        }
                                        // Cases 4 and 5 steer back into car 0's lateral band. The
                                        // first call outside the band arms a delay of 560, which
                                        // takes four calls to run out. After that the car turns
                                        // 343 per call toward the band, and inside the band
                                        // swerving is cleared.
                                        case 4:
                                        case 5:
                                            // wait a moment before swerving back
                                            if (swerving && swerveDelay > 0) {
                                                swerveDelay -= 140;
                                                break;
                                            }
                                            if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                    if (swerving) {
                                                        steering = true;
                                                        flagsArr[car] -= 343;
                                                        carPositions[car][0] += Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                        break;
                                                    }
                                                    swerving = true;
                                                    swerveDelay = 560;
                                                    break;
                                                }
                                                swerving = false;
                                                break;
                                            }
                                            if (swerving) {
                                                steering = true;
                                                flagsArr[car] += 343;
                                                carPositions[car][0] += Sprite.multiplyFixed(step, Sprite.lookupTrig(flagsArr[car]));
                                                break;
                                            }
                                            swerving = true;
                                            swerveDelay = 560;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // At or beyond ±limitBound, steering is reported to clampSlot as
                                // false.
                                if (carPositions[car][0] >= limitBound || carPositions[car][0] <= -limitBound) {
                                    steering = false;
                                }
                                clampSlot(car, 214, steering);
                            }
                            if (side != -1 && side != -1) {
                                // An even side adds 343 and an odd positive side subtracts 343,
                                // since 343980/1000 truncates to 343.
                                int turn = (side % 2 * -2 + 1) * 343980 / 1000;
                                flagsArr[car] += turn;
                                applySteerForce(car, 107);
                            } else if (!steering) {
                                // ease the steering angle back to straight
                                if (flagsArr[car] <= 0) {
                                    // The 343 step stops at zero, so -200 ends at 0 rather than
                                    // 143, and 0 stays 0.
                                    if (flagsArr[car] < 0) {
                                        flagsArr[car] += 343;
                                        if (flagsArr[car] > 0) {
                                            flagsArr[car] = 0;
                                        }
                                    }
                                } else {
                                    flagsArr[car] -= 343;
                                    if (flagsArr[car] < 0) {
                                        flagsArr[car] = 0;
                                    }
                                }
                            }
                            // Boundaries mirror case 1: 221184 or more ahead switches the car to
                            // 1, and more than 20480 behind switches it to 3. If that car was the
                            // previous car behind car 0, carAIState becomes 5.
                            if (carPositions[car][1] - carPositions[0][1] >= 221184) {
                                initSlot(1, car);
                            }
                            if (carPositions[car][1] < carPositions[0][1] - 20480) {
                                if (car == coinCount) {
                                    carAIState = 5;
                                }
                                initSlot(3, car);
                            }
                            altSprites[car].setFrame(mapScale(flagsArr[car]), 1, 0, true);
                            break;
                        }
                        case 3: {
                            // The car directly behind car 0 matches car 0's speed while its state
                            // is 0.
                            if (car == lastIndex && carAIState == 0) {
                                carSpeeds[car] = carSpeeds[0];
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            carPositions[car][1] += step;
                            if (lastIndex == car && carPositions[car][1] < carPositions[0][1] - 20480) {
                                // State machine for the car behind car 0 while it trails by more
                                // than 20480. State 0 waits out flags. State 1 pins the car 20480
                                // behind at car 0's speed plus 24576 until measureRow(damage) is
                                // nonzero. States 2 and 3 wait twice boostTime2, and state 4 picks
                                // a new wait.
                                switch (carAIState) {
                                    case 0:
                                        if (flags <= 0) {
                                            carAIState = 1;
                                            break;
                                        }
                                        flags -= 140;
                                        break;
                                    case 1:
                                        if (measureRow(damage) != 0) {
                                            cooldownTicks = 2 * boostTime2;
                                            carAIState = 3;
                                        }
                                        carPositions[car][1] = carPositions[0][1] - 20480;
                                        carSpeeds[car] = carSpeeds[0] + 24576;
                                        if (carSpeeds[car] > columnWidths[car]) {
                                            carSpeeds[car] = columnWidths[car];
                                        }
                                        break;
                                    case 2:
                                        cooldownTicks = 2 * boostTime2;
                                        carAIState = 3;
                                        break;
                                    case 3:
                                        if (cooldownTicks > 0) {
                                            cooldownTicks -= 140;
                                            break;
                                        }
                                        carAIState = 0;
                                        break;
                                    case 4: {
                                        int grade = currentGradeValue();
                                        int band;
                                        // Band from car 0's speed as a share of baseY: under 40
                                        // percent is band 0, and 50, 60, 75 and 85 percent mark
                                        // bands 1 to 5. Example: baseY 200000 and speed 130000 is
                                        // at least 120000 but under 150000, so band 3.
                                        if (carSpeeds[0] >= 40 * baseY / 100) {
                                            if (carSpeeds[0] >= 50 * baseY / 100) {
                                                if (carSpeeds[0] >= 60 * baseY / 100) {
                                                    if (carSpeeds[0] >= 75 * baseY / 100) {
                                                        if (carSpeeds[0] >= 85 * baseY / 100) {
                                                            band = 5;
                                                        } else {
                                                            band = 4;
                                                        }
                                                    } else {
                                                        band = 3;
                                                    }
                                                } else {
                                                    band = 2;
                                                }
                                            } else {
                                                band = 1;
                                            }
                                        } else {
                                            band = 0;
                                        }
                                        flags = itemRows[band][grade];
                                        // A zero entry leaves the state at 4, so the choice is
                                        // retried on the next call.
                                        if (flags != 0) {
                                            boostTime2 = flags;
                                            carAIState = 0;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // Once within 20480 behind, the car becomes type 2. State 1 pins the
                            // car exactly on that line, so a pinned car crosses it in the same
                            // call, keeps its lateral spot and gets state 4.
                            if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                if (car == lastIndex) {
                                    if (carAIState != 1) {
                                        int laneX;
                                        if (carSpeeds[0] > 0) {
                                            // Otherwise the car is placed beside where car 0 is
                                            // heading. lead is 1 plus baseY over twice car 0's
                                            // speed, which is 2 when the speed is half of baseY,
                                            // and the result is offset by 40960 toward zero.
                                            int lead = 1 + baseY / (carSpeeds[0] << 1);
                                            laneX = carPositions[0][0] + Sprite.multiplyFixed(lead * damage, Sprite.lookupTrig(flagsArr[0]));
                                        } else {
                                            laneX = carPositions[0][0];
                                        }
                                        if (laneX > 0) {
                                            carPositions[car][0] = laneX - 40960;
                                        } else {
                                            carPositions[car][0] = laneX + 40960;
                                        }
                                        clampSlot(car, 214, true);
                                    }
                                    carAIState = 4;
                                }
                                initSlot(2, car);
                            }
                            // More than 81920 behind, the car returns to type 1.
                            if (carPositions[0][1] - carPositions[car][1] > 81920) {
                                if (car == lastIndex) {
                                    carAIState = 4;
                                }
                                initSlot(1, car);
                            }
                            break;
                        }
                        case 5: {
                            // A stopped car loses 17203 of speed per call, down to 0, and gains
                            // 140 on its counter. After 22 calls the counter passes 3000 and the
                            // car is respawned.
                            carSpeeds[car] -= 17203;
                            if (carSpeeds[car] < 0) {
                                carSpeeds[car] = 0;
                            }
                            counters[car] += 140;
                            if (counters[car] > 3000) {
                                int shift;
                                // The shift points away from the edge on the car's current side,
                                // and the car is first placed 4096 inside that edge.
                                if (carPositions[car][0] < 0) {
                                    shift = carHalfWidth << 1;
                                } else {
                                    shift = -(carHalfWidth << 1);
                                }
                                int[] position = carPositions[car];
                                int edge;
                                if (carPositions[car][0] >= 0) {
                                    edge = limitBound - 4096;
                                } else {
                                    edge = -limitBound + 4096;
                                }
                                boolean blocked = false;
                                position[0] = edge;
                                // slide the car along until it no longer overlaps another one
                                while (true) {
                                    // blocked holds the result for the first overlap found, or
                                    // false when there is none. Each blocked pass moves the car
                                    // twice carHalfWidth away from the edge.
                                    for (int other = 0; other < bossHealth; other++) {
                                        if (other != car) {
                                            blocked = Sprite.rectsOverlap(carPositions[car][0], carPositions[car][1], carHalfWidth, carHalfLength, carPositions[other][0], carPositions[other][1], carHalfWidth, carHalfLength);
                                            if (blocked) {
                                                break;
                                            }
                                        }
                                    }
                                    if (blocked) {
                                        carPositions[car][0] += shift;
                                    }
                                    if (!blocked) {
                                        resetCarPosition(car);
                                        if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                            initSlot(1, car);
                                            break;
                                        }
                                        initSlot(3, car);
                                        break;
                                    }
                                }
                            }
                            // When the sprite's flag 2 is set, its frame returns to 0.
                            if (altSprites[car].getFlags()[2]) {
                                altSprites[car].setFrame(0, 0, 0, true);
                            }
                            // Adds a 3276 multiplyFixed fraction of the forward movement since the
                            // snapshot taken at the start of this call.
                            carPositions[car][1] += Sprite.multiplyFixed(carPositions[car][1] - history[car][1], 3276);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Sprite animation advances for every car only after all cars have moved.
                for (int car = 1; car < bossHealth; car++) {
                    altSprites[car].advanceFrame();
                }
            } else {
                // Catch-up pass: cars ahead of car 0 gain 5734 per call and cars level with or
                // behind it lose 14336, after the 140/1000 scaling. Speed is kept between 65536
                // and the car's top speed.
                for (int car = 1; car < bossHealth; car++) {
                    int accel;
                    if (carPositions[car][1] > carPositions[0][1]) {
                        accel = 40960;
                    } else {
                        accel = -102400;
                    }
                    int delta = accel * 140 / 1000;
                    carSpeeds[car] += delta;
                    if (carSpeeds[car] < 65536) {
                        carSpeeds[car] = 65536;
                    }
                    if (carSpeeds[car] > columnWidths[car]) {
                        carSpeeds[car] = columnWidths[car];
                    }
                    applySteerForce(car, 107);
                    int step = carSpeeds[car] * 140 / 1000;
                    carPositions[car][1] += step;
                    // Only cars level with or ahead of car 0 update their sprite. The sign of
                    // getPageSize picks frame 4 when positive, 2 when negative and 0 when zero.
                    if (carPositions[car][1] >= carPositions[0][1]) {
                        int direction = getPageSize();
                        int frame;
                        if (direction >= 0) {
                            if (direction > 0) {
                                frame = 4;
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 2;
                        }
                        altSprites[car].setFrame(frame, 1, 0, true);
                        altSprites[car].advanceFrame();
                    }
                }
            }
        }
    }
}
