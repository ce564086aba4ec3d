/*
 * Builds a racing track from a resource stream, places points on it for drawing, and adjusts a
 * difficulty rating after each race. loadTrack fills the segment tables (driving order, lengths,
 * curve radii, flags), the object and event arrays, the colours, the start grid and the weather
 * settings. projectPoint and applyCurve read the curve radii and the camera position to place
 * points on screen and turn the direction vectors segment by segment. classifySurface and
 * roadsideColor read the segment flags and the palette. resetTrackState uses the weather settings
 * and span limits that loadTrack read, so it runs after loadTrack. updateDifficulty keeps its
 * rating and level in static fields, so they carry over from one instance to the next.
 */
package unnamed;

import java.io.DataInputStream;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener
{
    // Start grid: lateral position and track position for each of ten slots
    private static int[] positionTable;
    private static int[] breakpoints;
    /**
     * updateDifficulty lets the final level move at most one step away from lastLevel or
     * lastAltLevel.
     */
    private static int lastAltLevel;
    private static int lastLevel;
    /**
     * Seventeen colours read from the track: entries 4 to 15 are roadside colours in groups of
     * four, and entry 16 is the colour that roadsideColor blends them toward.
     */
    public static int[] palette;
    public static int altLevel;
    public static int level;
    /**
     * rating is clamped to 200..499 and altRating to 0..499, and each level is its rating divided
     * by 100.
     */
    static int altRating;
    static int rating;
    /**
     * Segment numbers in driving order; currentSegment indexes this array, not the segment tables.
     */
    protected byte[] segmentOrder;
    protected int[] bandColors;
    protected int[][] carPositions;
    protected int roadHalfWidth;
    protected int trackDepth;
    /**
     * Signed radius of each segment; 0 marks a straight segment, and the sign gives the turn
     * direction in applyCurve.
     */
    private int[] segmentCurves;
    /**
     * Bits 1, 4, 0x10 and 0x40 describe the left side and bits 2, 8, 0x20 and 0x80 the right side,
     * as classifySurface and roadsideColor read them.
     */
    private byte[] segmentFlags;
    private int trackLength;
    private int currentCurveAngle;
    private int skyScroll;
    private int hillScroll;
    /**
     * Per screen row, a track position (shifted left by 12 before use) and the segment number that
     * row shows.
     */
    private short[] rowPositions;
    private byte[] rowSegments;
    private int counter;
    private int timer;
    private int frame;
    private int phase;
    /**
     * Parallel arrays indexed by an object's place in the sorted object list.
     */
    private int[] objectOffsets;
    private byte[] objectTypes;
    private int[] objectLateral;
    private short[] objectLinks;
    private short[] objectEntries;
    /**
     * First and last sorted object index for each segment number, or -1 when the segment has no
     * objects.
     */
    private short[] segmentFirstObject;
    private short[] segmentLastObject;
    /**
     * For each segment, the sorted indices of its solid objects, in sorted order.
     */
    private short[][] segmentSolidObjects;
    private byte[] eventSegments;
    private int[] eventOffsets;
    private byte[] eventTypes;
    private int weatherTime;
    private int shownWeather;
    private int weatherChance;
    /**
     * Bounds, as distances along the track, within which the first weather change is picked.
     */
    private int minSpan;
    private int maxSpan;
    private int trackWeather;
    private int nextWeatherChange;
    private int[] extraTable;
    /**
     * Segment lengths; a curved segment's length is capped in loadTrack according to its radius.
     */
    int[] segmentLengths;
    int currentSegment;
    int cameraOffset;
    int nextSegmentClass;
    int weather;
    /**
     * Grade of each lap: 0 counts as best, 1 as good, 2 as fair, and any other value as poor.
     */
    short[] lapGrades;

    // Projects a point given by its distance along a segment and its lateral offset to the screen
    private void projectPoint(int[] screen, int[] world, int segment, int along, int lateral, int[] origin, int[] side, int[] forward, boolean scaled, int scale) {
        // Points on the camera's own segment are measured from the camera, so they move as
        // cameraOffset grows.
        if (segment == segmentOrder[currentSegment]) {
            along -= cameraOffset;
        }
        if (segmentCurves[segment] != 0) {
            int radius = segmentCurves[segment];
            // Distance along an arc divided by its radius gives the angle turned so far.
            int angle = AssetLoader.div(along, Math.abs(radius));
            int inner;
            if (scaled) {
                // inner is the point's distance from the curve centre; with scaling, the lateral
                // offset is first multiplied by scale and the cosine of the angle.
                inner = radius - AssetLoader.mul(lateral, AssetLoader.mul(scale, AssetLoader.cos(angle)));
            } else {
                inner = radius - lateral;
            }
            Math.abs(radius * AssetLoader.sin(angle) >> 12);
            // These place the point on a circle whose centre lies radius along the side axis; at
            // angle 0, forwardAmount is 0 and sideAmount is radius minus inner, which is just the
            // lateral offset.
            int forwardAmount = Math.abs(inner * AssetLoader.sin(angle) >> 12);
            int sideAmount = radius - AssetLoader.mul(inner, AssetLoader.cos(angle));
            if (angle > 6433) {
                // Past the limit angle the curve continues as a straight line
                Math.abs(radius * AssetLoader.sin(6433) >> 12);
                forwardAmount = Math.abs(AssetLoader.mul(inner, AssetLoader.sin(6433)));
                // forwardAmount stays at its value at the limit angle, while the side distance
                // grows in proportion to the angle past the limit.
                sideAmount = radius - AssetLoader.mul(inner, AssetLoader.cos(6433)) + (inner * (angle - 6433) >> 12);
            }
            // Every vector taken with allocVector is handed back with freeVector before the method
            // returns.
            int[] point = AssetLoader.allocVector();
            AssetLoader.scale(forward, forwardAmount, point);
            int[] offset = AssetLoader.allocVector();
            AssetLoader.scale(side, sideAmount, offset);
            AssetLoader.add(point, offset, point);
            AssetLoader.add(point, origin, point);
            if (world != null) {
                world[0] = point[0];
                // The same vertical offset is applied to world and screen y, so both describe the
                // same point.
                world[1] = point[1] + 16384 - BaseScreen.cameraHeight;
                world[2] = point[2];
            }
            screen[2] = point[2];
            screen[0] = BaseScreen.projectX(point[0], point[2]);
            screen[1] = BaseScreen.projectY(point[1] + 16384 - BaseScreen.cameraHeight, point[2]);
            AssetLoader.freeVector(offset);
            AssetLoader.freeVector(point);
            return;
        }
        // On a straight segment the point is origin plus forward times along, and the side vector
        // is not used.
        int[] point = AssetLoader.allocVector();
        AssetLoader.scale(forward, along, point);
        AssetLoader.add(point, origin, point);
        if (scaled) {
            lateral = AssetLoader.mul(lateral, scale);
        }
        // The lateral offset is applied at right angles to forward in the x-z plane: x gains
        // forward[2]*lateral and z loses forward[0]*lateral, both shifted right by 12. With
        // forward = (0, 0, 4096), x moves by exactly lateral and z is unchanged.
        int lateralX = forward[2] * lateral >> 12;
        point[2] = (-forward[0] * lateral >> 12) + point[2];
        if (world != null) {
            world[0] = point[0] + lateralX;
            world[1] = point[1] + 16384 - BaseScreen.cameraHeight;
            world[2] = point[2];
        }
        screen[0] = BaseScreen.projectX(point[0] + lateralX, point[2]);
        screen[1] = BaseScreen.projectY(point[1] + 16384 - BaseScreen.cameraHeight, point[2]);
        screen[2] = point[2];
        AssetLoader.freeVector(point);
    }

    // Turns both direction vectors by the angle covered on a curved segment
    private int applyCurve(int segment, int[] forward, int[] side, int along) {
        if (segmentCurves[segment] != 0) {
            int radius = segmentCurves[segment];
            int angle = AssetLoader.mulDiv(along, 25735, AssetLoader.mul(Math.abs(radius), 25735));
            // A negative radius turns the other way, so the angle takes the radius's sign.
            if (radius < 0) {
                angle = -angle;
            }
            // The player's segment also records its angle in currentCurveAngle.
            if (segment == playerSegment()) {
                currentCurveAngle = angle;
            }
            // Each vector is first copied, so rotate reads the old values from the copy and writes
            // the turned result back into the vector.
            int[] copy = AssetLoader.allocVector();
            copy[0] = side[0];
            copy[1] = side[1];
            copy[2] = side[2];
            AssetLoader.rotate(copy, angle, side);
            AssetLoader.copyVector(forward, copy);
            AssetLoader.rotate(copy, angle, forward);
            AssetLoader.freeVector(copy);
            return angle;
        }
        return 0;
    }

    /**
     * Returns 0 on the road, 4 near a road edge whose flag is set, and 1, 2 or 3 off the road
     * according to that side's flags. Example: with roadHalfWidth 7500, margin is 1000; x = 7000
     * on a segment with bit 2 set gives 4, and x = 8000 with bits 8 and 0x80 clear and bit 0x20
     * set gives 3.
     */
    private int classifySurface() {
        // The edge band is two fifteenths of the half width, so the edge test starts at
        // roadHalfWidth minus margin on each side.
        int margin = (roadHalfWidth << 1) / 15;
        byte flags = segmentFlags[playerSegment()];
        int result = 0;
        if (getPlayerPosition()[0] >= -(roadHalfWidth - margin)) {
            if (getPlayerPosition()[0] > roadHalfWidth - margin && (flags & 2) != 0) {
                result = 4;
            }
        } else if ((flags & 1) != 0) {
            result = 4;
        }
        // A position exactly on ±roadHalfWidth counts as inside.
        if (getPlayerPosition()[0] >= -roadHalfWidth) {
            if (getPlayerPosition()[0] <= roadHalfWidth) {
                return result;
            }
            // On the right side bit 8 takes priority, then bit 0x80, then bit 0x20 decides between
            // 1 and 3; the left side checks 4, 0x40 and 0x10 in the same way.
            if ((flags & 8) != 0) {
                return 1;
            }
            if ((flags & 0x80) != 0) {
                return 2;
            }
            if ((flags & 0x20) == 0) {
                return 1;
            }
        } else {
            if ((flags & 4) != 0) {
                return 1;
            }
            if ((flags & 0x40) != 0) {
                return 2;
            }
            if ((flags & 0x10) == 0) {
                return 1;
            }
        }
        return 3;
    }

    private final int roadsideColor(boolean leftSide, int row, int step) {
        // Rows past the last one reuse the last row's position and segment.
        int index = Math.min(row, BaseScreen.rowCount - 1);
        // Blend grows with a row's distance ahead of the camera and is capped at 2048 out of the
        // 4096 full scale. Example: a distance of 110592 gives 1024, and 221184 or more gives the
        // cap.
        int blend = AssetLoader.mulDiv((rowPositions[index] << 12) - cameraOffset, 2048, 221184);
        if (blend > 2048) {
            blend = 2048;
        }
        byte flags = segmentFlags[rowSegments[index]];
        int base;
        // The right side uses bits 0x20 and 0x80 and the left side bits 0x10 and 0x40, the same
        // bits classifySurface tests off the road; when both bits are set, the second one wins and
        // base is 12.
        if (!leftSide) {
            base = 4;
            if ((flags & 0x20) != 0) {
                base = 8;
            }
            if ((flags & 0x80) != 0) {
                base = 12;
            }
        } else {
            base = 4;
            if ((flags & 0x10) != 0) {
                base = 8;
            }
            if ((flags & 0x40) != 0) {
                base = 12;
            }
        }
        // step modulo 4 chooses one of the four colours in the chosen group.
        return AssetLoader.interpolate(palette[base + step % 4], palette[16], 0, blend, 4096);
    }

    /**
     * Rolls whether the track's weather is on (weatherChance is a percentage) and picks the first
     * weather change uniformly between minSpan and maxSpan.
     */
    protected final void resetTrackState() {
        weatherTime = 0;
        // weatherChance must be read by loadTrack first; below it, the track's weather is shown
        // from the start.
        if (AssetLoader.random(0, 100) < weatherChance) {
            shownWeather = weather = trackWeather;
        } else {
            weather = 0;
            shownWeather = 0;
        }
        int range = maxSpan - this.minSpan;
        int start = this.minSpan;
        int offset;
        // An empty or reversed range puts the change exactly at minSpan.
        if (range > 0) {
            offset = AssetLoader.random(0, range);
        } else {
            offset = 0;
        }
        // Example: minSpan 1000 and maxSpan 3000 give random(0, 2000) added to 1000.
        nextWeatherChange = start + offset;
        currentSegment = 0;
        // The camera starts at car 0's track position less trackStart, and trackDistance begins
        // with the same value.
        cameraOffset = -BaseScreen.trackStart + carPositions[0][1];
        BaseScreen.trackDistance = cameraOffset;
        skyScroll = 0 << 12;
        hillScroll = 0 << 12;
        nextSegmentClass = -1;
    }

    // Rates the finished race and moves the difficulty level by at most one step
    protected final void updateDifficulty() {
        int good = 0;
        int fair = 0;
        int best = 0;
        int length = lapGrades.length;
        int poor = 0;
        for (int n = 0; n < lapGrades.length; n++) {
            if (lapGrades[n] != 0) {
                if (lapGrades[n] != 1) {
                    if (lapGrades[n] == 2) {
                        fair++;
                    } else {
                        poor++;
                    }
                } else {
                    good++;
                }
            } else {
                best++;
            }
        }
        // Worth per lap: best 400, good 200, fair 100, poor -200. Example: one best and one good
        // lap give (400 + 200) / 2 = 300.
        int score = (best * 400 + good * 200 + fair * 100 + poor * -200) / length;
        int delta;
        // Score bands: 205 or more gives +87 (+70 in alt mode), 155 to 204 gives +30, 115 to 154
        // gives +25, 80 to 114 gives -13 (-40), and below 80 gives -23 (-70).
        if (score < 205) {
            if (score < 155) {
                if (score < 115) {
                    if (score >= 80) {
                        if (!super.altMode) {
                            delta = -13;
                        } else {
                            delta = -40;
                        }
                    } else if (super.altMode) {
                        delta = -70;
                    } else {
                        delta = -23;
                    }
                } else {
                    delta = 25;
                }
            } else {
                delta = 30;
            }
        } else if (super.altMode) {
            delta = 70;
        } else {
            delta = 87;
        }
        // Only the active mode's rating changes. The floor is 200 in normal mode and 0 in alt
        // mode, and the ceiling is 499, so level ends up 2 to 4 and altLevel 0 to 4. Example: 450
        // + 87 = 537, which is clamped to 499, so level is 4.
        if (!super.altMode) {
            if ((rating += delta) < 200) {
                rating = 200;
            }
        } else if ((altRating += delta) < 0) {
            altRating = 0;
        }
        if (super.altMode) {
            if (altRating >= 500) {
                altRating = 499;
            }
            altLevel = altRating / 100;
        } else {
            if (rating >= 500) {
                rating = 499;
            }
            level = rating / 100;
        }
        if (hasRivals()) {
            int difference;
            // In race mode 0 the player is compared with the rival at rank index 1, and otherwise
            // with the rival at index 0.
            if (raceMode() == 0) {
                difference = raceScore() - rivalScores()[rivalOrder()[1]];
            } else {
                difference = raceScore() - rivalScores()[rivalOrder()[0]];
            }
            int adjustment;
            // Adjustment by score difference: below -40 gives -3, -40 to -31 gives -2, -30 to -21
            // gives -1, -20 to 9 gives 0, 10 to 14 gives +1, 15 to 19 gives +2, and 20 or more
            // gives +3.
            if (difference >= -40) {
                if (difference >= -30) {
                    if (difference >= -20) {
                        if (difference >= 10) {
                            if (difference >= 15) {
                                if (difference >= 20) {
                                    adjustment = 3;
                                } else {
                                    adjustment = 2;
                                }
                            } else {
                                adjustment = 1;
                            }
                        } else {
                            adjustment = 0;
                        }
                    } else {
                        adjustment = -1;
                    }
                } else {
                    adjustment = -2;
                }
            } else {
                adjustment = -3;
            }
            if (!super.altMode) {
                if ((level += adjustment) >= 2) {
                    if (level > 4) {
                        level = 4;
                    }
                } else {
                    level = 2;
                }
            } else if ((altLevel += adjustment) >= 0) {
                if (altLevel > 4) {
                    altLevel = 4;
                }
            } else {
                altLevel = 0;
            }
        }
        // The final level may differ from lastLevel by at most one step, whatever the rating and
        // rival steps gave. Example: lastLevel 2 and a computed 4 give 3.
        if (!super.altMode) {
            if (level != lastLevel) {
                if (level <= lastLevel) {
                    level = lastLevel - 1;
                } else {
                    level = lastLevel + 1;
                }
            }
            if (level < 2) {
                level = 2;
                return;
            }
            if (level > 4) {
                level = 4;
                return;
            }
        } else {
            if (altLevel != lastAltLevel) {
                if (altLevel > lastAltLevel) {
                    altLevel = lastAltLevel + 1;
                } else {
                    altLevel = lastAltLevel - 1;
                }
            }
            if (altLevel < 0) {
                altLevel = 0;
                return;
            }
            if (altLevel > 4) {
                altLevel = 4;
            }
        }
    }

    /**
     * Track numbers 0 to 17 each pick their own resource name, and any other number gives a null
     * name. If opening throws, the method returns before any field is touched. Any exception while
     * reading is swallowed after the stream is closed, so the fields replaced before the failure
     * keep their new values.
     */
    protected final void loadTrack(int track) {
        DataInputStream stream;
        try {
            String name;
            switch (track) {
                case 0: {
                    name = "?30?";
                    break;
                }
                case 1: {
                    name = "?31?";
                    break;
                }
                case 2: {
                    name = "?32?";
                    break;
                }
                case 3: {
                    name = "?33?";
                    break;
                }
                case 4: {
                    name = "?34?";
                    break;
                }
                case 5: {
                    name = "?35?";
                    break;
                }
                case 6: {
                    name = "?36?";
                    break;
                }
                case 7: {
                    name = "?37?";
                    break;
                }
                case 8: {
                    name = "?38?";
                    break;
                }
                case 9: {
                    name = "?39?";
                    break;
                }
                case 10: {
                    name = "?310?";
                    break;
                }
                case 11: {
                    name = "?311?";
                    break;
                }
                case 12: {
                    name = "?312?";
                    break;
                }
                case 13: {
                    name = "?313?";
                    break;
                }
                case 14: {
                    name = "?314?";
                    break;
                }
                case 15: {
                    name = "?315?";
                    break;
                }
                case 16: {
                    name = "?316?";
                    break;
                }
                case 17: {
                    name = "?317?";
                    break;
                }
                default: {
                    name = null;
                    break;
                }
            }
            stream = AssetLoader.openResource(name);
        } catch (Exception ex) {
            return;
        }
        try {
            try {
                int orderCount = stream.readUnsignedByte();
                segmentOrder = new byte[orderCount];
                for (int n = 0; n < orderCount; n++) {
                    segmentOrder[n] = stream.readByte();
                }
                // -1 marks a segment with no objects until the sorted pass fills these arrays in.
                segmentFirstObject = new short[orderCount + 1];
                segmentLastObject = new short[orderCount + 1];
                for (int n = 0; n < orderCount + 1; n++) {
                    segmentFirstObject[n] = -1;
                    segmentLastObject[n] = -1;
                }
                int extraCount = stream.readUnsignedByte();
                byte[] extraBytes = new byte[extraCount];
                for (int n = 0; n < extraCount; n++) {
                    extraBytes[n] = stream.readByte();
                }
                int segmentCount = stream.readUnsignedByte();
                segmentLengths = new int[segmentCount];
                segmentCurves = new int[segmentCount];
                segmentFlags = new byte[segmentCount];
                // Each segment record holds the flags, a signed curve and a length, plus one byte
                // and one short that are read and dropped.
                for (int n = 0; n < segmentCount; n++) {
                    stream.readUnsignedByte();
                    segmentFlags[n] = (byte) stream.readUnsignedByte();
                    short curve = stream.readShort();
                    stream.readShort();
                    int segmentLength = stream.readShort() << 13;
                    segmentLengths[n] = segmentLength;
                    // The curve is shifted left by 13 and then halved. Example: a curve of 3 gives
                    // 24576 * 50 / 100 = 12288.
                    segmentCurves[n] = (curve << 13) * 50 / 100;
                    if (curve != 0) {
                        int maxLength = AssetLoader.mul(Math.abs(segmentCurves[n]), 19301);
                        if (segmentLengths[n] > maxLength) {
                            segmentLengths[n] = maxLength;
                        }
                    }
                }
                // Object records: type, lateral, offset, segment, link, original index, spare
                short objectCount = stream.readShort();
                int[] records = new int[objectCount * 7];
                for (int n = 0; n < objectCount * 7; n += 7) {
                    int type = stream.readUnsignedByte();
                    byte lateral = stream.readByte();
                    int segment = stream.readUnsignedByte();
                    short offset = stream.readShort();
                    // An object that names a segment past the end is moved to the start of the
                    // last segment.
                    if (segment >= segmentCount) {
                        offset = 0;
                        segment = segmentCount - 1;
                    }
                    records[n] = type;
                    records[n + 1] = lateral;
                    records[n + 2] = offset;
                    records[n + 3] = segment;
                }
                // The first pass gives the base object count, and twelve more slots are reserved:
                // ten start slots, a type-89 object and a type-84 object.
                int baseCount = expandObjects(records, objectCount, true);
                int total = baseCount + 12;
                int[] objects = new int[total * 7];
                System.arraycopy(records, 0, objects, 0, objectCount * 7);
                System.gc();
                // In every slot the link field starts as -1 and the index field holds the slot's
                // own index, which is kept through the sort so links can be remapped afterwards.
                for (int n = 0; n < total; n++) {
                    objects[n * 7 + 4] = -1;
                    objects[n * 7 + 5] = n;
                }
                objectOffsets = new int[total];
                objectTypes = new byte[total];
                objectLateral = new int[total];
                objectLinks = new short[total];
                objectEntries = new short[total];
                expandObjects(objects, objectCount, false);
                byte gateSpacing = stream.readByte();
                byte gateSide = stream.readByte();
                positionTable = new int[20];
                int finishSegment = segmentOrder.length - 1;
                int finishLength = segmentLengths[finishSegment];
                int halfLength = finishLength / 2;
                // Slots run back from near the middle of the last segment in driving order.
                // Example: spacing 4 and a half length of 100 after the shift give gateBase 64, so
                // slot 0 sits at offset 99 and slot 9 at offset 63.
                int gateBase = (halfLength >> 12) - 10 * gateSpacing + gateSpacing;
                // Ten start slots placed in rows of three on the last segment
                for (int gate = 0; gate < 10; gate++) {
                    int[] placement = new int[2];
                    boolean mirrored = gateSide == 1;
                    int along = -1 + (9 - gate) * gateSpacing;
                    int side;
                    if (mirrored) {
                        side = -18;
                    } else {
                        side = 18;
                    }
                    // Every third slot, starting with slot 0, sits on the side chosen by gateSide,
                    // the next is centred and the third is on the opposite side; with gateSide 0
                    // the lateral values are 18, 0, -18, 18, and so on.
                    if (gate % 3 != 0) {
                        if (gate % 3 != 1) {
                            side = -side;
                        } else {
                            side = 0;
                        }
                    }
                    placement[0] = along;
                    placement[1] = side;
                    int base = (baseCount + gate) * 7;
                    objects[base] = 83;
                    objects[base + 1] = placement[1];
                    objects[base + 3] = finishSegment;
                    objects[base + 2] = placement[0] + gateBase;
                    int order = 0;
                    int before = 0;
                    // Lateral units are scaled by 40960 / 30, as for objects below, so 18 becomes
                    // 24576.
                    positionTable[gate << 1] = 40960 * placement[1] / 30;
                    // The segment numbered segmentOrder.length - 1 must appear in segmentOrder, or
                    // this scan runs past the array.
                    for (; segmentOrder[order] != finishSegment; order++) {
                        before += segmentLengths[segmentOrder[order]];
                    }
                    // The slot offset plus one, shifted left by 12, is scaled by finishLength /
                    // halfLength, which roughly doubles it, and is added to the distance before
                    // that segment.
                    int position = before + AssetLoader.mulDiv(objects[base + 2] + 1 << 12, finishLength, halfLength);
                    positionTable[(gate << 1) + 1] = position;
                }
                int finishBase = (baseCount + 10) * 7;
                objects[finishBase] = 89;
                objects[finishBase + 1] = 0;
                int nextSegment;
                if (finishSegment + 1 != segmentOrder.length) {
                    nextSegment = finishSegment + 1;
                } else {
                    nextSegment = 0;
                }
                // The type-89 and type-84 objects both sit at offset 0 of nextSegment, in the
                // centre of the road.
                int lineBase = finishBase + 7;
                objects[finishBase + 3] = nextSegment;
                objects[finishBase + 2] = 0;
                objects[lineBase] = 84;
                objects[lineBase + 1] = 0;
                objects[lineBase + 3] = nextSegment;
                objects[lineBase + 2] = 0;
                // Sort by segment, then offset, then type
                int[] swap = new int[7];
                // An exchange sort over all slots; the sorted order keeps each segment's objects
                // contiguous, which the first and last index tables rely on.
                for (int first = 0; first < total; first++) {
                    for (int second = first + 1; second < total; second++) {
                        int a = first * 7;
                        int b = second * 7;
                        if (objects[a + 3] > objects[b + 3] || objects[a + 3] == objects[b + 3] && objects[a + 2] > objects[b + 2]
                                || objects[a + 3] == objects[b + 3] && objects[a + 2] == objects[b + 2] && objects[a] > objects[b]) {
                            System.arraycopy(objects, a, swap, 0, 7);
                            System.arraycopy(objects, b, objects, a, 7);
                            System.arraycopy(swap, 0, objects, b, 7);
                        }
                    }
                }
                // Turn links to original indices into links to sorted indices
                for (int n = 0; n < total; n++) {
                    int link = objects[n * 7 + 4];
                    // A link of -1 stays -1; any other link is looked up by the stored pre-sort
                    // index.
                    if (link >= 0) {
                        for (int m = 0; m < total; m++) {
                            if (objects[m * 7 + 5] == link) {
                                objects[n * 7 + 4] = m;
                                break;
                            }
                        }
                    }
                }
                for (int n = 0; n < total; n++) {
                    int base = n * 7;
                    int type = objects[base];
                    int lateral = objects[base + 1];
                    int segment = objects[base + 3];
                    int offset = objects[base + 2] << 12;
                    int link = objects[base + 4];
                    int segmentLength = segmentLengths[segment];
                    // The stored offset is scaled by the segment length over half of it, and the
                    // result is capped at the segment length. Example: offset 30 on a segment of
                    // length 819200 gives 122880 * 2 = 245760.
                    int scaled = AssetLoader.mulDiv(offset, segmentLength, segmentLength / 2);
                    if (scaled <= segmentLength) {
                        segmentLength = scaled;
                    }
                    int x = 40960 * lateral / 30;
                    // Since objects are sorted by segment, the first and last hits bound one
                    // unbroken run.
                    if (segmentFirstObject[segment] == -1) {
                        segmentFirstObject[segment] = (short) n;
                    }
                    segmentLastObject[segment] = (short) n;
                    objectOffsets[n] = segmentLength;
                    objectTypes[n] = (byte) type;
                    objectLateral[n] = x;
                    objectLinks[n] = (short) link;
                    objectEntries[n] = -1;
                }
                // Solid objects are counted per segment first, so each list can be allocated at
                // its exact size before it is filled.
                int[] counts = new int[segmentCount];
                for (int n = 0; n < total; n++) {
                    if (AssetLoader.isSolid(objects[n * 7])) {
                        counts[objects[n * 7 + 3]]++;
                    }
                }
                segmentSolidObjects = new short[segmentCount][];
                for (int n = 0; n < segmentCount; n++) {
                    segmentSolidObjects[n] = new short[counts[n]];
                }
                int[] filled = new int[segmentCount];
                for (int n = 0; n < total; n++) {
                    if (AssetLoader.isSolid(objects[n * 7])) {
                        int segment = objects[n * 7 + 3];
                        short[] list = segmentSolidObjects[segment];
                        int slot = filled[segment];
                        filled[segment] = slot + 1;
                        list[slot] = (short) n;
                    }
                }
                short eventCount = stream.readShort();
                eventSegments = new byte[eventCount];
                eventOffsets = new int[eventCount];
                eventTypes = new byte[eventCount];
                int markerCount = 0;
                for (int n = 0; n < eventCount; n++) {
                    int type = stream.readUnsignedByte();
                    int segment = stream.readUnsignedByte();
                    int offset = stream.readUnsignedByte();
                    if (segment >= segmentCount) {
                        segment = segmentCount - 1;
                        offset = 0;
                    }
                    // Events of type 6 are counted and the total is passed to setMarkerCount.
                    if (type == 6) {
                        markerCount++;
                    }
                    int segmentLength = segmentLengths[segment];
                    // Event offsets are scaled like object offsets but are not capped at the
                    // segment length.
                    int position = AssetLoader.mulDiv(offset << 12, segmentLength, segmentLength / 2);
                    eventSegments[n] = (byte) segment;
                    eventOffsets[n] = position;
                    eventTypes[n] = (byte) type;
                }
                setMarkerCount(markerCount);
                // trackLength is the sum of segment lengths in driving order, so a segment that
                // appears twice is counted twice.
                for (int n = 0; n < orderCount; n++) {
                    trackLength += segmentLengths[segmentOrder[n]];
                }
                this.bandColors = new int[stream.readUnsignedByte()];
                for (int n = 0; n < this.bandColors.length; n++) {
                    this.bandColors[n] = stream.readInt();
                }
                palette = new int[17];
                for (int n = 0; n < palette.length; n++) {
                    palette[n] = stream.readInt();
                }
                stream.readUnsignedByte();
                stream.readBoolean();
                int[] skippedValues = new int[stream.readUnsignedByte()];
                for (int n = 0; n < skippedValues.length; n++) {
                    skippedValues[n] = stream.readInt();
                }
                extraTable = new int[stream.readUnsignedByte()];
                for (int n = 0; n < extraTable.length; n++) {
                    extraTable[n] = stream.readInt();
                }
                weatherChance = stream.readUnsignedByte();
                int startPercent = stream.readUnsignedByte();
                int endPercent = stream.readUnsignedByte();
                // Dividing by 100 before multiplying drops the remainder. Example: a trackLength
                // of 10,000,000 with 20 and 60 percent gives 2,000,000 and 6,000,000.
                minSpan = trackLength / 100 * startPercent;
                maxSpan = trackLength / 100 * endPercent;
                trackWeather = stream.readUnsignedByte();
            } finally {
                // The stream is closed whether reading succeeds or throws.
                stream.close();
            }
        } catch (Exception ex) {
        }
    }
}
