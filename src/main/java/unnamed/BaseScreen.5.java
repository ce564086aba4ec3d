/*
 * Abstract game screen canvas that keeps game state in static and instance fields and provides
 * helpers for text entry, key tracking, stepped values, car slot setup and motion, difficulty
 * scoring and drawing. keyPressed maps key codes through setKeyState into per-key bytes in
 * inBuffer, which checkFlagSet, anyKeyHeld and markAllDirty later read and mark. paletteData holds
 * records of eight shorts, and activeIndex selects the current record. Slot arrays such as
 * carPositions, carTypes, flagsArr and altSprites are indexed from 0 to bossHealth - 1. initSlots
 * fills them, and releaseSlots drops them.
 */
package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas implements Runnable {

    volatile int dirtyFlag;
    protected static boolean coasting;
    private static int[] sharedValues;
    private static int[] sharedOffsets;
    private static int sharedCount;
    private static int budgetTotal;
    private static int[] animSteps;
    private static int baseSpeed;
    private static int cameraY;
    private static boolean paused;
    private static short[] collisionData;
    private static int activeSlot2 = -1;
    private static boolean sharedToggle;
    private static int lastBaseLevel;
    private static int bossPhase;
    private static short[][] enemyRows;
    /**
     * Locale tags in a fixed order, so a position in this array can serve as a language index.
     */
    public static String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "pt-PT", "pl-PL"};
    public static AudioClip[] clips;
    public static int[] keyStates;
    public static int cursor2;
    public static int levelHigh;
    static int sharedLevel;
    static int lastKey;
    static int hiScore;
    protected int[][] carPositions;
    protected short[] bonusIds;
    protected int[] accumA;
    protected int[] accumB;
    protected int limitBound;
    protected int[][] cellMatrix;
    protected int baseOffset;
    protected int boundOffset;
    protected boolean stateFlag;
    protected int extraOffset;
    private int primaryValue;
    private long startTime;
    private boolean hasFocus;
    private char[][] lines;
    private int secondaryValue;
    private FixedMath secondaryItem;
    private int frameIndex;
    private int[] columnWidths;
    private int[] accelerations;
    private FixedMath[] itemSlots;
    private FixedMath[] altSprites;
    private String[] labels;
    private String label;
    private int digitLimit;
    private char[][] textRows;
    private StringBuffer pendingText;
    private Vector commandQueue;
    private int charIndex;
    private int charGroup;
    private int cursorI;
    private int actionFlags;
    private FixedMath activeActor;
    private long lastTime;
    private int choiceCount;
    private int energy;
    private boolean cursorAtEnd;
    private int cursor2c;
    private int bitFlags;
    private int bonusCount;
    private boolean driftActive;
    private int[] counters;
    private int posX;
    private int depth;
    private long lastUpdate;
    private int fontHeight2;
    private int cachedHeight;
    private int tickValue;
    private int rowOffset;
    private int animOffset;
    private int lastIndex;
    private int ammo;
    private int columnOffset;
    private int carAIState;
    private short[] frameBuffer;
    public FixedMath currentMap;
    public int displayValue;
    public boolean enabled;
    public int levelId;
    public boolean hardMode;
    public int animSpeed;
    public char[] textChars;
    public int[] carSpeeds;
    public short[] paletteData;
    public int activeIndex;
    public int queueValue;
    public int carHalfWidth;
    public int trackValue;
    public byte[] keyFlags;
    public FixedMath cameraTarget;
    byte[] rawData;
    long clockValue;
    int bossHealth;
    int[] carTypes;
    int[][] history;
    int[] flagsArr;
    short[] scoreHistory;
    boolean debugMode;
    /**
     * Monitor held by setKeyState while it writes inBuffer.
     */
    Object lock;
    int viewX;
    int viewY;
    /**
     * Per-key state bytes, 23 entries, indexed as setKeyState maps key codes. checkFlagSet counts
     * an entry as active when bit 1 is set and bit 4 is clear. Bit 2 marks an entry that has
     * already been seen.
     */
    byte[] inBuffer;

    private void appendChar(char ch) {
        // animSpeed is the maximum text length. With animSpeed 3, "ab" becomes "abc", and any
        // later call leaves it unchanged.
        if (textChars.length >= animSpeed) return;
        // The array grows by exactly one element on every append, so textChars.length is always
        // the true text length.
        char[] temp = new char[textChars.length + 1];
        System.arraycopy(textChars, 0, temp, 0, textChars.length);
        temp[textChars.length] = ch;
        textChars = temp;
    }

    public final boolean deleteChar() {
        // On empty text this returns false and leaves the buffers and the character counters as
        // they are.
        if (textChars.length != 0) {
            char[] temp = new char[textChars.length - 1];
            System.arraycopy(textChars, 0, temp, 0, textChars.length - 1);
            textChars = temp;
            clearBuffers();
            // After a deletion the character cycling restarts: charIndex goes back to 0 and
            // charGroup to -1.
            charIndex = 0;
            charGroup = -1;
            return true;
        }
        return false;
    }

    public final boolean canMoveUp() {
        if (activeIndex != -1) {
            // Each record is eight shorts. Offset 0 is the value, 1 the step and 4 the limit.
            // Example: value 5, step 2 and limit 10 give 5 < 8, so the result is false.
            int i = activeIndex << 3;
            if (paletteData[i] < paletteData[i + 4] - paletteData[i + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean canMoveDown() {
        if (activeIndex != -1) {
            int i = activeIndex << 3;
            // Returns false while the current value is above zero, and true when no record is
            // active.
            if (paletteData[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean isBufferFull() {
        if (!hasFocus) {
            // Without focus this is full once the length reaches animSpeed. With focus it always
            // reports full.
            return !(textChars.length < animSpeed);
        }
        return true;
    }

    public static boolean hasClip(int index) {
        // The index must be inside clips, otherwise the array access throws.
        if (clips[index] == null) return false;
        return true;
    }

    public final boolean hasFlag(int flag) {
        // The test is on a positive masked value. A result whose sign bit is set counts as false.
        return (actionFlags & flag) > 0;
    }

    private int countNearbyCars() {
        // Picks the level for the current mode. It is used as an index into speedMap in initSlots
        // and as a column of enemyRows, so it must stay inside those bounds.
        return hardMode ? cursor2 : levelHigh;
    }

    protected int selectedSlotValue() {
        // Returns the x of the slot at lastIndex only when there is more than one slot, that
        // slot's type is 3 and carAIState is 0. Otherwise it returns the sentinel -40961.
        if (bossHealth > 1 && lastIndex >= 0 && carTypes[lastIndex] == 3 && carAIState == 0) return carPositions[lastIndex][0];
        return -40961;
    }

    private int currentGradeValue() {
        int k = enemyRows.length;
        short t = enemyRows[k - 1][countNearbyCars()];
        // l is bossHealth rounded down to a multiple of the row count k. Example: k 4 and
        // bossHealth 10 give l 8, so each row covers two ids. Id 5 maps to row 2, and id 9 falls
        // back to the last row.
        int l = bossHealth - bossHealth % k;
        if (bonusIds[0] < l) {
            return enemyRows[bonusIds[0] / (l / k)][countNearbyCars()];
        }
        return t;
    }

    public int findSlot(int id, boolean behind, boolean force) {
        // An id equal to slot 0's own id is moved one step, down when behind is true and up
        // otherwise, so the search skips slot 0 itself.
        if (id == bonusIds[0]) {
            if (behind) {
                id--;
            } else {
                id++;
            }
        }
        // Searches only slots 1 and up and returns the first match, or -1 when none matches.
        for (int i = 1; i < bossHealth; i++) if (bonusIds[i] == id) return i;

        return -1;
    }

    protected void shiftHistory() {
        // Shifts entries toward the end and drops the oldest, so the history has a fixed length.
        for (int i = scoreHistory.length - 1; i >= 1; i--) scoreHistory[i] = scoreHistory[i - 1];

        // Grades above 3 are stored as 3, which updateScore scores as the lowest grade.
        if (bonusIds[0] <= 3) scoreHistory[0] = bonusIds[0];
        else scoreHistory[0] = 3;
        // Snapshots the current levels. updateScore later limits each level to one step away from
        // these values.
        lastBaseLevel = cursor2;
        bossPhase = levelHigh;
    }

    protected void ensureHistory() {
        // Copies frameBuffer only once, while the history is still null. Later calls keep the
        // history that already exists.
        if (scoreHistory == null) {
            scoreHistory = new short[frameBuffer.length];
            for (int i = 0; i < frameBuffer.length; i++) scoreHistory[i] = frameBuffer[i];

        }
    }

    protected void initSlots() {
        short speedMap[] = { 0, 2, 4, 5, 6, 7 };
        // budgetTotal must be set before the loop below, because initSlot divides it into per-slot
        // steps.
        digitLimit = 20000;
        budgetTotal = 4300800;
        // The level must be in 0..5 to index speedMap. Example: level 3 gives ammo 95.
        ammo = 90 + speedMap[countNearbyCars()];
        // Slot 0 is skipped, and every other slot starts as type 0. The loop runs only when
        // bossHealth > 1, so initSlot's division by bossHealth - 1 never sees zero.
        for (int i = 1; i < bossHealth; i++) initSlot(0, i);

        if (bossHealth > 1) {
            cameraY = carPositions[bossHealth - 2][1];
            // Splits 307200 evenly across the other slots. Example: bossHealth 5 gives 76800.
            baseSpeed = 307200 / (bossHealth - 1);
        }
    }

    protected void releaseSlots() {
        // Drops references slot by slot and then the shared arrays. These arrays must be allocated
        // again before initSlots or initSlot run.
        for (int i = 0; i < bossHealth; i++) {
            altSprites[i] = null;
            carPositions[i] = null;
            history[i] = null;
        }

        carSpeeds = null;
        carTypes = null;
        flagsArr = null;
        accelerations = null;
        columnWidths = null;
        animSteps = null;
        counters = null;
        activeActor = null;
        for (int j = 0; j < 6; j++) cellMatrix[j] = null;

    }

    public final void markAllDirty() {
        // Only entries that are already nonzero get bit 2, so keys that are not down stay at zero.
        for (int i = 0; i < 23; i++) if (inBuffer[i] != 0) inBuffer[i] = (byte) (inBuffer[i] | 2);
    }

    private void setTargetTilt(int dir) {
        // The target is +40960 for a positive dir and -40960 otherwise, including dir 0. It is
        // measured against slot 0's x.
        int carTargetScaled = (dir > 0 ? 1 : -1) * 40960;
        int delta = carTargetScaled - carPositions[0][0];
        int maxDelta = FixedMath.stepToward(scaledDistance(163840), delta, 81920);
        setScrollTarget(maxDelta);
    }

    private int advanceSlot(int slot, int lane, boolean reverse, int scale) {
        int dir = !reverse ? 1 : -1;
        // The returned position is computed from x before the lateral offset below is added, and
        // it is not written back.
        int xforward = clampOffset(carPositions[slot][0] + dir * scale);
        // Integer arithmetic makes the phase move 343 per call, with a sign that follows dir.
        flagsArr[slot] += dir * 343980 / 1000;
        int lateralOffset = FixedMath.multiply(lane, FixedMath.sin(flagsArr[slot]));
        // An offset past carHalfWidth is not clamped to the edge. It is set to half the width on
        // the same side.
        if (lateralOffset < -carHalfWidth) lateralOffset = -carHalfWidth / 2;
        else if (lateralOffset > carHalfWidth) lateralOffset = carHalfWidth / 2;
        carPositions[slot][0] += lateralOffset;
        return xforward;
    }

    private void clampSlot(int slot, int lane, boolean enabled) {
        if (enabled) {
            // The phase clamp to plus or minus 428 applies only when the parameter enabled is
            // true. This parameter hides the field of the same name.
            if (flagsArr[slot] > 428) flagsArr[slot] = 428;
            else if (flagsArr[slot] < -428) flagsArr[slot] = -428;
        }
        // x always stays at least 4096 inside plus or minus limitBound.
        if (carPositions[slot][0] > limitBound - 4096) carPositions[slot][0] = limitBound - 4096;
        else if (carPositions[slot][0] < -limitBound + 4096) carPositions[slot][0] = -limitBound + 4096;
    }

    protected void applySteerForce(int slot, int anticipation) {
        // Narrows the phase range by the anticipation value. Example: anticipation 72 limits the
        // phase to plus or minus 1000.
        if (flagsArr[slot] > 1072 - anticipation) flagsArr[slot] = 1072 - anticipation;
        if (flagsArr[slot] < -1072 + anticipation) flagsArr[slot] = -1072 + anticipation;
    }

    public final void setFlag2(int flag, boolean on) {
        // Sets or clears bits 0x11 of actionFlags as a pair, then stops all sounds.
        if (on) actionFlags |= 0x11;
        else actionFlags &= ~0x11;
        stopAllSounds();
    }

    public final boolean anyKeyHeld(int mask) {
        boolean res = false;
        // Walks the mask from its lowest bit up and passes each set bit's position to checkFlagSet
        // as an index. Example: 0x10100 checks indices 8 and 16. There is no early exit, so every
        // set bit is checked.
        for (int l1 = 0; mask != 0; l1++) {
            if ((mask & 1) == 1 && checkFlagSet(l1)) res = true;
            mask >>>= 1;
        }

        return res;
    }

    public final boolean anyCanTrigger(int mask) {
        boolean res = false;
        for (int l1 = 0; mask != 0L; l1++) {
            if ((mask & 1L) == 1L) {
                // A key counts when its flag byte is not exactly 7 and has bit 4 or bit 1 set.
                // Only keyFlags is read here.
                boolean flag1 = keyFlags[l1] != 7 && ((keyFlags[l1] & 4) != 0 || (keyFlags[l1] & 1) != 0);
                if (flag1) res = true;
            }
            mask >>>= 1;
        }

        return res;
    }

    public final boolean checkFlagSet(int mask) {
        // bit 0x8000000 selects the raw key buffer instead of the key flags
        int l = (mask & 0x8000000) != 0 ? 1 : 0;
        // The recursive call below receives the index with the selector bit cleared, so it reads
        // keyFlags. A key active there wins before inBuffer is looked at.
        mask &= 0xf7ffffff;
        byte map[] = l != 0 ? inBuffer : keyFlags;
        if (l != 0 && checkFlagSet(mask))
            return true;
        boolean result = (map[mask] & 1) != 0 && (map[mask] & 4) == 0;
        if (l != 0 && result)
            inBuffer[mask] = (byte) (inBuffer[mask] | 2);
        return result;
    }

    public static void drawFrame(Graphics g1, int xb, int yb, int w, int h, boolean filling) {
        // Resets the clip to the whole 240 by 320 area first, so a clip left by earlier drawing
        // cannot cut the frame. setColor uses only the low 24 bits of each colour.
        g1.setClip(0, 0, 240, 320);
        g1.setColor(0xff1a1a1a);
        g1.fillRect(xb, yb, w, h);
        g1.setColor(0xffe5e5e5);
        if (filling) {
            // When filling is true, a 2-pixel light border goes inside all four edges. Otherwise
            // only top and bottom bands are drawn across the full width.
            g1.fillRect(xb + 1, yb + 1, w - 2, 2);
            g1.fillRect(xb + 1, (yb + h - 1) - 2, w - 2, 2);
            g1.fillRect(xb + 1, yb + 1, 2, h - 2);
            g1.fillRect((xb + w - 1) - 2, yb + 1, 2, h - 2);
        } else {
            g1.fillRect(xb, yb + 1, w, 2);
            g1.fillRect(xb, (yb + h - 1) - 2, w, 2);
        }
    }

    public static void drawGradient(Graphics g1, int x1, int y1, int x2, int y2, int c1, int c2, boolean torch) {
        // Each channel is held shifted left by 8, so the per-band increments keep a fractional
        // part. Example: red rising from 0 to 0xff steps by 3264, giving 255 after 20 bands.
        int wip = (c1 & 0xff00);
        int red = (c1 & 0xff0000) >> 8;
        int blue = (c1 & 0xff) << 8;
        int wantred = (c2 & 0xff0000) >> 8;
        int wantgreen = (c2 & 0xff00);
        int wantblue = (c2 & 0xff) << 8;
        int h = 20;
        int red2step = (wantred - red) / h;
        int green2step = (wantgreen - wip) / h;
        int blue2step = (wantblue - blue) / h;
        int iy = y1;
        // Fills full-width 2-pixel bands from y1 down to row 279.
        for (; iy < 279; iy += 2) {
            g1.setColor(red >> 8, wip >> 8, blue >> 8);
            wip += green2step;
            blue += blue2step;
            g1.fillRect(0, iy, 240, 2);
            red += red2step;
        }

        // When the bands end exactly on row 279, which happens when y1 is odd, one more 1-pixel
        // line fills that row.
        if (iy == 279) {
            g1.setColor(red >> 8, wip >> 8, blue >> 8);
            g1.fillRect(0, iy, 240, 1);
        }
    }

    public final synchronized void paint(Graphics g1) {
        drawContent(g1);
        // After the screen content is drawn, up to three text lines are overlaid at the top left.
        if (lines[0] != null || lines[2] != null && cameraTarget != null) {
            int l = 0;
            g1.setClip(0, 0, 240, 320);
            int l1 = cameraTarget.lineHeight() + 1;
            int l2 = 0;
            // Each line sits on a magenta box as wide as its text. A null line draws nothing but
            // still takes up its row. The anchor 20 is TOP | LEFT.
            for (int index = 0; index < 3; index++) {
                char s[] = lines[index];
                if (s != null) {
                    l = cameraTarget.charsWidth(s, 0, s.length);
                    g1.setColor(0xff00ff);
                    g1.fillRect(0, l2, l, l1);
                    g1.setColor(0);
                    cameraTarget.drawChars(g1, s, 0, s.length, 0, l2, 20);
                }
                l2 += l1;
            }

        }
    }

    protected void drawLabel(Graphics g1, int x, int y) {
        int w = scaledSize(8);
        int h = scaledSize(8);
        int h2 = scaledSize(4);
        g1.setColor(0xffffff);
        // The label text comes from keyStates for the slot at lastIndex.
        int index = lastIndex;
        int wip = keyStates[index];
        // A target off the left edge puts the text at x 0 with a triangle pointing left. A target
        // off the right edge puts the text flush with x 240 and a triangle pointing right.
        // Otherwise the text sits above a triangle pointing down at x.
        if (x < 0) {
            getCurrentItem().drawText(g1, getTextLines(lookupKernel(wip, 6)), 0, y - h - h2, 6);
            FixedMath.fillTriangle(g1, 0 + w, y - h, 0 + w, y + h, 0, y);
        } else if (x > 240) {
            char s[] = getTextLines(lookupKernel(wip, 6));
            int l2 = 240 - getCurrentItem().textWidth(s);
            getCurrentItem().drawText(g1, s, l2, y - h - h2, 6);
            FixedMath.fillTriangle(g1, l2, y - h, l2, y + h, l2 + w, y);
        } else {
            getCurrentItem().drawText(g1, getTextLines(lookupKernel(wip, 6)), x - w, y - h, 6);
            FixedMath.fillTriangle(g1, x - w, y, x + w, y, x, y + h);
        }
    }

    protected void drawSlot(Graphics g1, int slot, int targetWidth, int shift, int x) {
        altSprites[slot].paintSprite(g1, targetWidth, shift, x);
        // Only the slot at animOffset gets a label, and only while it is less than 163840 ahead of
        // slot 0 in y.
        if (slot == animOffset && carPositions[slot][1] - carPositions[0][1] < 163840) {
            // accumA is reused as a scratch bounds buffer. Entry 2 is the width and entry 3 the
            // height, used to centre the label above the frame.
            accumA = altSprites[slot].getFrameBounds(altSprites[slot].getFrameData()[2], accumA, x);
            int slotX = targetWidth - accumA[2] / 2;
            int slotY = shift - 2 - accumA[3];
            FixedMath item = getCurrentItem();
            int index = animOffset;
            int key = lookupKernel(keyStates[index], 6);
            char s[] = getTextLines(key);
            item.drawText(g1, s, slotX, slotY, 6);
        }
    }

    protected void drawHeader(Graphics g1, int shift, int ypos) {
        // Besides debugMode or a slot 0 of type 5, the actor is drawn when the low three bits of
        // fontHeight2 are 0 to 4, which is five of every eight values.
        boolean better = (fontHeight2 & 7) <= 4;
        if (debugMode || carTypes[0] == 5 || better) {
            activeActor.paintSprite(g1, shift, ypos, 0);
            if (hasNext() && isFinished()) {
                FixedMath sel = getSelection();
                int space = scaledGap(5);
                sel.getBounds(1, accumA);
                altSprites[0].getFrameBounds(1, accumB, 0);
                // The selection frame is centred on shift and placed above the actor and selection
                // bounds, with a scaled gap between them.
                int slotX = shift - accumA[2] / 2;
                if (isBusy()) {
                    sel.paintFrame(g1, 1, -1, slotX, ypos - (accumB[3] + accumA[3]) - space);
                }
            }
        }
    }

    private void dispatchAction() {
        // While key index 5 is active, states 3 and 4 in slot 1 of the map state ignore the
        // action.
        if (checkFlagSet(5) && (currentMap.getState()[1] == 3 || currentMap.getState()[1] == 4)) return;
        // The action comes from the int table in stateData[3], indexed by slot 2 of the state. -1
        // attaches an item, -4 does nothing, and any other value is a level to select.
        int action = ((int[]) currentMap.stateData[3])[currentMap.getState()[2]];
        if (action == -1) attachItem(currentMap, levelId);
        else if (action == -4) return;
        else selectLevel(action);
    }

    public final void keyPressed(int keyCode) {
        // Pound starts a new typed sequence.
        if (keyCode == KEY_POUND) pendingText = new StringBuffer();
        // Operator precedence means digits are appended only while the text is shorter than
        // cursorI, but star and pound are always appended. Any other key abandons the sequence.
        if (pendingText != null) if (pendingText.length() < cursorI && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            pendingText.append((char) keyCode);
            // When the typed text equals an entry of commandQueue, that entry's position goes into
            // energy and the sequence ends.
            int found = commandQueue.indexOf(pendingText.toString());
            if (found != -1) {
                pendingText = null;
                energy = found;
            }
        } else pendingText = null;
        System.currentTimeMillis();
        setKeyState(keyCode, 1);
    }

    public final void setCursorStep(int direction) {
        // Direction 0 only sets cursorAtEnd and leaves the previous choiceCount in place.
        cursorAtEnd = direction == 0;
        if (!cursorAtEnd) choiceCount = direction;
    }

    public final void setScrollTarget(int delta) {
        bonusCount = delta;
        driftActive = bonusCount != 0;
        if (driftActive) {
            // For a nonzero delta, the old cursor2c is kept in bitFlags and cursor2c becomes plus
            // or minus 20480 with the sign of delta.
            bitFlags = cursor2c;
            cursor2c = delta <= 0 ? -20480 : 20480;
        }
    }

    private void setKeyState(int keyCode, int state) {
        int index;
        // Digit keys map to indices 0 to 9, star to 10 and pound to 11. The negative key codes map
        // to 14 to 22. Indices 12 and 13 are never produced, and unknown codes give -1 and are
        // ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            index = keyCode - KEY_NUM0;
        } else {
            switch (keyCode) {
                case KEY_STAR:
                    index = 10;
                    break;

                case KEY_POUND:
                    index = 11;
                    break;

                case -1:
                    index = 15;
                    break;

                case -2:
                    index = 16;
                    break;

                case -3:
                    index = 17;
                    break;

                case -4:
                    index = 18;
                    break;

                case -5:
                    index = 14;
                    break;

                case -6:
                    index = 21;
                    break;

                case -7:
                    index = 22;
                    break;

                case -8:
                    index = 19;
                    break;

                case -11:
                    index = 20;
                    break;

                default:
                    index = -1;
                    break;
            }
        }
        synchronized (lock) {
            if (index != -1) {
                // A press (state 1) overwrites the entry and clears its other bits. Any other
                // state is ORed in only when the entry is already nonzero, so it never attaches to
                // a key that is up.
                if (state == 1) {
                    inBuffer[index] = (byte) state;
                } else if (inBuffer[index] != 0) inBuffer[index] = (byte) (inBuffer[index] | state);
            }
        }
    }

    protected void updateScore() {
        int sum = 0;
        int k = scoreHistory.length;
        int amountPos, amountNeg, amountNeutral, amountLow;
        amountPos = amountNeg = amountNeutral = amountLow = 0;
        for (int i = 0; i < scoreHistory.length; i++) {
            if (scoreHistory[i] == 0) amountPos++;
            else if (scoreHistory[i] == 1) amountNeg++;
            else if (scoreHistory[i] == 2) amountNeutral++;
            else amountLow++;
        }

        // Weighted mean over the history, with grade 0 worth 400, grade 1 worth 200, grade 2 worth
        // 100 and any other grade -200. Example: {0,0,1,3} gives (800 + 200 - 200) / 4 = 200,
        // which adds 30. The history must not be empty.
        sum = (400 * amountPos + 200 * amountNeg + 100 * amountNeutral - 200 * amountLow) / k;
        int scoreAdd;
        if (sum >= 205) {
            if (!hardMode) scoreAdd = 87;
            else scoreAdd = 70;
        } else if (sum >= 155) scoreAdd = 30;
        else if (sum >= 115) scoreAdd = 25;
        else if (sum >= 80) {
            if (!hardMode) scoreAdd = -13;
            else scoreAdd = -40;
        } else if (hardMode) scoreAdd = -70;
        else scoreAdd = -23;
        // Normal mode accumulates into hiScore with a floor of 200. Hard mode accumulates into
        // lastKey with a floor of 0. Both are capped at 499, so level = score / 100 stays within
        // 2..4 or 0..4.
        if (!hardMode) {
            hiScore += scoreAdd;
            if (hiScore < 200) hiScore = 200;
        } else {
            lastKey += scoreAdd;
            if (lastKey < 0) lastKey = 0;
        }

        if (!hardMode) {
            if (hiScore >= 500) hiScore = 499;
            levelHigh = hiScore / 100;
        } else {
            if (lastKey >= 500) lastKey = 499;
            cursor2 = lastKey / 100;
        }
        if (isVisible()) {
            int delta = 0;
            int k2 = 20;
            int diff = 0;
            if (getTotalCount() != 0) diff = getItemCount() - getShortData()[getIndexTable()[0]];
            else diff = getItemCount() - getShortData()[getIndexTable()[1]];
            // The nested tests give these deltas: diff below -40 gives -3, -40 to -31 gives -2,
            // -30 to -21 gives -1, -20 to 9 gives 0, 10 to 14 gives 1, 15 to 19 gives 2, and 20 or
            // more gives 3.
            if (diff >= -40) if (diff >= -30) if (diff >= -20) if (diff >= 10) if (diff >= 15) if (diff < k2) delta = 2;
            else delta = 3;
            else delta = 1;
            else delta = 0;
            else delta = -1;
            else delta = -2;
            else delta = -3;
            if (hardMode) {
                cursor2 += delta;
                if (cursor2 < 0) cursor2 = 0;
                else if (cursor2 > 4) cursor2 = 4;
            } else {
                levelHigh += delta;
                if (levelHigh < 2) levelHigh = 2;
                else if (levelHigh > 4) levelHigh = 4;
            }
        }
        if (hardMode) {
            // The result moves at most one step from the level snapshotted in shiftHistory. The
            // score itself is not pulled back to match.
            if (cursor2 != lastBaseLevel) if (cursor2 > lastBaseLevel) cursor2 = lastBaseLevel + 1;
            else cursor2 = lastBaseLevel - 1;
            if (cursor2 < 0) cursor2 = 0;
            else if (cursor2 > 4) cursor2 = 4;
        } else {
            if (levelHigh != bossPhase) if (levelHigh > bossPhase) levelHigh = bossPhase + 1;
            else levelHigh = bossPhase - 1;
            if (levelHigh < 2) levelHigh = 2;
            else if (levelHigh > 4) levelHigh = 4;
        }
    }

    public final void stepDownValue() {
        // There is no check that activeIndex is not -1 here. The value rises by step but stays
        // within limit - step. Example: value 5, step 2 and limit 10 give 7, then 8, then stay at
        // 8. Offset 5 keeps the previous value.
        final int i = activeIndex << 3;
        short limit = paletteData[i + 4];
        short step = paletteData[i + 1];
        short value = paletteData[i];
        short next = value;
        if (value < limit - step) {
            next = (short) Math.min(value + step, limit - step);
        }
        paletteData[i + 5] = value;
        paletteData[i] = next;
    }

    public final void stepValue() {
        if (activeIndex != -1) {
            final int i = activeIndex << 3;
            // Offset 6 chooses between two sets of key masks, offset 2 is the upper target for
            // single steps, and offset 7 enables the stepped jump.
            boolean flag = paletteData[i + 6] == 1 ? true : false;
            short us = paletteData[i];
            short target = paletteData[i + 2];
            short last = paletteData[i + 5];
            short limit = paletteData[i + 4];
            short step = paletteData[i + 1];
            boolean invert = paletteData[i + 7] == 1;
            int mask;
            // The masks are bit positions used as key indices. For example, 0x40040 checks indices
            // 6 and 18.
            if (flag) mask = 0x40040;
            else mask = 0x10100;
            short next;
            // The first match wins. An increase moves up by 1 toward the target, a decrease moves
            // down by 1 to no less than 0, and a jump moves up by step to at most limit - 1. In
            // each of these the old value is recorded as the previous one.
            if (anyKeyHeld(mask)) {
                if (us < target) next = (short) Math.min(us + 1, target);
                else next = us;
            } else if (anyKeyHeld(flag ? 131088 : (int) 32772)) {
                next = (short) Math.max(us - 1, 0);
            } else if (invert && anyKeyHeld((int) 16416)) {
                if (us < limit - step) next = (short) Math.min(us + step, limit - 1);
                else next = us;
            } else {
                // nothing pressed: keep the value and the previous one
                next = us;
                us = last;
            }
            paletteData[i + 5] = us;
            paletteData[i] = next;
        }
    }

    protected void initSlot(int id, int i) {
        carTypes[i] = id;
        int ahead = bossHealth - 1;
        switch (id) {
            case 0:
                int ht[] = getScrollBounds();
                // The speed percentage is 95 plus the level. For example, level 2 puts
                // columnWidths at 97% of cachedHeight.
                int speedPct = 95 + countNearbyCars();
                int index = getWidthOf(i);
                bonusIds[i] = (short) index;
                // The scroll bounds hold x,y pairs. The slot's index picks pair index * 2.
                carPositions[i][0] = ht[index << 1];
                carPositions[i][1] = ht[(index << 1) + 1];
                resetCarPosition(i);
                // Acceleration falls with index: below 6 it is the full depth, 6 to 8 is 90%, 9 to
                // 12 is 80%, and 13 or more is 75%.
                if (bonusIds[i] >= 6) if (bonusIds[i] >= 9) if (bonusIds[i] < 13) accelerations[i] = depth * 80 / 100;
                else accelerations[i] = depth * 75 / 100;
                else accelerations[i] = depth * 90 / 100;
                else accelerations[i] = depth;
                columnWidths[i] = speedPct * cachedHeight / 100;
                int step = budgetTotal / ahead;
                // Lower indices get larger steps. Example: budgetTotal 4300800 and bossHealth 5
                // give step 1075200, so index 1 gets 4300800 plus a random term from
                // FixedMath.random(0, step).
                animSteps[i] = step * (1 + ahead - index) + FixedMath.random(0, step);
                altSprites[i].setAnimation(1, 1, 0, true);
                break;

            case 1:
                // Types 1 and 3 restart the phase at 0. Type 5 restarts its counter instead. Any
                // other type only records the type.
                flagsArr[i] = 0;
                altSprites[i].setAnimation(0, 1, 0, true);
                break;

            case 3:
                flagsArr[i] = 0;
                break;

            case 5:
                counters[i] = 0;
                altSprites[i].setAnimation(0, 0, 0, true);
                break;
        }
    }

}
