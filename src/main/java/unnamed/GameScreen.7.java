/*
 * Moves the computer-driven cars through a race one fixed 142 ms step at a time and keeps the race
 * order current. updateRacers first sets a pace speed from the distance between the first and last
 * cars and advances a shared pace anchor by it. It then finds the cars directly ahead of and
 * behind the player and runs each opponent through the phase in carModes, which decides how it
 * chases its gap, brakes for curves, blocks, follows or recovers. updateRanking then swaps
 * carRanks entries so ranks follow the distances in carPositions, and raises events when the
 * player's position changes. The static fields are shared by every instance.
 */
package unnamed;
import javax.microedition.media.PlayerListener;

/**
 * Race logic for a screen where slot 0 is the player and slots 1..slotCount-1 are opponents.
 * Distances are in the second element of carPositions.
 */
public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener {
    private static int[] sharedTable;
    /**
     * Spread drawn at the most recent gap reshuffle; oneCarDist is this value divided by slotCount
     * - 1.
     */
    private static int totalBudget;
    // Target distance of each car ahead of the pace anchor.
    private static int[] targetGaps;
    /**
     * Speed of the pace anchor, recomputed on every mode-1 update: 122880 unless the first and
     * last cars are at least 2048000 apart.
     */
    private static int paceSpeed;
    /**
     * Distance of the pace anchor; it grows by paceSpeed * 142 / 1000 each update, and phase-1
     * cars aim for anchorY + targetGaps[car].
     */
    private static int anchorY;
    /**
     * Set once the car ahead has picked a steer target on the player's right-hand side (larger x);
     * steerTargetX holds that target.
     */
    private static boolean blockFromRight;
    /**
     * Set once the car ahead has picked a steer target on the player's left-hand side (smaller x).
     */
    private static boolean blockFromLeft;
    private static int[] valueTable;
    private static short[] shortTable;
    private static short[][] shortTables;
    private static int[] offsetTable;
    /**
     * Blocking style of the car ahead, taken from getDifficulty; -1 while that car is alongside
     * the player, which selects no steering.
     */
    private static int aiBehaviour;
    /**
     * Column 3 of each row is the pace multiplier for one band of the player's ranks.
     */
    private static short[][] rankSpeedValues;
    // Wait times before the car behind tries again, by player speed band and difficulty.
    private static short[][] overtakeDelays;
    public static AssetLoader[] sprites;
    /**
     * Compared with currentLap to recognise the final lap when the player takes the lead.
     */
    public static int lapCount;
    /**
     * Track layout as segment type indexes; each type indexes segmentLengths, and walks past the
     * end wrap to index 0.
     */
    protected byte[] segmentOrder;
    protected int[] bandColors;
    // Per-slot positions: [lateral, distance].
    protected int[][] carPositions;
    // Race position of each car slot.
    protected short[] carRanks;
    protected int roadHalfWidth;
    /**
     * Used both as the reach passed to checkReach and as the per-tick distance when projecting the
     * player's lateral position.
     */
    protected int frameAdvance;
    /**
     * Per-slot speed cap applied after every acceleration step.
     */
    private int[] maxSpeeds;
    /**
     * Per-slot acceleration, scaled down by gear through the 4096 - 585 * gear factor.
     */
    private int[] accelerations;
    /**
     * Per-slot animation objects; frames follow carAngles in phase 2.
     */
    private AssetLoader[] actors;
    /**
     * Milliseconds until the next gap reshuffle; reset to 20000 and reduced by 142 per update.
     */
    private int timeLimit;
    /**
     * Number of phase-2 cars handled so far in the current update.
     */
    private int nearCarCount;
    /**
     * State of the car directly behind: 4 picks a wait, 0 waits, 1 pushes up to the player, 2 and
     * 3 hold off, 5 has no branch and idles until set back to 4.
     */
    private int followerState;
    private int auxCounter;
    /**
     * Hold-off time left in follower state 3, in milliseconds.
     */
    private int followerTimer;
    /**
     * Reference speed for the pace and for the player's speed bands.
     */
    private int topSpeed;
    /**
     * Last non-zero wait taken from overtakeDelays; state 3 lasts twice this.
     */
    private int followDelay;
    private int auxIndex;
    private boolean auxFlag;
    /**
     * Milliseconds each slot has spent in phase 5; respawn happens once this passes 3000.
     */
    private int[] respawnTimers;
    /**
     * Set when the car ahead is clear of the player's width; together with dodgeTimer it delays
     * steering by 560 ms.
     */
    private boolean dodging;
    private int dodgeTimer;
    /**
     * Lateral target picked by pickSteerTarget for the blocking car ahead.
     */
    private int steerTargetX;
    // Car directly ahead of the player.
    private int carAhead;
    /**
     * carAhead from the previous update; a change resets blocking and blockTimer.
     */
    private int prevCarAhead;
    // Car directly behind the player.
    private int carBehind;
    /**
     * carBehind from the previous update; a change restarts the follower at state 4.
     */
    private int prevCarBehind;
    /**
     * Milliseconds the player has been idle above speed 139264 behind the same car ahead.
     */
    private int blockTimer;
    /**
     * Percentage of the player's speed that a following or blocking car ahead is set to.
     */
    private int followSpeedPercent;
    /**
     * Wait left in follower state 0, in milliseconds.
     */
    private int followWait;
    /**
     * Time the current quick-pass window opened, or -1 when none is open.
     */
    private long quickPassStart;
    /**
     * Places gained while the quick-pass window is open.
     */
    private long quickPassCount;
    /**
     * Half extents of every car, used for overlap tests, lateral limits and the alongside test.
     */
    public int carHalfWidth;
    public int carHalfLength;
    /**
     * Per-slot speed; each update moves a car by speed * 142 / 1000.
     */
    public int[] carSpeeds;
    public int currentLap;
    /**
     * Length of each segment type, indexed by the values in segmentOrder.
     */
    int[] segmentLengths;
    /**
     * Index into segmentOrder of the segment the camera is in; phase-2 curve lookups start here.
     */
    int currentSegment;
    int cameraOffset;
    int[] slotData;
    /**
     * Number of car slots, player included; loops over opponents start at 1.
     */
    int slotCount;
    /**
     * Per-slot phase: 1, 2, 3 and 5 have handling, any other value leaves the car untouched.
     */
    int[] carModes;
    /**
     * Distances from the start of the update, used by the phase-5 drift.
     */
    int[][] prevCarPositions;
    /**
     * Per-slot heading; steering changes it in steps of 348 and the sine of it turns travel into
     * lateral movement.
     */
    int[] carAngles;
    /**
     * 0 stops updateRacers, 1 runs the full simulation, any other value runs the simple catch-up.
     */
    int controlState;

    /**
     * Moves every opponent once per call. All timers step by 142 and travel per update is speed *
     * 142 / 1000. Mode 1 runs the full per-slot phase logic; any other non-zero controlState only eases
     * cars toward the player. Nothing runs with a single car or controlState 0.
     */
    protected final void updateRacers() {
        if (slotCount > 1 && controlState != 0) {
            if (controlState == 1) {
                for (int car = 1; car < slotCount; car++) {
                    // Brings carPositions and prevCarPositions into step for each opponent before any
                    // car moves this update.
                    AssetLoader.copy(carPositions[car], prevCarPositions[car]);
                }
                // Slots holding the first and the last race position; if either lookup gives a
                // negative slot the pace falls back to 122880.
                int top = findSlotByPos(0, false, false);
                int bot = findSlotByPos(slotCount - 1, true, false);
                int newPace;
                if (top >= 0 && bot >= 0) {
                    // With the field spread over at least 2048000 the pace follows topSpeed; a
                    // bunched field runs at the fixed 122880.
                    if (carPositions[top][1] - carPositions[bot][1] >= 2048000) {
                        newPace = this.topSpeed;
                        // Integer division: getLevel() 0 or 1 gives 4, 4 gives 6.
                        int aggrScale = 4 + getLevel() / 2;
                        if (carRanks[0] != 0) {
                            int numGroups = rankSpeedValues.length;
                            // Rounds slotCount down to a multiple of the table count so each band
                            // covers the same number of ranks. Example: 8 cars and 3 tables give
                            // 6, so bands of 2. Ranks 0-5 map to tables 0-2, and ranks 6-7 keep
                            // the last table. With fewer cars than tables this is 0, the test
                            // below fails and no division by zero happens.
                            int groupedRanks = slotCount - slotCount % numGroups;
                            // Ranks past the last full band keep this multiplier from the last
                            // table.
                            short mult = rankSpeedValues[rankSpeedValues.length - 1][3];
                            if (carRanks[0] < groupedRanks) {
                                // Example with 8 cars and 3 tables: rank 3 uses table 3 / 2 = 1.
                                mult = rankSpeedValues[carRanks[0] / (groupedRanks / numGroups)][3];
                            }
                            // Example: mult 6 with getLevel() 4 gives aggrScale 6, so (6 + 6) / 10
                            // = 120% of topSpeed. The rank-0 player skips this and gets topSpeed
                            // unscaled.
                            newPace = newPace * (mult + aggrScale) / 10;
                        }
                    } else {
                        newPace = 122880;
                    }
                } else {
                    newPace = 122880;
                }
                paceSpeed = newPace;
                // Example: pace 122880 moves the anchor 122880 * 142 / 1000 = 17448 per update.
                anchorY += paceSpeed * 142 / 1000;
                // range is at least 1 because slotCount > 1, so the divisions by range below are
                // defined.
                int range = slotCount - 1;
                // Periodically reshuffle the target gaps of the cars.
                if (timeLimit <= 0) {
                    // 20000 ms at 142 per update gives about 141 updates before the next
                    // reshuffle.
                    timeLimit = 20000;
                    int c = 1;
                    // The spread is 2048000 plus a random amount from AssetLoader.random(0,
                    // 409600), shared evenly per car as oneCarDist.
                    int spread = 2048000 + AssetLoader.random(0, 409600);
                    int oneCarDist = spread / range;
                    totalBudget = spread;
                    // Slots 1 to 3 get gaps by slot number; every other slot gets its gap by rank
                    // in the loop below.
                    for (; c < 4; c++) {
                        // Example: 6 cars and spread 2048000 give oneCarDist 409600; slot 1 gets 4
                        // * 409600 = 1638400 plus jitter in whole multiples of 4096 from random(0,
                        // 200).
                        int gap = (range - c) * oneCarDist + (AssetLoader.random(0, oneCarDist << 1 >> 12) << 12);
                        targetGaps[c] = gap;
                    }
                    for (int c2 = 4; c2 < slotCount; c2++) {
                        int jitter = AssetLoader.random(0, oneCarDist << 1 >> 12) << 12;
                        // A better rank (smaller number) gives a larger gap, so the target order
                        // matches the current order.
                        targetGaps[c2] = (range - carRanks[c2]) * oneCarDist + jitter;
                    }
                } else {
                    timeLimit -= 142;
                }
                // When the player leads, carAhead keeps its previous value, while carBehind
                // becomes -1.
                if (carRanks[0] > 0) {
                    prevCarAhead = carAhead;
                    // The old value is kept so a change of the car ahead can be detected below.
                    carAhead = findSlotByPos(carRanks[0] - 1, true, false);
                }
                if (carRanks[0] < slotCount - 1) {
                    prevCarBehind = carBehind;
                    carBehind = findSlotByPos(carRanks[0] + 1, true, false);
                } else {
                    carBehind = -1;
                }
                // A new car ahead must not inherit the old one's blocking state, so resetFlags is
                // called.
                if (prevCarAhead != carAhead) {
                    resetFlags();
                }
                if (prevCarBehind != carBehind) {
                    // State 4 makes a new follower draw a fresh wait from overtakeDelays.
                    this.followerState = 4;
                }
                nearCarCount = 0;
                // Slot 0 is the player.
                for (int car = 1; car < slotCount; car++) {
                    // Each opponent is handled by its current phase; a phase change by
                    // setSlotPhase takes effect from the next update.
                    switch (carModes[car]) {
                        case 1:
                            {
                                int accel = 0;
                                // The car ahead of the player in phase 1 ignores its gap and runs
                                // at followSpeedPercent of the player's speed, never below a
                                // quarter of its own cap.
                                if (car != carAhead) {
                                    int carY = carPositions[car][1];
                                    int targetY = anchorY + targetGaps[car];
                                    int inRange;
                                    // Within 40960 of its target the car just holds the pace.
                                    if (targetY - 40960 <= carY && carY <= targetY + 40960) {
                                        inRange = 1;
                                    } else {
                                        inRange = 0;
                                    }
                                    if (inRange == 0) {
                                        // Ahead of the target the car drops to 80% of pace (98304
                                        // at pace 122880) with no acceleration; behind it, it
                                        // accelerates with a gear-scaled factor.
                                        if (carPositions[car][1] >= anchorY + targetGaps[car]) {
                                            if (carPositions[car][1] > anchorY + targetGaps[car]) {
                                                carSpeeds[car] = 80 * paceSpeed / 100;
                                                accel = 0;
                                            }
                                        } else {
                                            // The factor shrinks by 585 per gearForSpeed step: 4096
                                            // - 585 * 7 = 1.
                                            int factor = 4096 - 585 * gearForSpeed(carSpeeds[car]);
                                            accel = AssetLoader.mul(accelerations[car], factor);
                                        }
                                    } else {
                                        carSpeeds[car] = paceSpeed;
                                        accel = 0;
                                    }
                                } else {
                                    carSpeeds[car] = followSpeedPercent * carSpeeds[0] / 100;
                                    if (carSpeeds[car] < maxSpeeds[car] >> 2) {
                                        carSpeeds[car] = maxSpeeds[car] >> 2;
                                    }
                                }
                                // Acceleration is per second and applied over 142 ms, then the cap
                                // is enforced.
                                carSpeeds[car] += accel * 142 / 1000;
                                if (carSpeeds[car] > maxSpeeds[car]) {
                                    carSpeeds[car] = maxSpeeds[car];
                                }
                                int step = carSpeeds[car] * 142 / 1000;
                                carPositions[car][1] += step;
                                // A car that gets within 221184 ahead of the player switches to
                                // phase 2.
                                if (carPositions[car][1] - carPositions[0][1] < 221184 && carPositions[car][1] > carPositions[0][1]) {
                                    setSlotPhase(2, car);
                                }
                                // A car between 20480 and 81920 behind the player switches to
                                // phase 3.
                                if (carPositions[0][1] - carPositions[car][1] < 81920 && carPositions[car][1] < carPositions[0][1] - 20480) {
                                    setSlotPhase(3, car);
                                }
                                break;
                            }
                        case 2:
                            {
                                int carY = carPositions[car][1];
                                // [distance to curve, curve type, sharpness, next curve type, next sharpness]
                                int[] curve = new int[5];
                                int trackPos = getTrackPosition();
                                // relY is the car's distance from the camera; trackRel is how far
                                // the camera's segment extends past the camera.
                                int relY = carY - getCameraPosition()[1];
                                int trackRel = trackPos - cameraOffset;
                                int segment = this.currentSegment;
                                boolean steering = false;
                                // A car before the end of the camera's segment is in that segment
                                // and curve[0] is simply what remains of it.
                                if (relY >= trackRel) {
                                    int remaining;
                                    byte segmentType;
                                    // Walks forward from the camera's segment, wrapping to segment
                                    // 0 at the end of segmentOrder, until the car's offset is used
                                    // up. curve[0] ends as the distance from the car to the end of
                                    // the segment it is in.
                                    for (remaining = relY - trackRel; remaining > 0; remaining -= segmentLengths[segmentType]) {
                                        segment++;
                                        if (segment == segmentOrder.length) {
                                            segment = 0;
                                        }
                                        segmentType = segmentOrder[segment];
                                    }
                                    // The walk stops with remaining at or below 0, so its negation
                                    // is the non-negative distance left.
                                    curve[0] = -remaining;
                                } else {
                                    curve[0] = trackRel - relY;
                                }
                                // The segment after the car's wraps to 0 at the end of the track
                                // so a curve just past the finish is seen.
                                int nextSegment = segment + 1;
                                byte current = segmentOrder[segment];
                                curve[1] = getCurveType(current);
                                curve[2] = getCurveSharpness(current);
                                if (nextSegment == segmentOrder.length) {
                                    nextSegment = 0;
                                }
                                byte next = segmentOrder[nextSegment];
                                curve[3] = getCurveType(next);
                                curve[4] = getCurveSharpness(next);
                                int curveType = curve[1];
                                int nextCurveType = curve[3];
                                int curveDistance = curve[0];
                                int sharpness = curve[2];
                                nearCarCount++;
                                int accel;
                                // nearCarCount is reset to 0 once per update and counts the
                                // case-2 cars handled so far. Only the first four such cars in
                                // slot order accelerate; later ones get -8192, which is -8192 *
                                // 142 / 1000 = -1163 per update.
                                if (nearCarCount < 5) {
                                    int factor = 4096 - 585 * gearForSpeed(carSpeeds[car]);
                                    accel = AssetLoader.mul(accelerations[car], factor);
                                } else {
                                    accel = -8192;
                                }
                                int speedStep = accel * 142 / 1000;
                                carSpeeds[car] += speedStep;
                                if (carSpeeds[car] > maxSpeeds[car]) {
                                    carSpeeds[car] = maxSpeeds[car];
                                }
                                // Speed never falls below 20480 in this phase, even for the
                                // decelerating fifth and later cars.
                                if (carSpeeds[car] < 20480) {
                                    carSpeeds[car] = 20480;
                                }
                                int step = carSpeeds[car] * 142 / 1000;
                                // Braking applies only when the current and next segments both
                                // have a curve type other than -1 and the curve is at most 221184
                                // away.
                                if (curveType != -1 && curveType != -1 && nextCurveType != -1 && nextCurveType != -1
                                        && (nextCurveType == -1 || nextCurveType == -1 || curveDistance <= 221184)) {
                                    // Brake down to the speed the curve allows.
                                    int speedUnit = maxSpeeds[car] / 6;
                                    // Example: maxSpeeds 600000 gives a unit of 100000, so
                                    // sharpness 3 allows 300000. When getLevel() is above 2,
                                    // another 2/5 unit (40000) is allowed.
                                    int curveLimit = speedUnit * sharpness;
                                    if (getLevel() > 2) {
                                        curveLimit += (speedUnit << 1) / 5;
                                    }
                                    if (carSpeeds[car] > curveLimit) {
                                        // The speed gained this update is taken off twice, so an
                                        // over-limit car loses speedStep net; example: speedStep
                                        // 1163 turns a gain of 1163 into a loss of 1163.
                                        carSpeeds[car] -= speedStep << 1;
                                    }
                                    // A braking car moves straight ahead; no blocking, steering or
                                    // road clamp runs on this update.
                                    carPositions[car][1] += carSpeeds[car] * 142 / 1000;
                                } else {
                                    carPositions[car][1] += step;
                                    if (carAhead == car) {
                                        // The difficulty picks the blocking style for this update;
                                        // 0 leaves the car ahead without steering.
                                        if ((aiBehaviour = getDifficulty()) != 0) {
                                            int idle;
                                            // An input state of 0 counts as the player not
                                            // pressing anything.
                                            if (getInputState() == 0) {
                                                idle = 1;
                                            } else {
                                                idle = 0;
                                            }
                                            // blockTimer restarts on the update the car ahead
                                            // changes and otherwise grows by 142 while the player
                                            // idles above 139264.
                                            if (idle != 0 && carSpeeds[0] > 139264) {
                                                if (carAhead != prevCarAhead) {
                                                    blockTimer = 0;
                                                } else {
                                                    blockTimer += 142;
                                                }
                                                // More than 810 ms takes six updates (852); the car
                                                // ahead is then slowed to followSpeedPercent of the
                                                // player's speed.
                                                if (blockTimer > 810 && carSpeeds[0] > 122880) {
                                                    carSpeeds[car] = followSpeedPercent * carSpeeds[0] / 100;
                                                }
                                            }
                                        }
                                        // While the car ahead is within carHalfLength of the
                                        // player's distance it is alongside, so blocking is
                                        // cleared and no style runs.
                                        if (carPositions[car][1] < carPositions[0][1] + carHalfLength && carPositions[car][1] > carPositions[0][1] - carHalfLength) {
                                            resetFlags();
                                            aiBehaviour = -1;
                                        }
                                        switch (aiBehaviour) {
                                            case 1:
                                                // Style 1 picks a side once: left of the player's
                                                // left edge it targets the left, right of the right
                                                // edge it targets the right, and overlapping the
                                                // player's width it waits.
                                                if (!blockFromLeft) {
                                                    if (!blockFromRight) {
                                                        if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                            if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                                steering = true;
                                                                steerTargetX = pickSteerTarget(car, step, true, 27306);
                                                                blockFromRight = true;
                                                            }
                                                            break;
                                                        }
                                                        steerTargetX = pickSteerTarget(car, step, false, 27306);
                                                        blockFromLeft = true;
                                                        steering = true;
                                                        break;
                                                    }
                                                    // Already blocking from the right: the heading turns
                                                    // by -348 each update and the car slides while it is
                                                    // still right of its target.
                                                    if (carPositions[car][0] > steerTargetX) {
                                                        carAngles[car] -= 348;
                                                        carPositions[car][0] += AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                        steering = true;
                                                    }
                                                    break;
                                                }
                                                // Already blocking from the left: the heading turns
                                                // by +348 each update while the car is still left of
                                                // its target.
                                                if (carPositions[car][0] < steerTargetX) {
                                                    carAngles[car] += 348;
                                                    carPositions[car][0] += AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                    steering = true;
                                                }
                                                break;
                                            case 2:
                                            case 3:
                                                {
                                                    int widthFactor;
                                                    // Style 3 doubles the reach passed to
                                                    // pickSteerTarget compared with style 2.
                                                    if (aiBehaviour == 2) {
                                                        widthFactor = 1;
                                                    } else {
                                                        widthFactor = 2;
                                                    }
                                                    // Moves right toward the smaller of target minus
                                                    // half a car and the player's x, kept on the road by
                                                    // clampToRoad.
                                                    if (blockFromLeft && clampToRoad(Math.min(steerTargetX - carHalfWidth, carPositions[0][0])) > carPositions[car][0]) {
                                                        carAngles[car] += 348;
                                                        int lateral = AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                        // Example: carHalfWidth 20000 and a slide of 25000
                                                        // give 10000 instead.
                                                        if (lateral > carHalfWidth) {
                                                            lateral = carHalfWidth / 2;
                                                        }
                                                        carPositions[car][0] += lateral;
                                                        steering = true;
                                                    }
                                                    // Mirror of the step above: moves left toward the
                                                    // larger of target plus half a car and the player's
                                                    // x.
                                                    if (blockFromRight && clampToRoad(Math.max(steerTargetX + carHalfWidth, carPositions[0][0])) < carPositions[car][0]) {
                                                        carAngles[car] -= 348;
                                                        int lateral = AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                        if (lateral < -carHalfWidth) {
                                                            lateral = -carHalfWidth / 2;
                                                        }
                                                        carPositions[car][0] += lateral;
                                                        steering = true;
                                                    }
                                                    // Unlike style 1, styles 2 and 3 switch sides: a car
                                                    // left of the player's width not yet blocking from
                                                    // the left picks a new left target and drops the
                                                    // right-hand flag.
                                                    if (carPositions[car][0] < carPositions[0][0] - carHalfWidth && !blockFromLeft) {
                                                        steerTargetX = pickSteerTarget(car, step, false, widthFactor * 27306);
                                                        blockFromLeft = true;
                                                        blockFromRight = false;
                                                        steering = true;
                                                        break;
                                                    }
                                                    if (carPositions[car][0] > carPositions[0][0] + carHalfWidth && !blockFromRight) {
                                                        steering = true;
                                                        steerTargetX = pickSteerTarget(car, step, true, widthFactor * 27306);
                                                        blockFromRight = true;
                                                        blockFromLeft = false;
                                                    }
                                                    break;
                                                }
                                            case 4:
                                            case 5:
                                                // 560 ms is four updates of waiting (560, 418, 276,
                                                // 134) before the car starts steering.
                                                if (dodging && dodgeTimer > 0) {
                                                    dodgeTimer -= 142;
                                                    break;
                                                }
                                                // A car overlapping the player's width stops
                                                // dodging; outside it, the first update starts the
                                                // wait and later updates steer it toward the
                                                // player's side.
                                                if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                    if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                        if (dodging) {
                                                            carAngles[car] -= 348;
                                                            carPositions[car][0] += AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                            steering = true;
                                                            break;
                                                        }
                                                        dodging = true;
                                                        dodgeTimer = 560;
                                                        break;
                                                    }
                                                    dodging = false;
                                                    break;
                                                }
                                                if (dodging) {
                                                    carAngles[car] += 348;
                                                    carPositions[car][0] += AssetLoader.mul(step, AssetLoader.sin(carAngles[car]));
                                                    steering = true;
                                                    break;
                                                }
                                                dodging = true;
                                                dodgeTimer = 560;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // At or past the road edge the car counts as not steering,
                                    // which is passed to clampSlot.
                                    if (carPositions[car][0] >= roadHalfWidth || carPositions[car][0] <= -roadHalfWidth) {
                                        steering = false;
                                    }
                                    clampSlot(car, 214, steering);
                                }
                                if (curveType != -1 && curveType != -1) {
                                    // 348894 / 1000 is 348, so even curve types turn the heading
                                    // by +348 and odd ones by -348 each update; clampCarAngle then
                                    // limits it.
                                    int turn = (curveType % 2 * -2 + 1) * 348894 / 1000;
                                    carAngles[car] += turn;
                                    clampCarAngle(car, 107);
                                } else if (!steering) {
                                    // Straighten the car back out.
                                    if (carAngles[car] <= 0) {
                                        if (carAngles[car] < 0) {
                                            carAngles[car] += 348;
                                            if (carAngles[car] > 0) {
                                                carAngles[car] = 0;
                                            }
                                        }
                                    } else {
                                        carAngles[car] -= 348;
                                        if (carAngles[car] < 0) {
                                            carAngles[car] = 0;
                                        }
                                    }
                                }
                                // A car 221184 or more ahead of the player goes back to phase 1.
                                if (carPositions[car][1] - carPositions[0][1] >= 221184) {
                                    setSlotPhase(1, car);
                                }
                                // Falling more than 20480 behind moves the car to phase 3; if it
                                // was the previous follower, state 5 stops it following.
                                if (carPositions[car][1] < carPositions[0][1] - 20480) {
                                    if (car == prevCarBehind) {
                                        this.followerState = 5;
                                    }
                                    setSlotPhase(3, car);
                                }
                                actors[car].setAnimation(angleToFrame(carAngles[car]), 1, 0, true);
                                break;
                            }
                        case 3:
                            {
                                // In follower state 0 the car behind matches the player's speed
                                // while it waits.
                                if (car == carBehind && this.followerState == 0) {
                                    carSpeeds[car] = carSpeeds[0];
                                }
                                int step = carSpeeds[car] * 142 / 1000;
                                carPositions[car][1] += step;
                                // The follower states below run only for the car behind while it
                                // is more than 20480 behind the player.
                                if (carBehind == car && carPositions[car][1] < carPositions[0][1] - 20480) {
                                    switch (this.followerState) {
                                        case 0:
                                            if (followWait > 0) {
                                                followWait -= 142;
                                                break;
                                            }
                                            this.followerState = 1;
                                            break;
                                        case 1:
                                            if (checkReach(frameAdvance) != 0) {
                                                // Example: followDelay 1000 holds off for 2000 ms,
                                                // fifteen updates.
                                                followerTimer = 2 * this.followDelay;
                                                this.followerState = 3;
                                            }
                                            // Pinning the car exactly 20480 behind makes the test
                                            // below true on this same update, so the car goes to
                                            // phase 2 and state 4; the lateral placement runs only
                                            // if checkReach moved the state on to 3.
                                            carPositions[car][1] = carPositions[0][1] - 20480;
                                            carSpeeds[car] = carSpeeds[0] + 24576;
                                            if (carSpeeds[car] > maxSpeeds[car]) {
                                                carSpeeds[car] = maxSpeeds[car];
                                            }
                                            break;
                                        case 2:
                                            followerTimer = 2 * this.followDelay;
                                            this.followerState = 3;
                                            break;
                                        case 3:
                                            if (followerTimer > 0) {
                                                followerTimer -= 142;
                                                break;
                                            }
                                            this.followerState = 0;
                                            break;
                                        case 4:
                                            {
                                                int difficulty = getDifficulty();
                                                int speedBand;
                                                // Example: topSpeed 300000 and player speed 200000
                                                // (66%) fall at or above 60% and below 75%, giving
                                                // band 3.
                                                if (carSpeeds[0] >= 40 * this.topSpeed / 100) {
                                                    if (carSpeeds[0] >= 50 * this.topSpeed / 100) {
                                                        if (carSpeeds[0] >= 60 * this.topSpeed / 100) {
                                                            if (carSpeeds[0] >= 75 * this.topSpeed / 100) {
                                                                if (carSpeeds[0] >= 85 * this.topSpeed / 100) {
                                                                    speedBand = 5;
                                                                } else {
                                                                    speedBand = 4;
                                                                }
                                                            } else {
                                                                speedBand = 3;
                                                            }
                                                        } else {
                                                            speedBand = 2;
                                                        }
                                                    } else {
                                                        speedBand = 1;
                                                    }
                                                } else {
                                                    speedBand = 0;
                                                }
                                                // A zero wait leaves the state at 4, so the lookup
                                                // is repeated next update.
                                                followWait = overtakeDelays[speedBand][difficulty];
                                                if (followWait != 0) {
                                                    this.followDelay = followWait;
                                                    this.followerState = 0;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                // A car that closes to within 20480 of the player goes to phase 2;
                                // the car behind is first placed beside the player unless it is in
                                // state 1.
                                if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                    if (car == carBehind) {
                                        if (this.followerState != 1) {
                                            int targetX;
                                            if (carSpeeds[0] > 0) {
                                                // Projects the player's lateral position ahead by
                                                // ticks * frameAdvance. Example: topSpeed 300000 with
                                                // player speed 150000 gives 1 + 1 = 2 ticks. The car
                                                // is placed 40960 from that point on the side toward
                                                // the road centre.
                                                int ticks = 1 + this.topSpeed / (carSpeeds[0] << 1);
                                                targetX = carPositions[0][0] + AssetLoader.mul(ticks * frameAdvance, AssetLoader.sin(carAngles[0]));
                                            } else {
                                                targetX = carPositions[0][0];
                                            }
                                            // The placement is on whichever side of the projected
                                            // point lies toward the road centre.
                                            if (targetX > 0) {
                                                carPositions[car][0] = targetX - 40960;
                                            } else {
                                                carPositions[car][0] = targetX + 40960;
                                            }
                                            clampSlot(car, 214, true);
                                        }
                                        this.followerState = 4;
                                    }
                                    setSlotPhase(2, car);
                                }
                                // A car more than 81920 behind the player goes to phase 1.
                                if (carPositions[0][1] - carPositions[car][1] > 81920) {
                                    if (car == carBehind) {
                                        this.followerState = 4;
                                    }
                                    setSlotPhase(1, car);
                                }
                                break;
                            }
                        case 5:
                            // Example: speed 300000 reaches 0 after 18 updates.
                            carSpeeds[car] -= 17448;
                            if (carSpeeds[car] < 0) {
                                carSpeeds[car] = 0;
                            }
                            respawnTimers[car] += 142;
                            // After respawnTimers exceeds 3000 (22 updates at 142), the car is
                            // placed 4096 inside the road edge on its own side. It is then pushed
                            // toward the centre by a full car width until it overlaps no other
                            // slot. It returns to phase 1 if level with or ahead of 20480 behind
                            // the player, otherwise phase 3.
                            if (respawnTimers[car] > 3000) {
                                int spawnDir;
                                if (carPositions[car][0] < 0) {
                                    // The push direction points from the car's side toward the
                                    // road centre.
                                    spawnDir = carHalfWidth << 1;
                                } else {
                                    spawnDir = -(carHalfWidth << 1);
                                }
                                int[] position = carPositions[car];
                                int edgeX;
                                if (carPositions[car][0] < 0) {
                                    edgeX = -roadHalfWidth + 4096;
                                } else {
                                    edgeX = roadHalfWidth - 4096;
                                }
                                position[0] = edgeX;
                                // Slide the car inwards until it no longer overlaps another car.
                                boolean collision = false;
                                // Each pass tests the car against every other slot; an overlap
                                // moves it one car width inwards and tries again.
                                while (true) {
                                    for (int other = 0; other < slotCount; other++) {
                                        if (other != car) {
                                            collision = AssetLoader.overlaps(carPositions[car][0], carPositions[car][1], carHalfWidth, carHalfLength, carPositions[other][0], carPositions[other][1], carHalfWidth, carHalfLength);
                                            if (collision) {
                                                break;
                                            }
                                        }
                                    }
                                    if (collision) {
                                        carPositions[car][0] += spawnDir;
                                    }
                                    if (!collision) {
                                        resetSlot(car);
                                        if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                            setSlotPhase(1, car);
                                            break;
                                        }
                                        setSlotPhase(3, car);
                                        break;
                                    }
                                }
                            }
                            // When state 2 of the actor is set its animation is reset to frame 0.
                            if (actors[car].getStates()[2]) {
                                actors[car].setAnimation(0, 0, 0, true);
                            }
                            // Adds AssetLoader.mul of the distance difference between carPositions
                            // and prevCarPositions with 3276.
                            carPositions[car][1] += AssetLoader.mul(carPositions[car][1] - prevCarPositions[car][1], 3276);
                            break;
                        default:
                            break;
                    }
                }
                // Animations advance only after every opponent has moved.
                for (int car = 1; car < slotCount; car++) {
                    actors[car].update();
                }
            } else {
                // Simple catch-up: cars ahead of the player gain 5816 speed per update and cars
                // level or behind lose 14540, within 65536 and the cap.
                for (int car = 1; car < slotCount; car++) {
                    int accel;
                    if (carPositions[car][1] > carPositions[0][1]) {
                        accel = 40960;
                    } else {
                        accel = -102400;
                    }
                    int speedStep = accel * 142 / 1000;
                    carSpeeds[car] += speedStep;
                    // The floor is applied before the cap, so a cap below 65536 wins.
                    if (carSpeeds[car] < 65536) {
                        carSpeeds[car] = 65536;
                    }
                    if (carSpeeds[car] > maxSpeeds[car]) {
                        carSpeeds[car] = maxSpeeds[car];
                    }
                    clampCarAngle(car, 107);
                    int step = carSpeeds[car] * 142 / 1000;
                    carPositions[car][1] += step;
                    // Only cars level with or ahead of the player are animated here. currentSegmentCurve
                    // 0 gives frame 0, positive gives 4, negative gives 2.
                    if (carPositions[car][1] >= carPositions[0][1]) {
                        int direction = currentSegmentCurve();
                        int frame;
                        if (direction >= 0) {
                            if (direction <= 0) {
                                frame = 0;
                            } else {
                                frame = 4;
                            }
                        } else {
                            frame = 2;
                        }
                        actors[car].setAnimation(frame, 1, 0, true);
                        actors[car].update();
                    }
                }
            }
        }
    }

    /**
     * Fixes carRanks against the distances in carPositions and reacts to changes in the player's
     * rank; ranks are swapped, slots never move.
     */
    protected final void updateRanking() {
        short prevPos = carRanks[0];

        // Reorder carRanks[] so it reflects current distances.
        for (int x = 0; x < slotCount; x++) {
            // Each slot pair is compared once and ranks swap when the farther car has the larger
            // rank number; example: slot 0 at 3000 with rank 1 and slot 1 at 2000 with rank 0
            // swap, giving slot 0 rank 0; equal distances never swap.
            for (int y = x + 1; y < slotCount; y++) {
                if ((carPositions[x][1] < carPositions[y][1] && carRanks[x] < carRanks[y])
                        || (carPositions[x][1] > carPositions[y][1] && carRanks[x] > carRanks[y])) {

                    short temp = carRanks[x];
                    carRanks[x] = carRanks[y];
                    carRanks[y] = temp;
                }
            }
        }

        if (prevPos != carRanks[0]) {
            // Both events fire for every change of the player's rank, before the finer cases
            // below.
            sendEvent(4);
            sendEvent(8);

            if (carRanks[0] != prevPos) {
                // Taking the lead uses slot 17 on the last segment of the final lap and slot 22
                // anywhere else.
                if (carRanks[0] == 0 && prevPos != 0) {
                    int lastSegment;
                    if (currentSegment == segmentOrder.length - 1) {
                        lastSegment = 1;
                    } else {
                        lastSegment = 0;
                    }
                    if (lastSegment != 0 && currentLap == lapCount - 1) {
                        setSlotEnabled(17, true);
                    } else {
                        setSlotEnabled(22, true);
                    }
                } else if (carRanks[0] != 0 && prevPos == 0) {
                    // Losing the lead enables slot 23.
                    setSlotEnabled(23, true);
                } else if (carRanks[0] < prevPos) {
                    // Runs once per rank gained. Each overtaken car that was slower than the
                    // player by more than 9100 opens or extends the window below. quickPassCount rises
                    // by the full number of places gained each time: passing two such cars at once
                    // gives 2 and then 4.
                    for (int i = carRanks[0] + 1; i <= prevPos; i++) {
                        onPositionGained();
                        // idx > 0 leaves out the player's slot and a failed lookup.
                        int idx = findSlotByPos(i, true, false);
                        if (idx > 0 && carSpeeds[0] - carSpeeds[idx] > 9100) {
                            setSlotEnabled(18, true);
                            if (quickPassStart == -1) {
                                quickPassCount = prevPos - carRanks[0];
                                quickPassStart = System.currentTimeMillis();
                            } else {
                                quickPassCount += prevPos - carRanks[0];
                            }
                        }
                    }
                } else if (carRanks[0] > prevPos) {
                    // Dropping into the last four ranks disables slot 32; example: with 8 cars,
                    // ranks 4 to 7.
                    if (carRanks[0] >= slotCount - 4) {
                        setSlotEnabled(32, false);
                    }
                }
            }
        }

        // quickPassStart holds the time of the first quick pass, or -1 when no window is open. The
        // window closes after 5000 ms or once quickPassCount passes 2. Event 36 fires only if more
        // than one pass was counted.
        if (quickPassStart != -1
                && (System.currentTimeMillis() - quickPassStart > 5000
                        || quickPassCount > 2)) {
            quickPassStart = -1;
            // Fires only if at least two places were gained while the window was open.
            if (quickPassCount > 1L) {
                setSlotEnabled(36, true);
            }
        }
    }

}
