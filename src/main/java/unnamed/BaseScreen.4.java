/*
 * Provides an abstract game canvas whose static helpers and instance state cover single-slot sound
 * playback through AudioClip, saving and loading through record stores, localized text lookup and
 * formatting, and fixed-point projection math for the race scene. Pausing and waking are
 * coordinated through dirtyFlag under the dataBuffer lock: hideNotify goes through pauseSound and
 * showNotify through wakeLoop, so dataBuffer must exist before either callback fires. Only one
 * clip plays at a time; its index sits in activeSlot2, which playSound, stopSound and soundControl
 * all read. Text ids pack a bank index and a line id, resolved against FixedMath.textBanks and
 * bankOffsets, which loadTextResource fills. Saves serialize state into a byte array and store it
 * as record 1 of a named store.
 */
package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends Canvas implements Runnable {
    /**
     * Shared with the loop thread under the dataBuffer lock. pauseSound sets it to 1 unless it is
     * 2. wakeLoop turns a 1 into 3 without notifying, and otherwise, unless it is 3, resets it to
     * 0 and wakes the waiters on dataBuffer.
     */
    volatile int dirtyFlag;
    volatile boolean running;
    /**
     * Candidate values compared with the demo code application property in readDemoCode; the index
     * of the match becomes the result.
     */
    private static final String[] demoCodes;
    protected static int difficultyLevel;
    /**
     * Band boundaries searched by findThresholdIndex, which reads indexes 0 to 9, so at least ten
     * entries are needed.
     */
    protected static short[] limits;
    protected static boolean coasting;
    /**
     * Six boundaries scanned in order by findLevelBand.
     */
    private static int[] distTable;
    private static int lastOffset;
    private static int budgetTotal;
    private static int[] animSteps;
    private static int baseSpeed;
    /**
     * Read as rows of 7 entries by lookupKernel.
     */
    private static short[] curveSteps;
    /**
     * Read as rows of 6 entries by lookupLevelB and interpolate.
     */
    private static short[] collisionData;
    /**
     * Packed pairs used by readAppLabel: the low 16 bits hold a char to match and the high 16 bits
     * hold its replacement.
     */
    private static int[] buffer;
    /**
     * Index of the clip that is playing, or -1 when none is; at most one clip is active.
     */
    private static int activeSlot2 = -1;
    private static int counter;
    /**
     * Indexed by FixedMath.language to build the label property name in readAppLabel.
     */
    public static String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "pt-PT", "pl-PL"};
    public static AudioClip[] clips;
    /**
     * Per-clip value passed as the second argument of AudioClip.play; soundControl reports it
     * multiplied by 20 and stores new values divided by 20.
     */
    public static int[] clipLengths;
    /**
     * Per-clip value passed as the first argument of play; soundControl uses 255 as a marker, and
     * op 7 does not report it.
     */
    public static int[] clipVolumes;
    public static int fps;
    static int cursorX;
    static int alphaLevel;
    /**
     * Projection width shared with cursorX and alphaLevel by fixedMul, fixedDiv, computeInverseX,
     * toSceneX and fixedSub; it must be nonzero, because most of them divide by it.
     */
    static int finishCount;
    protected int[][] carPositions;
    protected short[] bonusIds;
    protected int[] accumA;
    protected int[] accumB;
    protected int limitBound;
    protected int[][] cellMatrix;
    protected int scrollX;
    protected int damage;
    protected boolean drifting;
    private int cursor;
    private long elapsedTime;
    private char[][] lines;
    private int bufferCount;
    private FixedMath fontRef;
    private int focusIndex;
    private int[] columnWidths;
    private int[] accelerations;
    private char[][] textLines;
    private Vector commandQueue;
    private int charIndex;
    private int charGroup;
    private int cursorI;
    private int baseX;
    private FixedMath activeActor;
    private boolean inAir;
    private long eventTimer;
    private int delayTicks;
    private long elapsed;
    private boolean dirty2;
    /**
     * Kept in 12-bit fixed point; computeYOffset adds only its integer part to delayTicks.
     */
    private int lateralVelocity;
    private Vector dataBuffer2;
    private int choiceCount;
    private int energy;
    private int cursorY2;
    private int bitFlags;
    private int bonusCount;
    private int[] counters;
    private int baseY;
    private int depth;
    private long markTime;
    private long lastTick;
    private int fontHeight2;
    private boolean dirty;
    private int animOffset;
    private int ammo;
    private int flags;
    private int boostTime2;
    private int cursorX2;
    private int cursorY;
    public FixedMath currentMap;
    public int cursorStep;
    public int cooldown2;
    public boolean demoMode;
    public int levelId;
    public boolean hardMode;
    public boolean hasSound;
    public boolean muted2;
    public boolean bossAlive;
    public boolean dataBReady;
    public char[] inputText;
    public char[] altInputText;
    public int pageCount;
    public int[] carSpeeds;
    public int phase;
    /**
     * Five records of 8 shorts each; activeIndex selects the record that the segment accessors
     * use.
     */
    public short[] paletteData;
    /**
     * -1 until addSegment first runs, and never above 4.
     */
    public int activeIndex;
    public int bestTime;
    public int carHalfWidth;
    /**
     * Also the monitor for the pause handshake in wakeLoop and pauseSound.
     */
    byte[] dataBuffer;
    /**
     * -1 means no pause time is recorded; pauseSound stamps the current time only once.
     */
    long deadline;
    int animStep;
    int bossHealth;
    int[] carTypes;
    int[][] history;
    int[] flagsArr;
    boolean debugMode;
    int bonusTimer;

    /**
     * Any failure is swallowed, and the boolean that platformRequest returns is ignored.
     */
    public static void openUrl(final String s) {
        try {
            ((MIDlet) GameMidlet.instance).platformRequest(s);
        } catch (Exception ex) {
        }
    }

    /**
     * Example: with n = 2 and the chars at 2 to 5 being 3, 10, 20, 30, it returns {10, 20, 30}.
     * The string must hold n + 1 + count chars, or charAt throws.
     */
    public static short[] readShortArray(final int n, final String s) {
        // the first char holds the count, the following chars the values
        final char length = s.charAt(n);
        int pos = n + 1;
        final short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = (short) s.charAt(pos++);
        }
        return array;
    }

    /**
     * Returns the 1-based position of the first entry greater than n. A value at or above all six
     * entries also yields 6, the same result as when only the last entry exceeds it.
     */
    private static int findLevelBand(final int n) {
        for (int i = 0; i < 6; ++i) {
            if (n < BaseScreen.distTable[i]) {
                return i + 1;
            }
        }
        return 6;
    }

    /**
     * Returns i when limits[i] <= n < limits[i + 1]. If no band matches, values below limits[9]
     * give -1 (for example, anything under limits[0] when the table ascends), and values at or
     * above limits[9] give 9.
     */
    public static int findThresholdIndex(final int n) {
        for (int i = 0; i < 9; ++i) {
            if (n >= BaseScreen.limits[i] && n < BaseScreen.limits[i + 1]) {
                return i;
            }
        }
        if (n < BaseScreen.limits[9]) {
            return -1;
        }
        return 9;
    }

    /**
     * Maps a signed value to 0 to 5: magnitudes under 107 give 0; values at or below -107 start
     * from 2 with the sign flipped; values at or above 107 start from 4. The magnitude is clamped
     * at 965, and 1 is added when it reaches 321. Example: 400 gives 4 + (293 / 214 = 1) = 5, and
     * -200 gives 2 + 0 = 2.
     */
    private static int mapScale(int a) {
        int n = 0;
        if (a < 107) {
            if (a <= -107) {
                n = 2;
                a = -a;
            }
        } else {
            n = 4;
        }
        if (a >= 965) {
            a = 965;
        }
        if (a >= 107) {
            int n2 = (a - 107) / 214;
            if (n2 > 1) {
                n2 = 1;
            }
            return n + n2;
        }
        return n;
    }

    /**
     * Clamps n into [-limitBound + 4096, limitBound - 4096]; with limitBound 10000 the range is
     * -5904 to 5904.
     */
    private int clampOffset(final int n) {
        if (n <= this.limitBound - 4096) {
            if (n < -this.limitBound + 4096) {
                return -this.limitBound + 4096;
            }
            return n;
        } else {
            return this.limitBound - 4096;
        }
    }

    /**
     * A nonzero value is accepted only while the current magnitude is below 1024, so a large
     * velocity stays until it is zeroed; zero always resets it.
     */
    public final void setScrollDelta(final int lateralVelocity) {
        if (lateralVelocity != 0) {
            if (-1024 < this.lateralVelocity && this.lateralVelocity < 1024) {
                this.lateralVelocity = lateralVelocity;
            }
        } else {
            this.lateralVelocity = 0;
        }
    }

    public final void wakeLoop() {
        synchronized (this.dataBuffer) {
            if (this.dirtyFlag != 1) {
                if (this.dirtyFlag != 3) {
                    this.dirtyFlag = 0;
                    this.dataBuffer.notifyAll();
                }
            } else {
                this.dirtyFlag = 3;
            }
        }
    }

    /**
     * Records the pause time before flagging, pauses the active clip and ignores
     * IllegalStateException, so pausing never throws from the hideNotify path.
     */
    public final void pauseSound() {
        synchronized (this.dataBuffer) {
            if (this.deadline == -1L) {
                this.deadline = System.currentTimeMillis();
            }
            if (BaseScreen.activeSlot2 != -1) {
                try {
                    BaseScreen.clips[BaseScreen.activeSlot2].pause();
                } catch (IllegalStateException ex) {
                }
            }
            if (this.running && this.dirtyFlag != 2) {
                this.dirtyFlag = 1;
            }
        }
    }

    /**
     * Expected layout: a short giving the number of suffix chars, then for each language a UTF
     * name followed by a UTF suffix whose first two chars are copied. A count of 14 gives 7
     * languages. Errors are swallowed and may leave the tables partly filled.
     */
    public static void loadLanguageTable() {
        try {
            final DataInputStream c = FixedMath.openResource("/langs.utf8");
            try {
                final short short1 = c.readShort();
                FixedMath.languageNames = new char[short1 / 2][];
                FixedMath.languageSuffixes = new char[short1];
                for (int i = 0; i < FixedMath.languageNames.length; ++i) {
                    FixedMath.languageNames[i] = c.readUTF().toCharArray();
                    System.arraycopy(c.readUTF().toCharArray(), 0, FixedMath.languageSuffixes, i * 2, 2);
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 of an existing store without creating one; it returns null when the store is
     * missing or any step fails, and the finally block closes the store.
     */
    public static byte[] loadRecord(final String s) {
        try {
            final RecordStore open = RecordStore.openRecordStore(s, false);
            try {
                return open.getRecord(1);
            } finally {
                open.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Deleting the store first means the reopened store is normally empty, so the data goes in
     * through addRecord as record 1; setRecord covers a store that survived the delete. It returns
     * false on any failure.
     */
    private static boolean saveRecord(final byte[] array, final String s) {
        try {
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Exception ex) {
            }
            final RecordStore open = RecordStore.openRecordStore(s, true);
            try {
                if (open.getNumRecords() != 0) {
                    open.setRecord(1, array, 0, array.length);
                } else {
                    open.addRecord(array, 0, array.length);
                }
            } finally {
                open.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only when dataBReady is set, it serializes saveSettings into store "b". It returns true only
     * if that store was written; the argument is not read.
     */
    public final boolean isCarAhead(final int n) {
        boolean saved = false;
        if (this.dataBReady) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                try {
                    this.saveSettings(dataOutputStream);
                    dataOutputStream.flush();
                    saved = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                } finally {
                    dataOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return saved;
    }

    /**
     * Writes saveState into store "a" only when n is at most 4 and bossAlive is set; it returns
     * true only if the write succeeded.
     */
    public final boolean saveStateA(final int n) {
        boolean saved = false;
        if (n <= 4 && this.bossAlive) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                try {
                    this.saveState(dataOutputStream);
                    dataOutputStream.flush();
                    saved = saveRecord(byteArrayOutputStream.toByteArray(), "a");
                } finally {
                    dataOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return saved;
    }

    /**
     * After delegating, it sets energy to -1, creates the command queue and a three-slot line
     * array, runs initBuffers and queues three messages. Setting running last lets pauseSound flag
     * pauses only from then on.
     */
    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8, final boolean b9, final boolean b10, final boolean b11, final boolean b12, final boolean b13, final boolean b14, final boolean b15, final boolean b16, final boolean b17, final boolean b18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.energy = -1;
        this.cursorI = 0;
        this.commandQueue = new Vector();
        this.lines = new char[3][];
        this.initBuffers();
        this.addMessage("#7377");
        this.addMessage("#3767");
        this.addMessage("#2006");
        this.running = true;
    }

    /**
     * After delegating, it turns hardMode on and sets cursor to -1, the value readDemoCode later
     * replaces.
     */
    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7) {
        this(false, false, false, false, false, false);
        this.hardMode = true;
        this.cursor = -1;
    }

    protected void resetState() {
        this.changeState(0);
        this.debugMode = true;
        this.phase = 0;
        this.drifting = false;
    }

    /**
     * resetCarPosition(0) needs flagsArr and carSpeeds, so allocateSegments must run first;
     * setScrollDelta(0) takes the branch that always zeroes lateralVelocity.
     */
    private void clearState() {
        this.scrollX = 0;
        this.damage = 0;
        this.resetCarPosition(0);
        this.cursorX2 = 0;
        this.focusIndex = 0;
        this.inAir = true;
        this.dirty2 = false;
        this.cursorY = 0;
        BaseScreen.coasting = false;
        this.setScrollDelta(0);
        this.dirty = false;
    }

    /**
     * After delegating, it allocates four-entry accumulators.
     */
    public BaseScreen() {
        this(false);
        this.accumA = new int[4];
        this.accumB = new int[4];
    }

    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8, final boolean b9, final boolean b10, final boolean b11, final boolean b12, final boolean b13, final boolean b14, final boolean b15, final boolean b16, final boolean b17, final boolean b18, final boolean b19, final boolean b20, final boolean b21, final boolean b22, final boolean b23) {
        this();
    }

    /**
     * Canvas callback that lets the loop resume through the pause handshake.
     */
    public final void showNotify() {
        this.wakeLoop();
    }

    /**
     * Canvas callback that pauses audio and flags the loop for pausing.
     */
    public final void hideNotify() {
        this.pauseSound();
    }

    public FixedMath currentPageOf() {
        return this.activeActor;
    }

    protected int getScrollX() {
        return this.scrollX;
    }

    /**
     * Returns damage, which clearState zeroes together with scrollX.
     */
    protected int getScrollY() {
        return this.damage;
    }

    protected int getBaseY() {
        return this.baseY;
    }

    /**
     * When several entries match, the last one wins. A missing property or no match leaves 0, the
     * same as a match at index 0. The result is also stored in cursor.
     */
    public final int readDemoCode() {
        String demoCode;
        try {
            demoCode = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-Demo-Code");
        } catch (Throwable t) {
            demoCode = null;
        }
        this.cursor = 0;
        if (demoCode != null) {
            for (int i = 0; i < BaseScreen.demoCodes.length; ++i) {
                if (demoCode.compareTo(BaseScreen.demoCodes[i]) == 0) {
                    this.cursor = i;
                }
            }
        }
        return this.cursor;
    }

    /**
     * Acts only when n is the active slot, and it clears activeSlot2 even when there is no clip to
     * stop.
     */
    public static void stopSound(final int n) {
        try {
            if (n == BaseScreen.activeSlot2) {
                if (BaseScreen.clips != null && BaseScreen.clips[n] != null && n < BaseScreen.clips.length) {
                    BaseScreen.clips[n].stop();
                }
                BaseScreen.activeSlot2 = -1;
            }
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Plays only when hasFlag(1) and hasClip(n) both hold. Stopping the active clip first keeps a
     * single clip playing, and activeSlot2 is updated only after play returns without throwing.
     */
    public final void playSound(final int n) {
        if (this.hasFlag(1) && hasClip(n)) {
            try {
                if (hasClip(n)) {
                    if (BaseScreen.activeSlot2 != -1) {
                        stopSound(BaseScreen.activeSlot2);
                    }
                    BaseScreen.clips[n].play(BaseScreen.clipVolumes[n], BaseScreen.clipLengths[n]);
                    BaseScreen.activeSlot2 = n;
                }
            } catch (IllegalStateException ex) {
            } catch (IllegalArgumentException ex2) {
            } catch (IOException ex3) {
            }
        }
    }

    /**
     * Op codes: 1 returns the stored value times 20; 7 returns the volume unless it holds the 255
     * marker; 8 stores -1 as 255, 0 as 1, and any other value as it is; 101 returns 1 only for the
     * active slot; 2 stores n3 / 20, so 1000 becomes 50. An out-of-range index, an unknown op or
     * an exception gives -1.
     */
    public static long soundControl(final int n, final int n2, final long n3) {
        if (n2 >= 0 && n2 < BaseScreen.clipLengths.length) {
            try {
                switch (n) {
                    case 1: {
                        return BaseScreen.clipLengths[n2] * 20;
                    }
                    case 7: {
                        if (BaseScreen.clipVolumes[n2] != 255) {
                            return BaseScreen.clipVolumes[n2];
                        }
                        break;
                    }
                    case 8: {
                        if (n3 == -1L) {
                            BaseScreen.clipVolumes[n2] = 255;
                        } else if (n3 == 0L) {
                            BaseScreen.clipVolumes[n2] = 1;
                        } else {
                            BaseScreen.clipVolumes[n2] = (int)n3;
                        }
                        return -1L;
                    }
                    case 101: {
                        if (n2 != BaseScreen.activeSlot2) {
                            return 0L;
                        }
                        return 1L;
                    }
                    case 2: {
                        BaseScreen.clipLengths[n2] = (int)(n3 / 20L);
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return -1L;
    }

    /**
     * stopSound acts only on the active slot, so this loop stops at most one clip.
     */
    public final void stopAllSounds() {
        if (BaseScreen.clipLengths != null) {
            for (int i = 0; i < BaseScreen.clipLengths.length; ++i) {
                stopSound(i);
            }
        }
    }

    public final void resumeSound() {
        if (BaseScreen.activeSlot2 != -1) {
            BaseScreen.clips[BaseScreen.activeSlot2].resume();
        }
    }

    /**
     * Demo mode stays on unless the property equals the expected key exactly; a failed property
     * read leaves it on. paletteData gets 40 shorts, five records of 8.
     */
    public final void initialize() {
        this.currentMap = new FixedMath(false);
        this.handleTick();
        this.activeIndex = -1;
        this.paletteData = new short[5 * 8];
        this.demoMode = true;
        try {
            final String appProperty = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-Demo");
            this.demoMode = !(appProperty != null && appProperty.compareTo("GP_Ms28eO27bT93aO12") == 0);
        } catch (Throwable t) {
        }
        this.hasSound = false;
        this.muted2 = false;
    }

    /**
     * A label index of -3 means no label, stored as a null label with index -2. The selection and
     * scroll indexes start at -1, and the text split through fixedMath goes into objParams[6].
     */
    public final void loadPageData(final int n, final int n2, final char[] array, final int n3, final int n4, final char[] array2, final char[] array3, final FixedMath fixedMath) {
        this.fontRef = new FixedMath(false);
        this.fontRef.intParams()[0] = n;
        this.fontRef.intParams()[1] = n2;
        this.fontRef.objParams[6] = ((array == null) ? null : this.splitText(array, null, fixedMath));
        if (n3 != -3) {
            this.fontRef.setPrimaryLabel(array2, n3);
        } else {
            this.fontRef.setPrimaryLabel(null, -2);
        }
        if (n4 != -3) {
            this.fontRef.setSecondaryLabel(array3, n4);
        } else {
            this.fontRef.setSecondaryLabel(null, -2);
        }
        this.fontRef.setSelectedIndex(-1);
        this.fontRef.setScrollIndex(-1);
        this.fontRef.refresh();
        this.fontRef.objParams[7] = null;
    }

    /**
     * Example: "Hi $0, $$5" with args {"Bob"} becomes "Hi Bob, $5". If no placeholder is found, n3
     * stays 0 and the original chars pass through unchanged. A digit beyond the argument count
     * throws.
     */
    public static char[][] formatText(final FixedMath page, char[] array, final int n, final char[][] array2) {
        // replaces "$digit" placeholders with the matching argument and "$$" with a single '$'
        if (array2 != null && array2.length > 0) {
            int i = 0;
            final int length = array.length;
            final StringBuffer sb = new StringBuffer();
            int n2 = 0;
            int n3 = 0;
            while (i < length) {
                final char c = array[i];
                if (c != '$') {
                    if (n2 != 0 && c >= '0' && c <= '9') {
                        final int n4 = i - 1 - n3;
                        if (n4 != 0) {
                            sb.append(array, n3, n4);
                        }
                        n3 = i + 1;
                        sb.append(array2[c - '0']);
                    }
                    n2 = 0;
                } else {
                    if (n2 != 0) {
                        final int n5 = i - n3;
                        if (n5 != 0) {
                            sb.append(array, n3, n5);
                        }
                        n3 = i + 1;
                    }
                    n2 = ((n2 != 0) ? 0 : 1);
                }
                ++i;
            }
            if (n3 != 0) {
                final int n6 = length - n3;
                if (n6 != 0) {
                    sb.append(array, n3, n6);
                }
                array = new char[sb.length()];
                sb.getChars(0, sb.length(), array, 0);
            }
        }
        return FixedMath.splitLines(page, array, n);
    }

    /**
     * The file name comes from inserting the two-char suffix of the current language before the
     * dot of "/text_.utf8", with language -1 falling back to entry 0. A bank is loaded only when
     * forced or not yet loaded.
     */
    public static void loadTextResource(final int n, final boolean b) {
        if (b || !FixedMath.isTextLoaded(n)) {
            String value = "/text_.utf8";
            if (FixedMath.languageSuffixes != null) {
                final int n2 = (FixedMath.language == -1) ? 0 : FixedMath.language;
                final StringBuffer sb = new StringBuffer("/text_.utf8");
                final int lastIndex = "/text_.utf8".lastIndexOf(46);
                final char[] value2 = new char[2];
                value2[0] = ((FixedMath.languageSuffixes != null) ? FixedMath.languageSuffixes[n2 << 1] : '\0');
                value2[1] = ((FixedMath.languageSuffixes != null) ? FixedMath.languageSuffixes[(n2 << 1) + 1] : '\0');
                value = sb.insert(lastIndex, value2).toString();
            }
            final char[][] a = FixedMath.loadText(value, n);
            // textBanks is sized once, to one fewer than the number of bankOffsets entries, so n
            // must be below that count.
            if (FixedMath.textBanks == null) {
                int length = 0;
                if (FixedMath.bankOffsets != null) {
                    length = FixedMath.bankOffsets.length - 1;
                }
                FixedMath.textBanks = new char[length][][];
            }
            FixedMath.textBanks[n] = a;
        }
    }

    /**
     * The label property for the current language takes precedence; the text resource is used only
     * when the property is absent or empty.
     */
    public final char[] readAppLabel() {
        String s = ((MIDlet) GameMidlet.instance).getAppProperty(new StringBuffer().append("C2M-Label-").append(BaseScreen.languageCodes[FixedMath.language]).toString());
        if (s == null || s.length() == 0) {
            final char[] textLines = getTextLines(65915);
            s = "";
            for (int i = 0; i < textLines.length; ++i) {
                s = new StringBuffer().append(s).append(textLines[i]).toString();
            }
            int index = s.indexOf(42);
            if (index != -1) {
                // the text is split at '*': the part after it is taken in demo mode, the part before it otherwise
                final int start = this.demoMode ? index + 1 : 0;
                if (this.demoMode) {
                    index = s.length();
                }
                final String part = s.substring(start, index);
                final char[] array = new char[part.length()];
                for (int j = 0; j < part.length(); ++j) {
                    array[j] = part.charAt(j);
                }
                return array;
            }
        }
        // Each backslash-u sequence is parsed as four hex digits and upper-cased. If its code
        // equals the low half of a buffer entry, it is swapped for that entry's high half; the
        // result is written over the backslash, and the five chars after it are deleted.
        if (s.indexOf("\\u") != -1) {
            int n = 0;
            final StringBuffer sb = new StringBuffer(s);
            final char[] value = new char[4];
            do {
                if (sb.charAt(n++) != '\\' || sb.charAt(n) != 'u') {
                    continue;
                }
                sb.getChars(n + 1, n + 5, value, 0);
                int n2 = Character.toUpperCase((char)Integer.parseInt(new String(value), 16));
                for (int k = 0; k < BaseScreen.buffer.length; ++k) {
                    if (n2 == (BaseScreen.buffer[k] & 0xFFFF)) {
                        n2 = BaseScreen.buffer[k] >>> 16;
                        break;
                    }
                }
                sb.setCharAt(n - 1, (char)n2);
                sb.delete(n, n + 5);
            } while (n < sb.length() - 1);
            s = sb.toString();
        }
        // The label is capped at 16 chars before it is upper-cased and copied into a char array.
        if (s.length() > 16) {
            s = s.substring(0, 16);
        }
        final String upperCase = s.toUpperCase();
        final char[] array3 = new char[upperCase.length()];
        for (int l = 0; l < upperCase.length(); ++l) {
            array3[l] = upperCase.charAt(l);
        }
        return array3;
    }

    /**
     * Wraps the text with the width held in fontRef, so loadPageData must run first. dataBuffer2
     * then alternates wrapped lines and {n2, n3} pairs.
     */
    public final void addTextEntry(final int n, final int n2, final char[] array, final char[][] array2, final int n3, final FixedMath fixedMath, final boolean b) {
        final char[][] wrapText = this.wrapText(array, array2, this.fontRef.intParams()[1], n, n2, fixedMath, b);
        if (this.dataBuffer2 == null) {
            this.dataBuffer2 = new Vector(2);
        }
        this.dataBuffer2.addElement(wrapText);
        this.dataBuffer2.addElement(new int[] {
            n2, n3
        });
    }

    /**
     * Advances to the next record, capped at 4, so later calls keep overwriting the fifth. Layout:
     * [1] = n / delta, [2] = selector - [1], [3] = delta, [4] = selector, and the rest are zeroed.
     * Example: n = 100, selector 30, delta 4 gives [1] = 25 and [2] = 5. A zero delta zeroes both,
     * which avoids a division by zero.
     */
    public final void addSegment(final int n, final int selector, final int delta, final int n2, final boolean b) {
        final int n3 = (this.activeIndex + 1 < 4) ? (this.activeIndex + 1) : 4;
        final int n4 = n3 << 3;
        this.activeIndex = n3;
        if (delta != 0) {
            this.paletteData[n4 + 1] = (short)(n / delta);
            this.paletteData[n4 + 2] = (short)(selector - this.paletteData[n4 + 1]);
        }
        else {
            this.paletteData[n4 + 2] = 0;
            this.paletteData[n4 + 1] = 0;
        }
        this.paletteData[n4 + 3] = (short)delta;
        this.paletteData[n4 + 4] = (short)selector;
        this.paletteData[n4] = 0;
        this.paletteData[n4 + 5] = 0;
        this.paletteData[n4 + 7] = 0;
        this.paletteData[n4 + 6] = 0;
    }

    /**
     * Counts '$' chars followed by a digit; stopping one char early keeps the lookahead in range.
     */
    public static final int countPlaceholders(final int n) {
        final char[] textLines = getTextLines(n);
        int n2 = 0;
        for (int i = 0; i < textLines.length - 1; ++i) {
            if (textLines[i] == '$') {
                if ('0' <= textLines[i + 1] && textLines[i + 1] <= '9') {
                    ++n2;
                }
            }
        }
        return n2;
    }

    /**
     * Addition binds before the shift, so the three fields are summed in 12-bit fixed point and
     * their integer part is subtracted from baseX, then bonusTimer's integer part is added.
     */
    public final int computeXOffset() {
        return this.baseX - (this.choiceCount + this.cursorY2 + this.bitFlags >> 12) + (this.bonusTimer >> 12);
    }

    public final int computeYOffset() {
        return this.delayTicks + (this.lateralVelocity >> 12);
    }

    /**
     * activeIndex must be at least 0, so addSegment must run before this and the other segment
     * accessors.
     */
    public final int getSegmentValueA() {
        return this.paletteData[this.activeIndex << 3];
    }

    public final int getSegmentValueB() {
        return this.paletteData[(this.activeIndex << 3) + 1];
    }

    public final void setSegmentValueA(final int n) {
        this.paletteData[this.activeIndex << 3] = (short)n;
    }

    private void resetCarPosition(final int n) {
        this.flagsArr[n] = 0;
        this.carSpeeds[n] = 0;
    }

    /**
     * Sizes every per-car array to the given count. animSteps is static, so all instances share
     * the last allocation. markTime -1 marks that no time is recorded.
     */
    protected void allocateSegments(final int bossHealth) {
        this.bossHealth = bossHealth;
        this.carTypes = new int[this.bossHealth];
        this.carPositions = new int[this.bossHealth][2];
        this.history = new int[this.bossHealth][2];
        this.flagsArr = new int[this.bossHealth];
        this.carSpeeds = new int[this.bossHealth];
        this.accelerations = new int[this.bossHealth];
        this.columnWidths = new int[this.bossHealth];
        this.bonusIds = new short[this.bossHealth];
        BaseScreen.animSteps = new int[this.bossHealth];
        this.counters = new int[this.bossHealth];
        this.markTime = -1L;
    }

    /**
     * The previous level id is kept in cursorStep before the map and its two texts are replaced.
     */
    public final synchronized void setRaceMode(final int levelId) {
        this.cursorStep = this.levelId;
        this.levelId = levelId;
        this.eventTimer = 0L;
        this.elapsed = 0L;
        this.currentMap = this.getItem(levelId);
        this.inputText = this.currentMap.getPrimaryText();
        this.altInputText = this.currentMap.getSecondaryText();
    }

    public final void paintStage(final Graphics graphics) {
        this.drawItemAt(graphics, this.currentMap, this.levelId);
    }

    /**
     * Reads the second half of a 6-entry row: n2 of 1 to 3 selects columns 3 to 5, so n = 2 and n2
     * = 1 reads index 15.
     */
    public static int interpolate(final int n, final int n2) {
        return 1 * BaseScreen.collisionData[n * 6 + 3 + n2 - 1];
    }

    /**
     * Reads column n2 of row n, for example index 14 for n = 2 and n2 = 2.
     */
    public static int lookupLevelB(final int n, final int n2) {
        return 1 * BaseScreen.collisionData[n * 6 + n2];
    }

    public static int lookupKernel(final int n, final int n2) {
        return BaseScreen.curveSteps[n * 7 + n2];
    }

    /**
     * Maps n from 0 to finishCount onto -7 to 7 in 12-bit fixed point (28672 is 7 << 12), scales
     * it by n2 / 7 through FixedMath.mul, and adds cursorX. With finishCount 240, n = 120 gives a
     * factor of 0 and returns cursorX.
     */
    public static final int fixedMul(final int n, final int n2) {
        return FixedMath.mul((n * 14 << 12) / BaseScreen.finishCount - 28672, n2 / 7) + BaseScreen.cursorX;
    }

    /**
     * Same mapping as fixedMul with n mirrored to finishCount - n, offset by alphaLevel.
     */
    public static final int fixedDiv(final int n, final int n2) {
        return FixedMath.mul(((BaseScreen.finishCount - n) * 14 << 12) / BaseScreen.finishCount - 28672, n2 / 7) + BaseScreen.alphaLevel;
    }

    /**
     * The factor is zero when n sits at the middle of finishCount, and then -1 is returned instead
     * of dividing.
     */
    protected static final int computeInverseX(final int n, final int n2) {
        final int n3 = (BaseScreen.finishCount - n << 12) * 14 / BaseScreen.finishCount - 28672;
        if (n3 != 0) {
            return FixedMath.div(7 * (0 - BaseScreen.alphaLevel), n3);
        }
        return -1;
    }

    /**
     * With finishCount 240, n = cursorX gives 120, the centre, and n - cursorX = n2 gives 240; a
     * zero n2 returns the centre.
     */
    public static final int toSceneX(final int n, final int n2) {
        if (n2 != 0) {
            return (BaseScreen.finishCount * (n - BaseScreen.cursorX) / n2 >> 1) + (BaseScreen.finishCount >> 1);
        }
        return BaseScreen.finishCount / 2;
    }

    /**
     * Subtracting from the centre makes larger values map lower: with finishCount 240, n -
     * alphaLevel = n2 gives 0. A zero n2 returns 0.
     */
    public static final int fixedSub(final int n, final int n2) {
        if (n2 != 0) {
            return (BaseScreen.finishCount >> 1) - (BaseScreen.finishCount * (n - BaseScreen.alphaLevel) / n2 >> 1);
        }
        return 0;
    }

    public static char[] getTextLines(final int n) {
        // the high 16 bits select the text bank, the low 16 bits the line id
        if (n >= 0) {
            final int n2 = n >>> 16;
            final int n3 = (n & 0xFFFF) - FixedMath.bankOffsets[n2];
            final char[][] array = FixedMath.textBanks[n2];
            if (n3 >= 0 && n3 < array.length) {
                return array[n3];
            }
        }
        return null;
    }

}
