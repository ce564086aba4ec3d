/*
 * Runs the player car's race logic one fixed 140 ms step at a time. updateRace switches on the
 * player's state in states[0], and the driving states 3 and 4 call updatePlayer, which turns key
 * input into acceleration, boost, steering, lateral movement and animation. State 4 then adds the
 * sideways drift of a curve. After the state step, updateRace handles collisions and crashes,
 * clamps the lateral position, picks a gear and detects the lap line, where best times, records,
 * points and the lap counter are updated. Every timer grows by 140 per call, so updateRace must
 * run once per 140 ms tick for durations such as the 3000 ms crash pause to hold.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public abstract class BaseScreen extends Canvas implements Runnable {
    /**
     * Shared by all instances. It gains 4 per second, or 6 while powerMode is 1, and loses 5 per
     * boosting frame, so a full meter lasts 20 frames (2.8 s). Refill stops at 100, but the last
     * step can overshoot, e.g. 98 + 4 = 102.
     */
    protected static int boostMeter;
    protected static short[] scoreLimits;
    protected static boolean boostStarted;
    private static short[][] shortTables;
    private static int[] intTable;
    private static int[] turnSpeedLimits;
    private static short[] sideForces;
    /**
     * Last nonzero sideways shift seen in state 4. It is static, so all instances share it, and it
     * is used to fire onSlide only when the shift reverses sign.
     */
    private static int lastSideShift;
    private static int staticCounter;
    private static int[] staticBuffer;
    private static int staticState;
    private static int staticValue;
    private static boolean staticFlag;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    private static int[] intBuffer;
    private static int pendingIndex = -1;
    private static int tickCount;
    private static int stageValue;
    private static int modeValue;
    public static short[] trackData;
    public static int lapCount;
    public static int firstLapTime;
    static boolean autoAccelerate;
    /**
     * For the player, [0] is the lateral offset, clamped to ±61440 every frame, and [1] is the
     * distance travelled, which grows by stepDistance each frame.
     */
    protected int[][] positions;
    protected short[] lapValues;
    protected short firstLapValue;
    protected int crashCount;
    protected int boostAtStart;
    /**
     * Distance covered this frame, computed as speed * 140 / 1000, e.g. a speed of 102400 gives
     * 14336.
     */
    protected int stepDistance;
    protected boolean newRecord;
    /**
     * Milliseconds the boost key has been held in the current boost; zero marks the next boost
     * frame as the start of a new boost.
     */
    protected int boostTime;
    protected boolean boosting;
    private int firstValue;
    private int secondValue;
    private FixedMath secondaryActor;
    private char[][] textLines;
    /**
     * Milliseconds of uninterrupted collision; six colliding frames reach 840, which passes the
     * 800 needed for a crash.
     */
    private int collisionTime;
    /**
     * lastSegment and segmentStartTime restart the 1.4 s drift ramp whenever segment() changes.
     */
    private int lastSegment;
    private int curveAngle;
    private int segmentStartTime;
    /**
     * While powerMode is 1, powerTime counts up by 140; at 4000 it is capped and powerMode drops
     * back to 0.
     */
    private int powerTime;
    private int powerMode;
    private int meterTimer;
    private int[] extraValues;
    private int[] opponentAccel;
    private int spareCounter;
    private char[][] wrappedLines;
    private int currentIndex;
    private FixedMath actor;
    private boolean accelerating;
    private long lastTime;
    /**
     * Set when the state-6 animation ends; while true, updatePlayer takes the braking branch every
     * frame, so the accelerate key has no effect.
     */
    private boolean coasting;
    private Vector queue;
    private int[] timers;
    private short[] turnDrag;
    /**
     * Milliseconds without steering input, counted only until it passes 310; steering further in
     * the direction already steered resets it to 0.
     */
    private int straightTime;
    private int stepBias;
    private int acceleration;
    private long lastEventTime;
    private int frameCount;
    private int deceleration;
    private int targetIndex;
    private int spareValue;
    private int auxState;
    private int auxCounter;
    private int gear;
    /**
     * Moves from 0 to 2 once the player's lateral position is within 4096 of the racer at
     * targetIndex.
     */
    private int proximityState;
    /**
     * Step of the animation sequence picked by the local phase in updatePlayer: 0 is idle, 1 and 2
     * belong to phase 1, and 4 and 5 belong to phase 2.
     */
    private int animPhase;
    public int displayValue;
    public boolean enabled;
    public int[] speeds;
    public boolean endAfterLap;
    public int currentLap;
    /**
     * Zero means no time has been recorded yet; otherwise it is the best lap time in gameMode 1
     * and the best cumulative raceTime in other modes.
     */
    public int bestTime;
    public int lastLapStamp;
    int racerCount;
    int[] states;
    int[][] previousPositions;
    int[] steering;
    boolean idleTimeout;
    /**
     * 0 freezes updateRace. Only 1 enables collision checks and the state-3 side shift; endRace
     * sets it to 3.
     */
    int controlMode;
    int points;

    // Per-frame (140 ms) update of speed, boost meter, steering and animation of the player.
    private void updatePlayer() {
        int accel = 0;
        int turn = 0;
        int phase = 0;
        int topSpeed = maxSpeed();
        // Braking and coasting share the same branch below, so a coasting car can never accelerate
        // from the key.
        boolean braking = isKeyDown(65792);
        if (!coasting && !braking) {
            // With autoAccelerate, the car keeps accelerating once it has started. The factor
            // loses 585 of 4096 per gear, e.g. gear 2 gives 2926, about 71 % of the acceleration.
            if (isKeyDown(32772) || autoAccelerate && accelerating) {
                accelerating = true;
                int factor = 4096 - 585 * gear;
                accel = FixedMath.mulFixed(this.acceleration, factor);
            }
        } else {
            // Braking with near-straight steering (±107) in controlMode 1 selects phase 2, which
            // later zeroes the steering and plays its animation.
            if (steering[0] >= -107 && steering[0] <= 107 && controlMode == 1) {
                phase = 2;
            }
            // Outside controlMode 1, braking never takes the speed below 65536: a faster car slows
            // at 40960 per second, and a slower one is lifted straight to 65536.
            if (controlMode != 1) {
                if (speeds[0] <= 65536) {
                    speeds[0] = 65536;
                    accel = 0;
                } else {
                    accel = -40960;
                }
            } else {
                accel = this.deceleration;
            }
            if (false & braking && checkTimer(101, 8, 0L) == 0L) {
                clearKeys(8);
            }
        }
        meterTimer += 140;
        if (powerMode == 1) {
            powerTime += 140;
            if (powerTime > 4000) {
                powerTime = 4000;
                powerMode = 0;
            }
        }
        // refill the boost meter once per second
        if (meterTimer > 1000 && BaseScreen.boostMeter < 100) {
            int meter = BaseScreen.boostMeter;
            int gain;
            if (powerMode != 1) {
                gain = 4;
            } else {
                gain = 6;
            }
            // The message needs meterTimer at most 1140, i.e. a regular 1120 ms refill. meterTimer
            // keeps growing while the meter sits at 100, so a full meter drained to 96 and
            // refilled to 100 on the next second stays silent.
            if ((BaseScreen.boostMeter = meter + gain) >= 100 && meterTimer <= 1140) {
                showMessage(35, true);
            }
            meterTimer = 0;
        }
        // Boosting needs the key, a non-empty meter, an actor animation (state[9] not -1) and
        // steering within ±107.
        if (isKeyDown(16416) && BaseScreen.boostMeter > 0 && actor.getState()[9] != -1 && steering[0] >= -107 && steering[0] <= 107) {
            boosting = true;
            boolean starting;
            if (boostTime != 0) {
                starting = false;
            } else {
                starting = true;
            }
            boostStarted = starting;
            if (starting) {
                boostAtStart = BaseScreen.boostMeter;
            }
            boostTime += 140;
            // Message 3 appears only when a boost that began with a full meter drains it to zero
            // or below.
            if (BaseScreen.boostMeter > 0 && (BaseScreen.boostMeter -= 5) <= 0 && boostAtStart >= 100) {
                showMessage(3, true);
            }
            int boost;
            // The boost ramps up over the first second, e.g. 140 ms gives 6881 and 560 ms gives
            // 27525; from 1000 ms it stays at 49152.
            if (boostTime <= 1000) {
                boost = 49152 * boostTime / 1000;
            } else {
                boost = 49152;
            }
            accelerating = true;
            accel += boost;
        } else {
            boostStarted = false;
            boostTime = 0;
        }
        // sharp steering at speed costs acceleration
        if (speeds[0] > 122880) {
            int angle;
            if (steering[0] > 0) {
                angle = steering[0];
            } else {
                angle = -steering[0];
            }
            if (angle > 107) {
                int bucket = (angle - 107) / 214;
                if (bucket > 0) {
                    accel -= turnDrag[bucket];
                }
            }
        }
        // Converts per-second acceleration to one frame, e.g. 40960 becomes 5734.
        int delta = accel * 140 / 1000;
        // Near or above topSpeed, the frame's slowdown replaces the acceleration. Collisions give
        // -122880, off road -40960, a slow surface -20480, and otherwise the usual deceleration.
        if (speeds[0] + delta >= topSpeed) {
            int room = topSpeed - speeds[0];
            int slowdown = this.deceleration;
            if (!isColliding()) {
                if (!isOffRoad()) {
                    if (isSlowSurface()) {
                        slowdown = -20480;
                    }
                } else {
                    slowdown = -40960;
                }
            } else {
                slowdown = -122880;
            }
            delta = slowdown * 140 / 1000;
            // If the gap to topSpeed is not below the slowdown, the car lands exactly on topSpeed,
            // e.g. speed 200000, top 204800, slowdown -5734 gives +4800. A car above the top, e.g.
            // at 220000, loses only 5734 per frame.
            if (room >= delta) {
                delta = room;
            }
        }
        speeds[0] += delta;
        if (speeds[0] < 0) {
            speeds[0] = 0;
        }
        stepDistance = speeds[0] * 140 / 1000;
        if (speeds[0] > 0) {
            int angle;
            if (steering[0] >= 0) {
                angle = steering[0];
            } else {
                angle = -steering[0];
            }
            // Java division truncates toward zero, so angle 0 gives (0 - 107) / 214 = 0. Angles 0
            // to 320 all use turnSpeedLimits[0], and bucket is never negative here.
            int bucket = (angle - 107) / 214;
            int left;
            if (isKeyDown(131088)) {
                left = -1;
            } else {
                left = 0;
            }
            int right;
            if (isKeyDown(262208)) {
                right = 1;
            } else {
                right = 0;
            }
            turn = left + right;
            if (turn != 0) {
                // Steering outward or away from centre needs the speed to be at least
                // turnSpeedLimits[bucket]. Steering back toward the centre, where the signs
                // differ, is always allowed.
                if (bucket >= 0 && speeds[0] >= turnSpeedLimits[bucket] || steering[0] * turn < 0) {
                    if (turn * steering[0] > 0) {
                        straightTime = 0;
                    }
                    if (turn >= 0) {
                        // Steering moves 343 per frame while a direction key is held.
                        steering[0] += 343;
                    } else {
                        steering[0] -= 343;
                    }
                    nudge(0, 107);
                    // Any accepted steering input cancels a running phase-2 brake animation.
                    if (phase == 2) {
                        animPhase = 0;
                        phase = 0;
                    }
                }
            } else if (straightTime > 310) {
                // no steering input: let the steering return to center
                if (steering[0] <= 0) {
                    // Centring moves 687 per frame and stops at zero rather than crossing to the
                    // other side.
                    if (steering[0] < 0) {
                        steering[0] += 687;
                        if (steering[0] > 0) {
                            steering[0] = 0;
                        }
                    }
                } else {
                    steering[0] -= 687;
                    if (steering[0] < 0) {
                        steering[0] = 0;
                    }
                }
                setRoll(0);
            } else {
                // straightTime goes 140, 280, 420, so centring starts on the fourth frame without
                // input.
                straightTime += 140;
            }
            // Integer division keeps the factor at 1 unless stepBias is at least twice the speed,
            // e.g. speed 20000 and stepBias 50000 give 1 + 50000 / 40000 = 2. speeds[0] > 0 guards
            // the division.
            int factor = 1 + this.stepBias / (speeds[0] << 1);
            positions[0][0] += FixedMath.mulFixed(factor * stepDistance, FixedMath.sin(steering[0]));
        }
        if (proximityState == 0 && positions[0][0] > positions[targetIndex][0] - 4096 && positions[0][0] < positions[targetIndex][0] + 4096) {
            proximityState = 2;
        }
        switch (phase) {
            case 0:
                switch (animPhase) {
                    case 0:
                        if (actor.getState()[9] != -1 && actor.getState()[9] != -1 && actor.getState()[9] != -1) {
                            // With phase 0 and animPhase 0, the animation frame follows the
                            // current steering.
                            int frame = steerFrame(steering[0]);
                            actor.setAnimation(frame, 1, 0, true);
                        }
                        break;
                    case 1:
                    case 2:
                        // The phase-1 animation and bounce are ended once phase is back to 0.
                        actor.setAnimation(-1, 0, 0, true);
                        setBounce(0);
                        animPhase = 0;
                        break;
                    case 4:
                    case 5:
                        animPhase = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                steering[0] = 0;
                switch (animPhase) {
                    case 0:
                        actor.setAnimation(-1, 0, 0, true);
                        animPhase = 1;
                        break;
                    case 1:
                        actor.setAnimation(-1, 1, 0, false);
                        animPhase = 2;
                        break;
                    case 2:
                        if (speeds[0] > 94208) {
                            setBounce(3686);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                steering[0] = 0;
                // Phase 2 waits one frame (animPhase 4) before starting its animation (animPhase
                // 5); phase 0 later returns 4 and 5 to 0.
                switch (animPhase) {
                    case 0:
                        animPhase = 4;
                        break;
                    case 4:
                        actor.setAnimation(-1, 1, 0, false);
                        animPhase = 5;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (states[0] == 3 && turn != 0) {
            int sign;
            if (steering[0] > 0) {
                sign = 1;
            } else {
                sign = -1;
            }
            // Roll grows with the steering, e.g. 600 gives (600 / 536 + 1) * 20480 = 40960, and
            // -600 gives -40960.
            setRoll(20480 * (steering[0] / 536 + sign));
        }
        // The actor advances once per frame, after its animation has been chosen above.
        actor.update();
    }

    /**
     * raceTime is the race clock used for lap and best times.
     */
    protected void updateRace(int raceTime) {
        if (controlMode != 0) {
            // Saved before any movement, so previousPositions holds the player's position from the
            // previous frame.
            previousPositions[0][0] = positions[0][0];
            previousPositions[0][1] = positions[0][1];
            if (System.currentTimeMillis() - lastEventTime > 4000) {
                idleTimeout = true;
            } else {
                idleTimeout = false;
            }
            frameCount++;
            int state = states[0];
            switch (state) {
                // Standing state: the accelerate key gives acceleration minus 585 * gear / 4096 of
                // it, and the boost key alone gives full acceleration without touching the meter.
                // Any speed above zero moves on to state 2, which has no case in this switch.
                case 1:
                    {
                        int accel = 0;
                        if (!isKeyDown(65792)) {
                            if (!isKeyDown(32772) && (!autoAccelerate || !accelerating)) {
                                if (isKeyDown(16416)) {
                                    accelerating = true;
                                    accel = acceleration;
                                }
                            } else {
                                accelerating = true;
                                accel = acceleration - FixedMath.mulFixed(acceleration, 585 * gear);
                            }
                        } else {
                            accel = deceleration;
                        }
                        int delta = accel * 140 / 1000;
                        speeds[0] += delta;
                        if (speeds[0] < 0) {
                            speeds[0] = 0;
                        }
                        stepDistance = speeds[0] * 140 / 1000;
                        if (speeds[0] > 0) {
                            changeState(2);
                        }
                        this.actor.update();
                        break;
                    }
                case 3:
                    updatePlayer();
                    if (controlMode == 1) {
                        // In controlMode 1, a nonzero sideShift moves the car to the sliding state
                        // 4; with no shift and no speed, it returns to state 1.
                        int shift = sideShift(stepDistance);
                        positions[0][0] -= shift;
                        if (shift == 0) {
                            if (speeds[0] == 0) {
                                changeState(1);
                            }
                        } else {
                            onSlide(shift);
                            changeState(4);
                        }
                    }
                    break;
                case 4:
                    {
                        updatePlayer();
                        int shift = sideShift(stepDistance);
                        int currentSegment = segment();
                        if (currentSegment != lastSegment) {
                            lastSegment = currentSegment;
                            segmentStartTime = ((GameMenuScreen) GameMidlet.engine).gameTime;
                        }
                        curveAngle = curve();
                        // Picks a sideForces entry by speed, capped at 307200, e.g. with 10
                        // entries the bucket is 30720: speed 100000 gives (100000 - 15360) / 30720
                        // = 2, and the cap gives index 9.
                        int bucketSize = 307200 / sideForces.length;
                        int halfBucket = bucketSize / 2;
                        int speed = 307200;
                        if (speeds[0] < 307200) {
                            speed = speeds[0];
                        }
                        int bucket;
                        if (speed >= bucketSize) {
                            bucket = (speed - halfBucket) / bucketSize;
                        } else {
                            bucket = 0;
                        }
                        short force = sideForces[bucket];
                        int sign;
                        if (curveAngle >= 0) {
                            sign = 1;
                        } else {
                            sign = -1;
                        }
                        // The force is increased by force times the sine of the curve, scaled down
                        // by 4096, and takes the curve's sign.
                        int push = (force + (sign * force * FixedMath.sin(curveAngle) >> 12)) * sign;
                        // the sideways push builds up over 1.4 s after entering a segment
                        int elapsed = ((GameMenuScreen) GameMidlet.engine).gameTime - segmentStartTime;
                        if (elapsed > 1400) {
                            elapsed = 1400;
                        }
                        // Example: push 3000 with 700 ms in the segment gives a drift of 1500.
                        int drift = push * elapsed / 1400;
                        if (speeds[0] > 0) {
                            // The position moves against both the shift and the drift, and only
                            // while the car moves.
                            positions[0][0] += 0 - shift - drift;
                        }
                        // onSlide fires only when the shift flips sign, not when it starts from or
                        // returns to zero.
                        if (lastSideShift != shift) {
                            if (lastSideShift * shift < 0) {
                                onSlide(shift);
                            }
                            lastSideShift = shift;
                        }
                        if (shift != 0) {
                            if (speeds[0] == 0) {
                                changeState(1);
                            }
                            break;
                        }
                        // A zero shift ends the slide: sway and curve are reset and the car goes
                        // back to state 3.
                        setSway(0);
                        curveAngle = 0;
                        changeState(3);
                        break;
                    }
                case 5:
                    {
                        // Crash pause: 22 frames (3080 ms) pass before the car is respawned.
                        timers[0] += 140;
                        int expired;
                        if (timers[0] <= 3000) {
                            expired = 0;
                        } else {
                            expired = 1;
                        }
                        if (expired != 0) {
                            int[] position = positions[0];
                            int side;
                            // The car is put back at ±20480 on its own side; an offset of exactly
                            // 0 goes to -20480.
                            if (positions[0][0] > 0) {
                                side = 20480;
                            } else {
                                side = -20480;
                            }
                            position[0] = side;
                            respawn();
                            changeState(1);
                        }
                        if (this.actor.getFlags()[2]) {
                            this.actor.setAnimation(0, 0, 0, true);
                        }
                        // mulFixed treats 4096 as one (as acceleration - mulFixed(acceleration,
                        // 585 * gear) matching the factor 4096 - 585 * gear shows), so this slides
                        // the car with about 0.8 of the previous step, e.g. 14336 becomes 11466.
                        stepDistance = FixedMath.mulFixed(stepDistance, 3276);
                        this.actor.update();
                        break;
                    }
                case 6:
                    {
                        // Speed falls 5734 per frame but never below 65536.
                        speeds[0] -= 5734;
                        if (speeds[0] < 65536) {
                            speeds[0] = 65536;
                        }
                        stepDistance = speeds[0] * 140 / 1000;
                        FixedMath sprite = this.actor;
                        int[] actorState = sprite.getState();
                        short[] table = sprite.getTable();
                        int done;
                        // Done when the current frame, state[11], is the last one: the count read
                        // from the table at offsetOf + 2 * animation + 1, minus 1.
                        if (table[FixedMath.offsetOf(table) + (actorState[9] << 1) + 1] - 1 == actorState[11]) {
                            done = 1;
                        } else {
                            done = 0;
                        }
                        if (done != 0) {
                            coasting = true;
                            this.actor.setAnimation(0, 1, 0, false);
                            int next;
                            // After the animation, a remaining shift leads to sliding (or standing
                            // if stopped); no shift leads to driving.
                            if (sideShift(stepDistance) != 0) {
                                if (speeds[0] != 0) {
                                    next = 4;
                                } else {
                                    next = 1;
                                }
                            } else {
                                setSway(0);
                                curveAngle = 0;
                                next = 3;
                            }
                            changeState(next);
                        }
                        this.actor.update();
                        break;
                    }
                default:
                    break;
            }
            // Crash checks skip the crash state itself and run only in controlMode 1.
            if (states[0] != 5 && controlMode == 1) {
                updateCollisions();
                if (isColliding()) {
                    collisionTime += 140;
                    // Example: seven colliding frames give 980, so the crash fires once the speed
                    // is also above 153600.
                    if (collisionTime >= 800 && speeds[0] > 153600) {
                        this.crashCount++;
                        int crashes = this.crashCount;
                        showMessage(19, true);
                        changeState(5);
                        this.actor.update();
                    }
                } else {
                    collisionTime = 0;
                }
            }
            if (positions[0][0] <= 61440) {
                if (positions[0][0] < -61440) {
                    positions[0][0] = -61440;
                }
            } else {
                positions[0][0] = 61440;
            }
            if (state != 0) {
                // The gear is recomputed from the speed every frame except in state 0.
                gear = gearFor(speeds[0]);
            }
            int previousDistance = positions[0][1];
            positions[0][1] += stepDistance;
            // crossed the start/finish line of the current lap
            if (previousDistance <= (currentLap + 2) * lapLength() && positions[0][1] > (currentLap + 2) * lapLength()) {
                if (currentLap >= 0) {
                    int previousBest = this.bestTime;
                    if (this.bestTime != 0) {
                        // gameMode 1 keeps the fastest single lap; other modes keep the lowest
                        // total race time.
                        if (gameMode() == 1) {
                            this.bestTime = Math.min(this.bestTime, raceTime - lastLapStamp);
                        } else {
                            this.bestTime = Math.min(this.bestTime, raceTime);
                        }
                    } else {
                        // The first time ever recorded is also kept in firstLapTime.
                        BaseScreen.firstLapTime = raceTime;
                        this.bestTime = raceTime;
                    }
                    lastLapStamp = raceTime;
                    // Records and rewards are checked only when the best time improved or was just
                    // set.
                    if (previousBest > this.bestTime || previousBest == 0 && this.bestTime != 0) {
                        if (this.bestTime < recordTimes()[trackIndex()]) {
                            newRecord = true;
                        }
                        // gameMode 2 only signals beating Challenge.targetTimes[0]; it neither
                        // sets messages nor saves.
                        if (gameMode() != 2) {
                            if (newRecord) {
                                Feedback.signal(1);
                                int allDone;
                                // allDone depends on whether the track's record equals ten times
                                // the value unpacked from its trackData entry, and it chooses
                                // message 11 over 14.
                                if (recordTimes()[trackIndex()] != 10 * unpack(trackData[trackIndex()], 2)) {
                                    allDone = 0;
                                } else {
                                    allDone = 1;
                                }
                                if (allDone != 0) {
                                    for (int track = 0; track < 18; track++) {
                                        if (track != trackIndex()) {
                                            if (recordTimes()[trackIndex()] == 10 * unpack(trackData[trackIndex()], 2)) {
                                                allDone = 0;
                                            } else {
                                                allDone = 1;
                                            }
                                            if (allDone == 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                int message;
                                if (allDone != 0) {
                                    message = 11;
                                } else {
                                    message = 14;
                                }
                                showMessage(message, true);
                                // A new record earns 75 points and is saved with the other
                                // records.
                                points += 75;
                            }
                            saveRecords();
                        } else if (this.bestTime < Challenge.targetTimes[0]) {
                            Feedback.signal(1);
                        }
                    }
                }
                if (currentLap == 0 && lapCount > 1) {
                    // With several laps, lapValues[0] is kept as the first lap's value.
                    firstLapValue = lapValues[0];
                }
                currentLap++;
                updateLap();
                // Message 21 marks the start of the last lap.
                if (lapCount > 1 && currentLap == lapCount - 1) {
                    showMessage(21, true);
                }
                // Each lap gives 175 bonus points while the score is below scoreLimits[9] and
                // bonusAvailable allows it.
                if (points < scoreLimits[9] && bonusAvailable()) {
                    points += 175;
                }
                if (currentLap == 1) {
                    // When lap 1 begins, every opponent takes the player's acceleration.
                    for (int racer = 1; racer < racerCount; racer++) {
                        opponentAccel[racer] = acceleration;
                    }
                }
                if (currentLap > 0) {
                    trigger(6, 0, 0);
                }
                // gameMode 1 skips lapFinished, prepareLap and the end-after-lap check.
                if (gameMode() != 1) {
                    if (currentLap > 0) {
                        lapFinished();
                        if (lapsLeft() == 0) {
                            showMessage(0, true);
                        }
                    }
                    prepareLap(0);
                    if (endAfterLap) {
                        // controlMode 3 keeps updateRace running but turns off the collision
                        // checks and the state-3 side shift, which both need controlMode 1.
                        endRace(12);
                        controlMode = 3;
                    }
                }
            }
        }
    }
}
