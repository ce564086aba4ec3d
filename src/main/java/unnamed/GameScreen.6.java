/*
 * Builds and drives the per-slot race state of a game screen, with all speeds, positions and
 * angles in fixed point where 4096 is 1.0. Slot 0 is the player, whose rider comes from
 * getDepth(), and slots 1 and up are rivals, whose riders come from slotRiders. configureStage
 * loads rider skins and turns level thresholds into acceleration, braking and top speed. initSlots
 * and the two phase methods then place slots on the grid by rank, and the curve helpers turn each
 * segment's segmentCurves entry into steps, offsets and frame choices. The per-slot arrays are
 * indexed by slot number and shared by every method until releaseBuffers drops them.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen
        implements Runnable, PlayerListener {

    /**
     * Score thresholds per level. findLevel and configureStage read entries 0 to 9, so the array
     * needs at least ten.
     */
    protected static short[] levelThresholds;
    /**
     * Grid start positions as (x, y) pairs, read at rank * 2 and rank * 2 + 1.
     */
    private static int[] positionTable;
    private static short[] energyCharges;
    /**
     * Set to 2048000 in initSlots before any rival is placed, then split among the rivals into
     * start gaps.
     */
    private static int totalBudget;
    private static int[] targetGaps;
    /**
     * 307200 (75.0) divided by the rival count in initSlots. With 4 slots this is 102400, or 25.0.
     */
    private static int paceSpeed;
    private static int anchorY;
    private static int[] sharedTable;
    /**
     * One row per level bit 0 to 9. Column 0 is the acceleration bonus, 1 the braking bonus and 2
     * the top-speed bonus, each in percent.
     */
    private static short[][] levelBonuses;
    /**
     * gearForSpeed reads only the first six entries.
     */
    private static int[] breakpoints;
    private static int sharedIndex;
    private static int prevLevelTwo;
    private static int prevLevelOne;
    /**
     * One row per rank group and one column per getLevel() value, read by getDifficulty.
     */
    private static short[][] rankSpeedValues;
    /**
     * Rider id for each slot. Entry 0 is never read, because slot 0 takes its rider from
     * getDepth().
     */
    public static int[] slotRiders;
    public static int levelPass;
    public static int selectedLevel;

    /**
     * Order of segment kinds along the track. computeStep wraps back to index 0 after the last
     * entry.
     */
    protected byte[] segmentOrder;
    protected int[] bandColors;
    protected int[][] carPositions;
    protected short[] carRanks;
    protected int roadHalfWidth;
    protected int surfaceMode;
    /**
     * Signed curve per segment kind. Zero marks a straight, and the sign picks the side in
     * curveSideOffset.
     */
    private int[] segmentCurves;
    private byte[] flagBytes;
    private int auxCount;
    private int[] maxSpeeds;
    private int auxValue;
    private int[] accelerations;
    private int auxIndex;
    /**
     * Exists only from stage 6 until stage 21 of configureStage, which sets it back to null.
     */
    private AssetLoader[] skinSprites;
    private AssetLoader[] actors;
    private String[] imageNames;
    private Image[] roadImages;
    private String currentImageName;
    private short[] rowPositions;
    private int[] rowDepths;
    private byte[] rowSegments;
    private short[] rowOffsets;
    private byte[] rowImageBase;
    private int timeLimit;
    private byte[] rowImageScale;
    private int followerState;
    private int phaseTimer;
    private int baseAccel;
    private int levelMask;
    private int topSpeed;
    private int tickCount;
    private int frameAdvance;
    private AssetLoader carModel;
    private boolean halted;
    private int brakeDecel;
    private int rivalTopSpeed;
    private int[] respawnTimers;
    private byte[] tileBytes;
    private int eventCursor;
    private int[] objectOffsets;
    private byte[] objectTypes;
    private int carAhead;
    private int[] objectLateral;
    private int checkpoint;
    private short[] objectLinks;
    private int prevCarAhead;
    private short[] objectEntries;
    private int prevCarBehind;
    private short[] segmentFirstObject;
    private short[] segmentLastObject;
    private int followSpeedPercent;
    private byte[] eventSegments;
    private int[] eventOffsets;
    private byte[] eventTypes;
    /**
     * Flat table of 10-int records filled by placeEntry. Fields 0 to 2 hold position and depth, 3
     * the type, 4 the parameter, 5 to 7 the link values, 8 the sort key and 9 the id.
     */
    private int[] renderObjects;
    private int renderObjectCount;
    /**
     * Number of pushed records at the end of renderObjects. placeEntry keeps them behind all
     * non-pushed records.
     */
    private int pushedCount;
    /**
     * Value carried from one curveSideOffset call to the next.
     */
    private int curveRoot;
    private short[] initialRankHistory;
    private long startMillis;
    private int[] extraTable;
    public int activeSlot;
    public int maxLateral;
    public int[] carSpeeds;
    public int cycleCount;
    int[] segmentLengths;
    int currentSegment;
    int cameraOffset;
    AssetLoader backgroundSprites;
    AssetLoader[] layerSprites;
    int points;
    int slotCount;
    int[] carModes;
    int[][] prevCarPositions;
    int[] carAngles;
    /**
     * Recent player ranks, newest first, each capped at 3 by shiftHistory.
     */
    short[] rankHistory;
    int controlState;

    /**
     * Stages must run in order: 6 allocates the arrays, 7 to 20 load one rider skin each, and 21
     * builds the actors. Running stage 21 without stage 6 hits a null skinSprites.
     */
    protected final void configureStage(int stage) {
        // defId is the player's skin index. Stage 21 uses it to choose which loaded skin lends its
        // pixels and which skin is left alone.
        int defId = getFrameEntry(getDepth(), 1);

        if (stage == 6) {
            actors = new AssetLoader[slotCount];
            skinSprites = new AssetLoader[14];
            imageNames = new String[14];
            currentImageName = "";
        } else if (stage >= 7 && stage <= 20) {
            int skinIndex = stage - 7;
            if (skinIndex < 14) {
                // Collect the rider skins used by any slot
                int usedMask = 0;
                for (int ui = 0; ui < slotCount; ui++) {
                    // Slot 0 reads the player's rider from getDepth(), while every other slot
                    // reads slotRiders.
                    int riderId = (ui == 0 ? getDepth() : slotRiders[ui]);
                    // Marks the skin index of each slot's rider. A duplicate skin only sets the
                    // same bit again, and skinSprites limits skin indices to below 14.
                    usedMask |= (1 << getFrameEntry(riderId, 1));
                }
                // A skin that no slot uses is skipped and keeps a null entry in skinSprites.
                if ((usedMask & (1 << skinIndex)) != 0) {
                    // Image for this rider skin ("/riderXX.png")
                    String fileName = "";
                    // Some skin indices share one file (13 and 9, 12 and 11, 7 and 6, 4 and 3).
                    // The reuse loop below catches these so one sprite serves both.
                    if (skinIndex >= 13) fileName = "/rider01.png";
                    else if (skinIndex >= 12) fileName = "/rider04.png";
                    else if (skinIndex >= 11) fileName = "/rider04.png";
                    else if (skinIndex >= 10) fileName = "/rider00.png";
                    else if (skinIndex >= 9) fileName = "/rider01.png";
                    else if (skinIndex >= 8) fileName = "/rider09.png";
                    else if (skinIndex >= 7) fileName = "/rider03.png";
                    else if (skinIndex >= 6) fileName = "/rider03.png";
                    else if (skinIndex >= 5) fileName = "/rider08.png";
                    else if (skinIndex >= 4) fileName = "/rider05.png";
                    else if (skinIndex >= 3) fileName = "/rider05.png";
                    else if (skinIndex >= 2) fileName = "/rider06.png";
                    else if (skinIndex >= 1) fileName = "/rider07.png";
                    else if (skinIndex >= 0) fileName = "/rider02.png";
                    else {
                        System.out.println("DEAFAULT !");
                    }

                    // Records the player's own file name, which stage 21 uses to build carModel.
                    if (skinIndex == getFrameEntry(getDepth(), 1))
                        currentImageName = fileName;
                    // An entry that is already set is kept, so running the same stage again loads
                    // nothing new.
                    if (skinSprites[skinIndex] == null) {
                        imageNames[skinIndex] = fileName;
                        boolean reused = false;
                        // Share an already loaded sprite with the same image
                        for (int earlierSkin = 0; earlierSkin < skinIndex; earlierSkin++) {
                            if (imageNames[earlierSkin] != null &&
                                    imageNames[earlierSkin].compareTo(imageNames[skinIndex]) == 0) {
                                // The loop checks only lower indices because stages run in
                                // ascending order. For example, skin 12 reuses the sprite of skin
                                // 11 when 11 was loaded first.
                                skinSprites[skinIndex] = skinSprites[earlierSkin];
                                reused = true;
                                break;
                            }
                        }
                        if (!reused)
                            skinSprites[skinIndex] = new AssetLoader(
                                    "/rider.uspac", imageNames[skinIndex], 8192, 4096, 4096, 4);
                    }
                }
            }
        } else if (stage == 21) {
            // The donor skin is 0, or 1 when the player's skin is 0. The player's own skin never
            // has its pixels replaced.
            int defIdx = (defId == 0 ? 1 : 0);
            for (int ti = defIdx + 1; ti < skinSprites.length; ti++) {
                if (skinSprites[ti] != null && skinSprites[defIdx] != null
                        && ti != defId) {
                    AssetLoader src = skinSprites[ti];
                    AssetLoader dst = skinSprites[defIdx];
                    // Each part of a later loaded skin gets its first entry replaced by the pixels
                    // of the donor's part at the same index. The donor must have at least as many
                    // parts.
                    for (int pi = 0; pi < src.parts.length; pi++) {
                        AssetLoader srcPart = (AssetLoader) src.parts[pi];
                        AssetLoader dstPart = (AssetLoader) dst.parts[pi];
                        srcPart.parts[0] = dstPart.getPixels();
                    }
                }
            }
            // Actors must be built before skinSprites is dropped below. Each slot's skin was
            // marked in usedMask during stages 7 to 20, so its sprite entry is loaded.
            for (int si = 0; si < slotCount; si++) {
                int skin = (si == 0 ? getFrameEntry(getDepth(), 1) : getFrameEntry(slotRiders[si], 1));
                actors[si] = new AssetLoader(null, skinSprites[skin], 0, true);
            }
            skinSprites = null;
            // carModel is built from the player's file name, which was recorded while skins were
            // loaded, through AssetLoader.load rather than from skinSprites, which is already null
            // here.
            AssetLoader srcSprite = AssetLoader.load("/rider.uspac", currentImageName);
            carModel = new AssetLoader(srcSprite, null, 0, true);

            int[] bonusTotals = new int[3];
            baseAccel = 40960;
            brakeDecel = -(15 << 12);
            topSpeed = 60 << 12;
            levelMask = 0;
            // Capping points at the top threshold keeps the bonus sum within the ten levels.
            if (points > levelThresholds[9]) points = levelThresholds[9];
            // Sets bit mi for each threshold that points reaches. With thresholds 0, 100, 200 and
            // so on, 250 points sets bits 0 to 2, so levelMask is 7.
            for (int mi = 0; mi < levelThresholds.length; mi++)
                if (points >= levelThresholds[mi]) levelMask |= (1 << mi);
            // Sum the bonuses of every reached level
            for (int bi = 0; bi < 3; bi++)
                for (int levelBit = 0; levelBit < 10; levelBit++)
                    if ((levelMask & (1 << levelBit)) != 0)
                        bonusTotals[bi] += levelBonuses[levelBit][bi];
            // Bonuses are percentages of fixed-point amounts where 4096 is 1.0. For example,
            // bonusTotals[2] = 20 gives 20 * 61440 / 100 = 12288, so topSpeed goes from 60.0 to
            // 63.0.
            topSpeed += bonusTotals[2] * 61440 / 100;
            // 20480 is 5.0, so each bonus percent adds 0.05 to the base of 10.0. A bonus of 10
            // adds 2048.
            baseAccel += bonusTotals[0] * 20480 / 100;
            // -61440 is -15.0, so a positive bonus makes brakeDecel more negative. A bonus of 10
            // takes it from -61440 to -67584.
            brakeDecel += bonusTotals[1] * -61440 / 100;
            int penalty = 0 / 100;
            for (int curveRow = 1; curveRow < energyCharges.length; curveRow++)
                energyCharges[curveRow] -= (penalty * 142) / 100;
            // Rivals start from the player's bonus-adjusted top speed, which setSlotPhase then
            // scales by level.
            rivalTopSpeed = topSpeed;
            imageNames = null;
            currentImageName = null;
        }
    }

    public abstract int[] getRates();

    public abstract int[] getScores();

    public abstract void setMode(int mode);

    protected abstract void setState(int state);

    public abstract void resetSlots();

    protected abstract void onStart();

    public abstract void resetBuffers();

    protected abstract void clearState();

    protected abstract AssetLoader getMainLayer();

    protected abstract AssetLoader getAltLayer();

    /**
     * Drops the track, object, event, row and per-slot arrays together with the sprites. Static
     * tables, carRanks and rankHistory are kept. Any method that reads a dropped array fails until
     * it is allocated again.
     */
    protected final void releaseBuffers() {
        segmentOrder = null;
        segmentLengths = null;
        segmentCurves = null;
        renderObjects = null;
        segmentFirstObject = null;
        segmentLastObject = null;
        extraTable = null;
        roadImages = null;
        objectOffsets = null;
        objectTypes = null;
        objectLateral = null;
        objectLinks = null;
        objectEntries = null;
        eventSegments = null;
        eventOffsets = null;
        eventTypes = null;
        layerSprites = null;
        rowOffsets = null;
        rowImageBase = null;
        rowImageScale = null;
        rowSegments = null;
        rowPositions = null;
        backgroundSprites = null;
        rowDepths = null;
        bandColors = null;
        // actors, carPositions and prevCarPositions must still be allocated here, or this loop fails.
        for (int i = 0; i < slotCount; i++) {
            actors[i] = null;
            carPositions[i] = null;
            prevCarPositions[i] = null;
        }
        carSpeeds = null;
        carModes = null;
        carAngles = null;
        accelerations = null;
        maxSpeeds = null;
        targetGaps = null;
        respawnTimers = null;
        carModel = null;
    }

    protected final void initSlots() {
        int i;
        short[] skillSteps = {0, 2, 4, 5, 6, 7};
        timeLimit = 20000;
        // This must be set before the loop, because setSlotPhase phase 0 divides it by the rival
        // count.
        totalBudget = 2048000;
        // getLevel() must be between 0 and 5, which puts followSpeedPercent between 90 and 97.
        followSpeedPercent = 90 + skillSteps[getLevel()];
        for (i = 1; i < slotCount; ++i) {
            // Only rivals are placed here, and the player's slot 0 is left to setPhase.
            setSlotPhase(0, i);
        }
        // anchorY reads a position the loop above set once slotCount is 3 or more. The guard
        // stops a division by zero when there is only one slot.
        if (slotCount > 1) {
            anchorY = carPositions[slotCount - 2][1];
            // paceSpeed shrinks as more slots share it: with 3 slots it is 153600, or 37.5.
            paceSpeed = 307200 / (slotCount - 1);
        }
    }

    /**
     * Fills rankHistory only while it is null, so later calls keep the current history. The
     * element-by-element copy leaves initialRankHistory untouched when rankHistory changes.
     */
    protected final void copyLevelHistory() {
        if (rankHistory == null) {
            rankHistory = new short[initialRankHistory.length];
            int index = 0;
            while (index < initialRankHistory.length) {
                rankHistory[index] = initialRankHistory[index];
                ++index;
            }
        }
    }

    protected final void shiftHistory() {
        int i;
        // Moves every entry one place toward the end, which discards the oldest rank.
        for (i = rankHistory.length - 1; i >= 1; --i) {
            rankHistory[i] = rankHistory[i - 1];
        }
        // Stores the player's newest rank capped at 3, so a rank of 7 is saved as 3.
        rankHistory[0] = carRanks[0] <= 3 ? carRanks[0] : (short) 3;
        lastAltLevel = altLevel;
        lastLevel = level;
    }

    /**
     * Returns the first rival slot whose rank equals pos, or -1 when there is none. If pos is the
     * player's own rank, the search moves one place instead: with the player at rank 2, pos 2 and
     * flag true, it looks for rank 1.
     */
    public final int findSlotByPos(int pos, boolean flag, boolean alternate) {
        int i;
        int target = pos;
        if (target == carRanks[0]) {
            target = flag ? target - 1 : target + 1;
        }
        for (i = 1; i < slotCount; ++i) {
            if (carRanks[i] != target) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns the index of the new record, which is its int offset divided by 10.
     */
    private int placeEntry(int markerId, int markerX, int markerY, int markerDepth, int sortKey, int markerType, int markerParam, boolean push, int linkOffsetX, int linkOffsetY, int linkTopY) {
        // The table holds up to 20 records of 10 ints. A full table or a markerType of -1 is refused
        // with -1.
        if (renderObjectCount < 20 && markerType != -1) {
            int base;
            if (!push) {
                // A non-pushed record goes in front of the pushedCount pushed records, which move up
                // one record. For example, with renderObjectCount 5 and pushedCount 2, records 3 and 4 move to
                // 4 and 5, and the new one goes in at 3.
                base = 10 * (renderObjectCount - pushedCount);
                if (pushedCount > 0) {
                    System.arraycopy(renderObjects, base, renderObjects, base + 10, pushedCount * 10);
                }
            } else {
                // A pushed record is appended after all others and counted in pushedCount, so
                // later non-pushed records are inserted in front of it.
                base = 10 * renderObjectCount;
                ++pushedCount;
            }
            renderObjects[base] = markerX;
            renderObjects[base + 1] = markerY;
            renderObjects[base + 2] = markerDepth;
            renderObjects[base + 8] = sortKey;
            renderObjects[base + 3] = markerType;
            renderObjects[base + 4] = markerParam;
            renderObjects[base + 9] = markerId;
            // Field 5 defaults to 0 and stays so unless a nonzero linkOffsetX follows.
            renderObjects[base + 5] = 0;
            // Fields 6 and 7 are written only when linkOffsetX is nonzero.
            if (linkOffsetX != 0) {
                // This reads back the markerDepth just stored. At or below zero, the three link fields get a
                // fixed marker instead of the given values.
                if (renderObjects[base + 2] <= 0) {
                    renderObjects[base + 5] = -21555;
                    renderObjects[base + 6] = -21555;
                    renderObjects[base + 7] = -21555;
                } else {
                    renderObjects[base + 5] = linkOffsetX;
                    renderObjects[base + 6] = linkOffsetY;
                    renderObjects[base + 7] = linkTopY;
                }
            }
            ++renderObjectCount;
            return base / 10;
        }
        return -1;
    }

    /**
     * Returns a target x, one scale step to the side and clamped to the road, which is worked out
     * before the position moves. It also turns the slot's angle by 348 units and shifts its x by
     * step times the sine of the new angle.
     */
    private final int pickSteerTarget(int slot, int step, boolean backward, int scale) {
        int dir = backward ? -1 : 1;
        int x = this.clampToRoad(carPositions[slot][0] + dir * scale);
        // Integer division truncates toward zero, so both directions turn by exactly 348.
        carAngles[slot] += dir * 348894 / 1000;
        int lateral = AssetLoader.mulFixed(step, AssetLoader.sinFixed(carAngles[slot]));
        // Overshooting is not cut to the limit but halved: with maxLateral 8192, a lateral of
        // 10000 becomes 4096.
        lateral = lateral < -maxLateral ? (-maxLateral / 2) : (lateral > maxLateral ? (maxLateral / 2) : lateral);
        carPositions[slot][0] += lateral;
        return x;
    }

    /**
     * Both branches keep x within one unit (4096) of each road edge, and only clampSteering also
     * limits the angle to ±428. With roadHalfWidth 20480, x stays between -16384 and 16384.
     */
    private final void clampSlot(int slot, int baseLateral, boolean clampSteering) {
        if (clampSteering) {
            carAngles[slot] = carAngles[slot] > 428 ? 428 : (carAngles[slot] < -428 ? -428 : carAngles[slot]);
            carPositions[slot][0] = carPositions[slot][0] > roadHalfWidth - 4096 ? roadHalfWidth - 4096 : (carPositions[slot][0] < -roadHalfWidth + 4096 ? -roadHalfWidth + 4096 : carPositions[slot][0]);
        } else {
            carPositions[slot][0] = carPositions[slot][0] > roadHalfWidth - 4096 ? roadHalfWidth - 4096 : (carPositions[slot][0] < -roadHalfWidth + 4096 ? -roadHalfWidth + 4096 : carPositions[slot][0]);
        }
    }

    private final int clampToRoad(int x) {
        return x > roadHalfWidth - 4096 ? roadHalfWidth - 4096 : (x < -roadHalfWidth + 4096 ? -roadHalfWidth + 4096 : x);
    }

    /**
     * For positive curves, below 192512 gives 6, 192512 to 221183 gives 4, and 221184 and above
     * give 0. For negative curves, above -192512 gives 7, -192512 down to -221183 gives 5, and
     * -221184 and below give 1. A straight gives -1.
     */
    protected final int getCurveType(int segmentKind) {
        if (segmentCurves[segmentKind] != 0) {
            int curve = segmentCurves[segmentKind];
            if (curve > 0) {
                if (curve >= 192512) {
                    if (curve >= 221184) {
                        if (curve < 409600) {
                            return 0;
                        }
                        return 0;
                    }
                    return 4;
                }
                return 6;
            }
            if (curve < 0) {
                if (curve <= -192512) {
                    if (curve > -221184) {
                        return 5;
                    }
                    return 1;
                }
                return 7;
            }
        }
        return -1;
    }

    /**
     * A straight gives 6. A curve whose size is below 221184 gives 3, and any larger curve gives
     * 4.
     */
    private int getCurveSharpness(int segmentKind) {
        if (segmentCurves[segmentKind] != 0) {
            int curve = segmentCurves[segmentKind];
            if (curve <= 0) {
                if (curve >= 0) {
                    return 6;
                }
                if (curve > -192512 || curve > -221184) {
                    return 3;
                }
            } else {
                if (curve < 192512 || curve < 221184) {
                    return 3;
                }
                if (curve >= 409600) {
                    return 4;
                }
            }
            return 4;
        }
        return 6;
    }

    /**
     * Angles from -106 to 106 give frame 0. Angles of 107 and up use base 4 and those of -107 and
     * down use base 2, each plus 1 once the size reaches 321. For example, 300 gives 4 and -500
     * gives 3.
     */
    private static int angleToFrame(int angle) {
        int base = 0;
        if (angle < 107) {
            if (angle <= -107) {
                base = 2;
                angle = -angle;
            }
        } else {
            base = 4;
        }
        if (angle >= 965) {
            angle = 965;
        }
        if (angle >= 107) {
            int extra = (angle - 107) / 214;
            if (extra > 1) {
                extra = 1;
            }
            base += extra;
        }
        return base;
    }

    /**
     * Returns i when levelThresholds[i] <= score < levelThresholds[i + 1], and 9 at or above the
     * last threshold. A score matching no range and below the last threshold, such as one below
     * the first, gives -1.
     */
    public static int findLevel(int score) {
        for (int i = 0; i < 9; ++i) {
            if (score < levelThresholds[i] || score >= levelThresholds[i + 1]) continue;
            return i;
        }
        if (score < levelThresholds[9]) {
            return -1;
        }
        return 9;
    }

    /**
     * With breakpoints starting 100, 200, a speed of 150 passes index 0 and stops at index 1,
     * giving 2. A speed equal to a breakpoint counts as past it.
     */
    private static int gearForSpeed(int speed) {
        for (int i = 0; i < 6; ++i) {
            // The result is the 1-based index of the first breakpoint above the speed, or 6 when
            // none of the first six is above it.
            if (speed >= breakpoints[i]) continue;
            return i + 1;
        }
        return 6;
    }

    protected final int computeStep(int frameTravel) {
        // Distance still left in the current segment, which decides whether the curve ahead is
        // used.
        int distance = this.currentSegmentLength() - cameraOffset;
        int segment = currentSegment;
        int step = 0;
        // Look at the next segment once it is close enough
        if (distance < BaseScreen.segmentLookahead) {
            if (++segment == segmentOrder.length) {
                segment = 0;
            }
        }
        byte segmentType = segmentOrder[segment];
        if (segmentCurves[segmentType] != 0) {
            step = AssetLoader.scaleBy(frameTravel, segmentCurves[segmentType]);
        }
        // On a segment whose segmentCurves entry is zero the step stays 0.
        return step * 7;
    }

    /**
     * On a straight, along passes through unchanged. On a curve the radius is the size of its
     * segmentCurves entry, whatever its side.
     */
    private int forwardDistance(int segmentKind, int along, int arcSpan, boolean clamp) {
        if (segmentCurves[segmentKind] != 0) {
            int radius = Math.abs(segmentCurves[segmentKind]);
            int angle = AssetLoader.ratio(along, 25735, arcSpan);
            // Below an angle of 60 the distance passes through unchanged. From 60 to 6433
            // the radius is scaled by the sine. Above 6433 it is the full radius, or 1.0
            // plus the sine of the excess when clamp is set.
            return angle > 6433 ? (clamp ? AssetLoader.mulFixed(radius, 4096 + AssetLoader.sinFixed(angle - 6433)) : radius) : (angle >= 60 ? AssetLoader.mulFixed(radius, AssetLoader.sinFixed(angle)) : along);
        }
        return along;
    }

    /**
     * Returns radius minus the decayStep root of radiusSq - forward * forward, negated for a
     * negative curve, so the offset points to the curve's side. A straight gives 0.
     */
    private int curveSideOffset(int segmentKind, int forward, int radiusSq) {
        if (segmentCurves[segmentKind] != 0) {
            int radius = Math.abs(segmentCurves[segmentKind]);
            int perspective = AssetLoader.mulFixed(forward, forward);
            perspective = radiusSq - perspective;
            if (perspective >= 0) {
                // The root depends on curveRoot from the previous call, so the call order changes
                // the result.
                int root = AssetLoader.decayStep(perspective, curveRoot);
                perspective = radius - root;
                curveRoot = root;
                return segmentCurves[segmentKind] < 0 ? -perspective : perspective;
            }
            // This fixed value is returned whenever forward * forward exceeds radiusSq.
            return -1412584499;
        }
        return 0;
    }

    /**
     * carModes[0] is written first, so a nested call from phase 2 replaces it. Phases 3 and 4 only
     * record the mode.
     */
    protected final void setPhase(int phase) {
        carModes[0] = phase;
        switch (phase) {
            case 0: {
                // Puts the player back on its grid spot from the (x, y) pair for its rank.
                carPositions[0][0] = positionTable[carRanks[0] << 1];
                carPositions[0][1] = positionTable[(carRanks[0] << 1) + 1];
                resetState();
                controlState = 0;
                surfaceMode = 0;
                followerState = 4;
                carModel.setAnim(1, 1, 0, true);
                // Clearing these neighbour and checkpoint markers to -1 lets the next round start
                // without any car ahead or behind.
                prevCarAhead = -1;
                prevCarBehind = -1;
                carAhead = -1;
                checkpoint = -1;
                break;
            }
            case 1: {
                carAngles[0] = 0;
                carModel.setAnim(1, 1, 0, true);
                break;
            }
            case 5: {
                startMillis = System.currentTimeMillis();
                respawnTimers[0] = 0;
                carModel.setAnim(0, 0, 0, true);
                surfaceMode = 0;
                ++cycleCount;
                break;
            }
            case 6: {
                this.endRound(0);
                carAngles[0] = 0;
                // With controlState 2 the model is also reset, and both branches set the same
                // animation.
                if (controlState == 2) {
                    carModel.setAnim(0, 0, 0, true);
                    carModel.reset();
                } else {
                    carModel.setAnim(0, 0, 0, true);
                }
                this.awardBonus(1);
                break;
            }
            case 2: {
                controlState = 1;
                carModel.setAnim(0, 1, 0, true);
                // controlState is set before the nested call, which leaves carModes[0] at 4 or 3.
                boolean onCurve = this.segmentCurves[this.segmentOrder[this.currentSegment]] != 0;
                if (onCurve) {
                    this.setPhase(4);
                    break;
                }
                // beginRound runs only on a straight, before the player enters phase 3.
                this.beginRound(0);
                this.setPhase(3);
                break;
            }
        }
    }

    /**
     * Rival version of setPhase. Phase 3 only zeroes the angle, and phases without a case only
     * record the mode.
     */
    protected final void setSlotPhase(int phase, int slot) {
        carModes[slot] = phase;
        int rivalCount = slotCount - 1;
        switch (phase) {
            case 0: {
                // At level 5 this is 100%, so the rival's top speed matches rivalTopSpeed.
                int speedPercent = 95 + this.getLevel();
                // The rank from getCellValue must index positionTable, and setSlotPhase phase 0
                // below divides by rivalCount, which needs at least two slots.
                int rank = this.getCellValue(slot);
                carRanks[slot] = (short) rank;
                carPositions[slot][0] = positionTable[rank << 1];
                carPositions[slot][1] = positionTable[(rank << 1) + 1];
                resetSlot(slot);
                // Ranks 0 to 5 get the full baseAccel, 6 to 8 get 90%, 9 to 12 get 80%, and the
                // rest get 75%. With a baseAccel of 40960 that is 36864, 32768 and 30720.
                if (carRanks[slot] < 6) {
                    accelerations[slot] = baseAccel;
                } else if (carRanks[slot] < 9) {
                    accelerations[slot] = 90 * baseAccel / 100;
                } else if (carRanks[slot] < 13) {
                    accelerations[slot] = 80 * baseAccel / 100;
                } else {
                    accelerations[slot] = 75 * baseAccel / 100;
                }
                // The top speed is 95% plus the level, taken as a percentage of rivalTopSpeed.
                maxSpeeds[slot] = speedPercent * rivalTopSpeed / 100;
                int weight = totalBudget / rivalCount;
                // Lower ranks start with a larger gap. With the 2048000 budget and 4 slots (rivalCount =
                // 3), weight is 682666, so rank 1 starts at 2047998 plus the fixedOffset term. rivalCount
                // must not be zero.
                int startGap = weight * (rivalCount - rank + 1) + AssetLoader.fixedOffset(0, weight);
                targetGaps[slot] = startGap;
                actors[slot].setAnim(1, 1, 0, true);
                break;
            }
            case 1: {
                carAngles[slot] = 0;
                actors[slot].setAnim(0, 1, 0, true);
                break;
            }
            case 5: {
                respawnTimers[slot] = 0;
                actors[slot].setAnim(0, 0, 0, true);
                break;
            }
            case 3: {
                carAngles[slot] = 0;
            }
        }
    }

    /**
     * Returns the rankSpeedValues entry for the player's rank group at the current level.
     */
    private final int getDifficulty() {
        int numGroups = rankSpeedValues.length;
        // Read before the group check, because it is the answer for ranks outside the grouped
        // range.
        short lastRowValue = rankSpeedValues[rankSpeedValues.length - 1][this.getLevel()];
        // Slots are split into equal groups, one per row. With 10 slots and 3 rows, groupedRanks is 9 and
        // groups hold 3, so rank 4 uses row 1. Ranks at groupedRanks or above use the last row.
        int groupedRanks = slotCount - slotCount % numGroups;
        // With fewer slots than rows, groupedRanks is 0, so every rank takes the last row and the
        // division below is never reached.
        if (carRanks[0] < groupedRanks) {
            return rankSpeedValues[carRanks[0] / (groupedRanks / numGroups)][this.getLevel()];
        }
        return lastRowValue;
    }

    protected abstract boolean hasEnded();

    protected abstract void triggerEvent(int eventType, int eventIndex, int car);

    public abstract short[] getLevelData();

    protected abstract void setSlotEnabled(int slot, boolean back);
}
