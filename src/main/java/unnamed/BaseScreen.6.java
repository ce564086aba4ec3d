/*
 * Runs a fixed-period game loop on its own thread: each frame it snapshots buffered key bytes
 * under a lock, ticks, repaints and sleeps out the rest of a 140 ms period, and it can block on
 * dataBuffer when another thread sets dirtyFlag. Between frames it keeps an optional readout of
 * frames per second and memory in lines. changeState moves the race through numbered states held
 * in carTypes[0], and entering state 6 awards placement points through addBonus. handleKey edits
 * the current map's selection or typed text from held keys, then fires the map's two timed
 * callbacks. initLevel allocates per-participant sprites for level 6, loads shared ones for levels
 * 7 to 20, and in level 21 derives stats from the score thresholds and builds cellMatrix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public abstract class BaseScreen extends Canvas implements Runnable {
    /**
     * Pause handshake read once per frame by run: 1 makes the loop refresh, set 2 and wait on
     * dataBuffer until notified; 3 does the same refresh without waiting and then resets to 0.
     */
    volatile int dirtyFlag;
    /**
     * The loop in run continues while this is true; once it turns false the loop ends, finishLoad
     * runs and the MIDlet is told to destroy itself.
     */
    volatile boolean running;
    protected static int difficultyLevel;
    /**
     * Score thresholds: initLevel clamps score to limits[9] and sets bit i of cooldown for every
     * limits[i] the score reaches.
     */
    protected static short[] limits;
    /**
     * Rows are indexed by threshold bit 0 to 9; columns 0, 1 and 2 are summed into the depth,
     * defense and baseY adjustments in initLevel.
     */
    private static short[][] curveTable;
    private static int autoRespawn;
    private static int displayOffset;
    private static int activeSlot2 = -1;
    public static short[] shortValues;
    public static int[] keyStates;
    private static short[] energyCharges;
    private static short[] bossAmmo;
    protected int[][] carPositions;
    protected short[] bonusIds;
    protected int[][] cellMatrix;
    protected int health;
    protected int animFrame;
    private int cursor;
    private long elapsedTime;
    private boolean hasFocus;
    /**
     * Readout rows: [0] frames counted per second, [1] free memory, [2] total memory; a null row
     * is hidden and is not refreshed by run.
     */
    private char[][] lines;
    private int bufferCount;
    private FixedMath fontRef;
    private char[][] glyphs;
    private boolean muted;
    private int boostTime;
    private int boostState;
    private int menuTop;
    private int[] columnWidths;
    private int[] accelerations;
    private FixedMath[] enemies;
    private FixedMath[] altSprites;
    private String[] labels;
    private String title;
    private char[][] textLines;
    private int lineSpacing;
    /**
     * Strings handed to actionInit when energy selects an index other than 0 or 2.
     */
    private Vector commandQueue;
    private int charIndex;
    private int charGroup;
    private int cursorI;
    private FixedMath activeActor;
    private long eventTimer;
    private long elapsed;
    private Vector dataBuffer2;
    /**
     * Pending command index, consumed at the top of the next frame in run; -1 means nothing is
     * pending.
     */
    private int energy;
    private int bitFlags;
    private int[] counters;
    private int colCount;
    private int baseY;
    private int depth;
    private long gameStart;
    private long lastTick;
    private int cooldown;
    private int cachedHeight;
    private int activeSlot;
    private int animOffset;
    private int defense;
    private int lastIndex;
    private int coinCount;
    private int ammo;
    private int lastIndexD;
    private int carAIState;
    public FixedMath currentMap;
    public int cursorStep;
    public int cooldown2;
    public boolean finished2;
    public boolean demoMode;
    public int levelId;
    public boolean bossAlive;
    public boolean dataBReady;
    public char[] inputText;
    public char[] altInputText;
    public int animSpeed;
    public char[] textChars;
    public int phase;
    public int carHalfWidth;
    /**
     * Per-frame copy of the first 23 bytes of inBuffer, taken under lock before tick runs.
     */
    public byte[] keyFlags;
    public int frameCounter;
    /**
     * Also serves as the monitor that run waits on while dirtyFlag is 1.
     */
    byte[] dataBuffer;
    long deadline;
    char[] charSet;
    char[] emptyChars;
    int bossHealth;
    int[] carTypes;
    int[] flagsArr;
    /**
     * Guards inBuffer; run copies and ages the key bytes only while holding it.
     */
    Object lock;
    int knockback;
    int score;
    int fadeTimer;
    byte[] inBuffer;
    
    /**
     * The state is stored before the switch, so a nested call overwrites it: entering 2 ends with
     * carTypes[0] at 4 or 3. States 3 and 4 change nothing else here.
     */
    protected void changeState(int newState) {
    	carTypes[0] = newState;
        switch(carTypes[0]) {
            case 0:
                // The start point is read as a pair from the bounds array: with bonusIds[0] equal
                // to 1, bounds[2] and bounds[3] become the car's two coordinates.
                int[] bounds = getScrollBounds();
                carPositions[0][0] = bounds[bonusIds[0]*2];
                carPositions[0][1] = bounds[bonusIds[0]*2+1];
                resetState();
                knockback = 0;
                health = 0;
                carAIState = 4;
                activeActor.setAnimation(1, 1, 0, true);
                lastIndex = -1;
                coinCount = -1;
                animOffset = -1;
                lastIndexD = -1;
                difficultyLevel = 100;
                menuTop = 0;
                boostTime = 0;
                animFrame = 0;
                boostState = 0;
                break;
            case 1:
                flagsArr[0] = 0;
                activeActor.setAnimation(1, 1, 0, true);
                break;
            case 2:
                knockback = 1;
                activeActor.setAnimation(0, 1, 0, true);
                // State 2 never persists; it immediately chains to 4, or lays out and chains to 3.
                if(isReady()) changeState(4);
                else {
                    updateLayout(0);
                    changeState(3);
                }
                break;
            case 3:
                break;
            case 5:
                lastTick = System.currentTimeMillis();
                counters[0] = 0;
                activeActor.setAnimation(0, 0, 0, true);
                health = 0;
                // phase counts how many times state 5 has been entered.
                phase++;

                break;
            case 6:
                setScrollDelta(0);
                flagsArr[0] = 0;
                // With knockback at 2 the actor's animation is restarted after being set;
                // otherwise it is only set.
                if(knockback == 2) {
                    activeActor.setAnimation(0, 0, 0, true);
                    activeActor.restart();
                }
                else activeActor.setAnimation(0, 0, 0, true);
                // Entering state 6 always awards the placement points of event type 1.
                addBonus(1);
                break;
        }
    }
    
    /**
     * Event 1 pays by bonusIds[0], but only while visible; event 2 pays by ScreenBase.mode; event
     * 3 pays by rank. Values outside 0 to 2 add nothing.
     */
    protected void addBonus(int eventType) {
        switch(eventType) {
            case 1:
                if(isVisible()) {
                    switch(bonusIds[0]) {
                        case 0:
                            score += 65;
                            break;
                        case 1:
                            score += 55;
                            break;
                        case 2:
                            score += 50;
                            break;
                    }
                }
                break;
            case 2:
                switch(ScreenBase.mode) {
                    case 0:
                        score += 70;
                        break;
                    case 1:
                        score += 60;
                        break;
                    case 2:
                        score += 50;
                        break;
                }
                break;
            case 3:
                // temp needs at least one element, since temp[0] is read before the loop.
                short[] temp = getShortData();
                int pos = 0;
                short val = temp[0];
                // pos counts later entries greater than the first, so it is the first entry's rank
                // from 0: for {5, 7, 3} only 7 exceeds 5, pos is 1 and 250 is added.
                for(int i = 1; i < temp.length; i++) {
                    if(val < temp[i]) pos++;
                }

                switch(pos) {
                    case 0:
                        score += 300;
                        break;
                    case 1:
                        score += 250;
                        break;
                    case 2:
                        score += 200;
                        break;
                }
                break;
        }

        // Only a rise of the score's threshold index above that of fadeTimer counts, and flag 13
        // is set only when the new index is exactly 9; fadeTimer itself is not changed here.
        int oldLvl = findThresholdIndex(fadeTimer);
        int newLvl = findThresholdIndex(score);

        if(newLvl > oldLvl) {
            if(newLvl == 9) setFlag(13, true);
        }
    }
    
    public final void loadPrimaryData() {
        // A null record means nothing is stored, and parsing is skipped.
        byte[] inData = loadRecord("a");
        DataInputStream is;
        if(inData != null) {
            is = new DataInputStream(new ByteArrayInputStream(inData));
            try {
                try {
                    // The stream is closed in the finally block, and any read failure is
                    // swallowed, so fields read before the failure keep their new values.
                    loadState(is);
                } finally {
                    is.close();
                }
            } catch(Exception e) {}
        }

        // Set whether the record was missing, read fully or failed partway.
        bossAlive = true;
    }

    public final void loadSecondaryData() {
        byte[] inData = loadRecord("b");
        DataInputStream is;
        if(inData != null) {
            is = new DataInputStream(new ByteArrayInputStream(inData));
            try {
                try {
                    // Same pattern as the primary record: close in finally, ignore failures.
                    loadPreferences(is);
                } finally {
                    is.close();
                }
            } catch(Exception e) {}
        }

        // Marks the preferences as ready even when record "b" was absent.
        dataBReady = true;
    }

    /**
     * dataBuffer2 holds pairs: each even element is a char[][] and the odd element after it an
     * int[] whose first two values go to data[2] and data[3].
     */
    public final FixedMath buildMap() {
        if(dataBuffer2 != null) {
            // Three parallel arrays get one slot per pair, so six buffered elements give three
            // entries each.
            fontRef.data[1] = new char[dataBuffer2.size()/2][0][0];
            fontRef.data[2] = new int[dataBuffer2.size()/2];
            fontRef.data[3] = new int[dataBuffer2.size()/2];
            for(int i = 0; i < dataBuffer2.size()/2; i++) ((int[])fontRef.data[3])[i] = -1;

            for(int i = 0; i < dataBuffer2.size(); i += 2) {
                ((char[][][])fontRef.data[1])[i / 2] = (char[][])dataBuffer2.elementAt(i);
                ((int[])fontRef.data[2])[i / 2] = ((int[])dataBuffer2.elementAt(i+1))[0];
                ((int[])fontRef.data[3])[i / 2] = ((int[])dataBuffer2.elementAt(i+1))[1];
            }

            // Dropping the buffer means a later call does not rebuild these arrays.
            dataBuffer2 = null;
        }

        // Ownership moves to currentMap and fontRef is cleared, so calling again without a new
        // fontRef sets currentMap to null.
        currentMap = fontRef;
        fontRef = null;
        return currentMap;
    }

    public final void run() {
        initBuffers();
        elapsedTime = System.currentTimeMillis();

        int framesLeft = 0;

        int lastFPS = 0;
        long lastTime = System.currentTimeMillis();

        while(running) {
            if(energy != -1) {
                switch(energy) {
                    case 0:
                        // Commands 0 and 2 toggle readout rows between hidden (null) and a
                        // placeholder; the numbers replace the placeholder later in the frame
                        // timing loop.
                        lines[0] = lines[0] != null?null:"N/A".toCharArray();
                        break;

                    case 2:
                        // Rows 1 and 2 share one toggle, decided by row 2.
                        lines[1] = lines[2] = lines[2] != null?null:"N/A".toCharArray();
                        break;

                    default:
                        actionInit((String)commandQueue.elementAt(energy));
                }

                energy = -1;
            }

            synchronized(lock) {
                // The 23 key bytes are copied before aging, so this frame sees the values as they
                // were set.
                System.arraycopy(inBuffer, 0, keyFlags, 0, 23);

                for(int i = 0; i < 23; i++) {
                    // Bytes equal to 7 or 3 are cleared to 0; any other non-zero byte gets bit
                    // value 4 added, so 1 becomes 5 and 5 stays 5.
                    if(inBuffer[i] != 7 && inBuffer[i] != 3) {
						if(inBuffer[i] != 0) inBuffer[i] |= 4;
                    } else inBuffer[i] = 0;
                }
			}

            // tick is given the same 140 ms used as the frame period below.
            tick(140);
            repaint();
            serviceRepaints();
            frameCounter++;
            framesLeft++;

            int timeout;

            synchronized(dataBuffer) {
                if(dirtyFlag == 1) {
                    markAllDirty();
                    dirtyFlag = 2;
                    updateAnimation();

                    try {
                        // Blocks the game thread until another thread notifies dataBuffer;
                        // resources are released and sound resumed only after waking.
                        dataBuffer.wait();
                    } catch(Exception e) {}

                    System.currentTimeMillis();
                    releaseResources();
                    deadline = -1;

                    resumeSound();
                } else if(dirtyFlag == 3) {
                    markAllDirty();
                    updateAnimation();

                    System.currentTimeMillis();
                    releaseResources();
                    deadline = -1;

                    resumeSound();
                    dirtyFlag = 0;
                }

                // sleep at least once after each frame
                lastFPS = 1;
            }

            // Sleeps until 140 ms have passed since elapsedTime: a 30 ms frame gives a timeout of
            // 110, one sleep, then a non-positive timeout that ends the wait and restarts the
            // period.
            for(;;) {
                long currentTime = System.currentTimeMillis();
                timeout = (int)(140 - (currentTime - elapsedTime));
				
                if(lastFPS != 0) {
                    timeout = Math.max(1, timeout);
                    lastFPS = 0;
                }

                if(timeout <= 0) {
                    elapsedTime = currentTime;

                    // Once more than a second has passed, row 0 shows the frames counted in that
                    // span, and the count restarts.
                    if(currentTime - lastTime > 1000) {
                        if(lines[0] != null) lines[0] = Integer.toString(framesLeft).toCharArray();

                        lastTime = currentTime;
                        framesLeft = 0;
                    }

					if(lines[2] != null) {
                        lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
					
                    break;
                }

                try {
                    Thread.sleep(timeout);
                } catch(Exception e) {}
            }
        }

        // Runs after the loop ends, before the MIDlet is destroyed.
        finishLoad();

        if(MidletHolder.instance != null) ((MIDlet)MidletHolder.instance).notifyDestroyed();
    }
    
    /**
     * getFlags()[1] selects the mode: 3 is multi-tap text entry, 4 is direct character entry, and
     * any other value steps a selection; deltaTime is then added to the timers.
     */
    public final void handleKey(int deltaTime) {
        // stepValue runs every call except in mode 1.
        if(currentMap.getFlags()[1] != 1) stepValue();
        
        if(currentMap.getFlags()[1] != 3 && currentMap.getFlags()[1] != 4) {
	        // Forward step on this key mask; the step is skipped when finished2 is set and levelId
	        // is 22, but setItemAt still runs.
	        if(anyKeyHeld(65792)) {
	            if(currentMap.getFlags()[1] != 3 && currentMap.getFlags()[1] != 4 && (!finished2 || levelId != 22)) {
	                FixedMath currentSprite = currentMap;
	                char[][][] frames = currentSprite.getFrames();
	                int[] spriteFlags = currentSprite.getFlags();
	                int animIndex = spriteFlags[2];
	
	                // Mode 2 advances a clamped target in slot 7; mode 10 toggles the index
	                // between 1 and 4; other modes advance the index, wrapping to slot 10.
	                switch(spriteFlags[1]) {
	                    case 2:
	                        {
	                        int lastFrame = currentSprite.getFrameCount();
	
	                        // A positive slot 11 overrides the frame count as the upper limit.
	                        if(spriteFlags[11] > 0) lastFrame = spriteFlags[11];
	                        spriteFlags[7] = Math.min(lastFrame - 1, animIndex + 1);}
	                        break;
	                    case 10:
	                        switch(spriteFlags[2]) {
	                            case 1:
	                                spriteFlags[2] = 4;
	                                break;
	                            case 4:
	                                spriteFlags[2] = 1;
	                        }
	                        break;
	                    default:
	                    	{
	                        int startIndex = spriteFlags[10];
	                        int lastFrame = frames.length;
	
	                        if(spriteFlags[11] > 0) lastFrame = spriteFlags[11];
	                        // With index 4 and a limit of 5, 5 is past the last frame, so the
	                        // index wraps to slot 10.
	                        if(animIndex + 1 <= lastFrame - 1) startIndex = animIndex + 1;
	                        spriteFlags[2] = startIndex;
	                        spriteFlags[7] = currentSprite.getFrameOffset(spriteFlags[2]);}
	                }
	            }
	
	            setItemAt(currentMap, levelId);
	        } else if(anyKeyHeld(32772)) {
	            if(currentMap.getFlags()[1] != 3 && currentMap.getFlags()[1] != 4 && (!finished2 || levelId != 22)) {
	                FixedMath currentSprite = currentMap;
	                char[][][] frames = currentSprite.getFrames();
	                int[] spriteFlags = (int[])currentSprite.data[0];
	                int animIndex = spriteFlags[2];
	
	                switch(spriteFlags[1]) {
	                    case 2:
	                        // Backward counterpart: mode 2 clamps at slot 10, while other modes
	                        // wrap from slot 10 to the last frame.
	                        spriteFlags[7] = Math.max(spriteFlags[10], animIndex - 1);
	                        break;
	                    case 10:
	                        switch(spriteFlags[2]) {
	                            case 1:
	                                spriteFlags[2] = 4;
	                                break;
	                            case 4:
	                                spriteFlags[2] = 1;
	                        }
	                        break;
	                    default:
	                    	{
	                        int startIndex = spriteFlags[10];
	                        int lastFrame = frames.length;
	
	                        if(spriteFlags[11] > 0) lastFrame = spriteFlags[11];
	                        if(animIndex - 1 >= startIndex) startIndex = animIndex - 1;
	                        else startIndex = lastFrame - 1;
	                        spriteFlags[2] = startIndex;
	                        spriteFlags[7] = currentSprite.getFrameOffset(spriteFlags[2]);}
	                }
	            }
	
	            moveItem(currentMap, levelId);
	        }
        } else if(currentMap.getFlags()[1] == 3) {
	        // Flag 17 deletes the last character; without it, key flags add or cycle characters.
	        if(!checkFlagSet(17)) {
	            // Keys from 3 up are tested through flag key - 1 and map to the character group of
	            // the same index.
	            for(int key = 3; key < glyphs.length; key++) {
	                if(checkFlagSet(key - 1)) {
	                	char text;
	                    // Pressing the same group again cycles its characters and replaces the
	                    // last one typed: with three characters, index 2 wraps to 0.
	                    if(charGroup == key) {
	                    	// repeated press cycles through the key's characters
	                    	this.charIndex = (this.charIndex + 1) % glyphs[charGroup].length;

	                        // muted selects glyphs over textLines as the character table.
	                        if(!muted) text = textLines[charGroup][this.charIndex];
	                        else text = glyphs[charGroup][this.charIndex];
	
	                        textChars[textChars.length - 1] = text;
	                        clearBuffers();
	                    } else {
	                        // A new group starts a new character only while the text is shorter
	                        // than animSpeed.
	                        if(textChars.length < animSpeed) {
	                            charGroup = key;
	                            this.charIndex = 0;
	                            hasFocus = true;
	
	                            if(muted) text = glyphs[charGroup][this.charIndex];
	                            else text = textLines[charGroup][this.charIndex];
	
	                            appendChar(text);
	                            clearBuffers();
	                        }
	                    }
	                    
	                    // Each press restarts the one-second window for cycling.
	                    bufferCount = 0;
	                }
	            }
	
	            if(textChars.length < animSpeed) {
	                // Flags 0, 1 and 11 insert the first character of groups 1, 2 and 0 directly;
	                // charGroup is then set to -1, so these never cycle.
	                if(checkFlagSet(0)) charGroup = 1;
	                else if(checkFlagSet(1))charGroup = 2;
	                else if(checkFlagSet(11)) charGroup = 0;
	
	                if(charGroup < 3 && charGroup != -1) {
	                    hasFocus = true;
	                    bufferCount = 0;
	                    this.charIndex = 0;
	                    appendChar(glyphs[charGroup][0]);
	                    clearBuffers();
	                    charGroup = -1;
	                }
	            }
	
	            // Flag 10 switches the character table used for later presses.
	            if(checkFlagSet(10)) {
	                muted = !muted;
	            }
	
	            // the pending key cycle expires after a second
	            bufferCount += deltaTime;
	            // After more than 1000 ms without a press, the next press of the same key starts a
	            // new character instead of cycling.
	            if(bufferCount > 1000) {
	                bufferCount = 0;
	                charGroup = -1;
	                this.charIndex = 0;
	                hasFocus = false;
	                clearBuffers();
	            }
	        } else {
	            deleteLastChar();
	        }
        } else if(currentMap.getFlags()[1] == 4) {
            // Mode 4 edits emptyChars directly: flag 17 drops the last character, and each set
            // flag key appends charSet[key] while shorter than lineSpacing.
            if(checkFlagSet(17)) {
                if(emptyChars.length != 0) {
                    char[] temp = new char[emptyChars.length - 1];

                    System.arraycopy(emptyChars, 0, temp, 0, emptyChars.length - 1);
                    emptyChars = temp;
                    clearBuffers();
                }
            } else {
                for(int key = 0; key < charSet.length; key++) {
                    if(checkFlagSet(key)) {
                        char text = charSet[key];

                        if(emptyChars.length < lineSpacing) {
                            char[] temp = new char[emptyChars.length + 1];

                            System.arraycopy(emptyChars, 0, temp, 0, emptyChars.length);
                            temp[emptyChars.length] = text;
                            emptyChars = temp;
                        }
                        // Buffers are cleared even when the text was already full.
                        clearBuffers();
                    }
                }
            }
        }
        
        // Action keys: the first mask dispatches directly; the other two look up their text in the
        // map and run a result of -2 as dispatch, -1 as applyItem, and any other index as a race
        // mode.
        if(anyKeyHeld(16416)) {
            dispatchAction();
        } else if(anyKeyHeld(2097152)) {
            if(inputText != null) {
                int keys = currentMap.findIndex((Object)inputText);
                if(keys == -2) {
                	dispatchAction();
                } else if(keys != -1) {
                    setRaceMode(keys);
                } else {
                    applyItem(currentMap, levelId, inputText);
                }
            }
        } else if(anyKeyHeld(4194304)) {
            if(altInputText != null) {
                int keys = currentMap.findIndex((Object)altInputText);
                if(keys == -2) {
                	dispatchAction();
                } else if(keys != -1) {
                    setRaceMode(keys);
                } else {
                    applyItem(currentMap, levelId, altInputText);
                }
            }
        }
        
        // cooldown2 counts down by elapsed milliseconds and is held at 0.
        cooldown2 -= deltaTime;
        if(cooldown2 <= 0) cooldown2 = 0;
        eventTimer += deltaTime;
        elapsed += deltaTime;

        // Slot 5 of the map's flags is the period in ms for handleKey2, with -1 disabling it; the
        // timer is reset to 0, so overshoot is not carried over.
        int f = ((int[])currentMap.data[0])[5];
        if(f != -1 && eventTimer >= f) {
            handleKey2(levelId);
            eventTimer = 0L;
        }

        // Slot 6 works the same way for setMode, using its own timer.
        f = ((int[])currentMap.data[0])[6];
        if(f != -1 && elapsed >= f) {
            elapsed = 0L;
            setMode(levelId);
        }
    }
    
    protected void initLevel(int levelIndex) {
        // skipLevel is the kernel index of participant 0, whose slot receives value1.
        int skipLevel = lookupKernel(getRowCount(), 1);
        switch(levelIndex) {
        	case 6:
        		// Level 6 allocates one slot per participant and 14 enemy and label slots for the
        		// later levels to fill.
        		altSprites = new FixedMath[bossHealth];
                enemies = new FixedMath[14];
                labels = new String[14];
                title = "";
			break;
	        default:
	        	if(levelIndex >= 7 && levelIndex <= 20) {
	                int len = 0;
	                // Builds a bitmask of the kernel indices in use: participant 0 uses
	                // getRowCount, the others keyStates[i]; kernels 2 and 5 give 36.
	                for(int i = 0; i < bossHealth; i++) {
	                    int temp = i != 0? keyStates[i] : getRowCount();
	                    len |= 1 << lookupKernel(temp, 1);
	                }
	
	                int k = levelIndex - 7;
	                // Each of levels 7 to 20 handles k = levelIndex - 7 and loads only kernels in
	                // use: with mask 36, level 9 loads k 2 and level 10 does nothing.
	                if(k < 14 && (len & 1 << k) != 0) {
	                    String value1 = "";
	                    String value2 = "";
	
	                    if(k < 13) {
		        		if(k < 12) {
		                    if(k < 11) {
		                        if(k < 10) {
			                        if(k < 9) {
			                            if(k < 8) {
			                                if(k < 7) {
			                                    if(k < 6) {
			                                        if(k < 5) {
			                                            if(k < 4) {
			                                                if(k < 3) {
			                                                    if(k < 2) {
			                                                        if(k < 1) {
			                                                            if(k < 0)
			                                                                System.out.println("DEAFAULT !");
			                                                            else {
			                                                                value1 = "?40?";
			                                                                value2 = "?40?";
			                                                            }
			                                                        } else {
			                                                            value1 = "?41?";
			                                                            value2 = "?41?";
			                                                        }
			                                                    } else {
			                                                        value1 = "?50?";
			                                                        value2 = "?50?";
			                                                    }
			                                                } else {
						                                        value1 = "?81?";
						                                        value2 = "?81?";
					                                        }
			                                            } else {
				                                            value1 = "?81?";
				                                            value2 = "?81?";
			                                            }
			                                        } else {
			                                            value1 = "?61?";
			                                            value2 = "?61?";
			                                        }
			                                    } else {
			                                        value1 = "?70?";
			                                        value2 = "?70?";
			                                    }
			                                } else {
			                                    value1 = "?70?";
			                                    value2 = "?70?";
			                                }
			                            } else {
			                                value1 = "?60?";
			                                value2 = "?60?";
			                            }
			                        } else {
			                            value1 = "?80?";
		                                value2 = "?80?";
			                        }
		                        } else {
		                            value1 = "?51?";
		                            value2 = "?51?";
		                        }
				            } else {
		                        value1 = "?71?";
		                        value2 = "?71?";
			                }
			            } else {
		                    value1 = "?71?";
		                    value2 = "?71?";
				        }
			        } else {
	                value1 = "?80?";
	                value2 = "?80?";
			    }
	
	                    // The title is taken from the label of participant 0's own kernel.
	                    if(k == lookupKernel(getRowCount(), 1)) {
	                        title = value1;
	                    }
	
	                    if(enemies[k] == null) {
	                        labels[k] = k != skipLevel? value2 : value1;
	
	                        // share an already loaded sprite with the same label
	                        for(int i = 0; i < k; i++) {
	                            if(labels[i] != null && labels[i].compareTo(labels[k]) == 0) {
	                                enemies[k] = enemies[i];
	                                break;
	                            }
	                        }
	
	                        if(enemies[k] == null) {
	                            enemies[k] = new FixedMath("?90?", labels[k], 0x2000, 0x1000, 0x1000, 4);
	                        }
	                    }
	                }
		        } else if(levelIndex == 21) {
	                // firstValid is whichever of slots 0 and 1 is not participant 0's kernel; its
	                // sub-objects supply the short values copied into every other loaded sprite
	                // except skipLevel.
	                int firstValid = skipLevel != 0 ? 0 : 1;
	                for(int i = firstValid + 1; i < enemies.length; i++) {
	                    if(enemies[i] != null && enemies[firstValid] != null && i != skipLevel) {
	                        FixedMath src = enemies[i];
	                        FixedMath cmp = enemies[firstValid];
	
	                        for(int r = 0; r < src.data.length; r++) {
	                            FixedMath pkgSrc = (FixedMath)src.data[r];
	                            FixedMath pkgCmp = (FixedMath)cmp.data[r];
	                            pkgSrc.data[0] = pkgCmp.getShortValues();
	                        }
	                    }
	                }
	                // Each participant gets a sprite built on the entry for its own kernel, so the
	                // enemies array must be filled for every kernel in use before level 21.
	                for(int i = 0; i < bossHealth; i++) {
	                    int lvl = i == 0? lookupKernel(getRowCount(), 1) : lookupKernel(keyStates[i], 1);
	                    altSprites[i] = new FixedMath(null, enemies[lvl], 0, true);
	                }
	
	                // The per-kernel array is dropped once the participant sprites exist.
	                enemies = null;
	
	                FixedMath sprites = FixedMath.create("?90?", title);
	                activeActor = new FixedMath(sprites, null, 0, true);
	                depth = 40960;
	                defense = -61440;
	                baseY = 0x3C000;
	
	                int[] moduleSums = new int[3];
	                cooldown = 0;
	
	                // The score is clamped first, so no threshold beyond limits[9] can be passed
	                // on its account.
	                if(score > limits[9]) score = limits[9];
	                for(int i = 0; i < limits.length; i++) {
	                    // Sets bit i for every threshold reached: a score reaching only limits[0]
	                    // to limits[2] gives 7.
	                    if(score >= limits[i]) cooldown |= 1 << i;
	                }
	
	                for(int r = 0; r < moduleSums.length; r++) {
	                    for(int i = 0; i < 10; i++) {
	                        // Each column sums the curveTable rows whose bits are set.
	                        if((cooldown & (1 << i)) != 0) moduleSums[r] += curveTable[i][r];
	                    }
	                }
	
	                // Each sum acts as a percentage of a fixed step: a sum of 10 adds 10 * 0xF000
	                // / 100 = 6144 to baseY.
	                baseY += moduleSums[2] * 0xF000 / 100;
	                depth += moduleSums[0] * 0x00005000 / 100;
	                defense += moduleSums[1] * -0xF000 / 100;
	
	                int penalty = 0 / 100;
	                for(int i = 1; i < energyCharges.length; i++) {
	                    energyCharges[i] -= penalty * 140 / 100;
	                }
	                cachedHeight = baseY;
	
	                // One row per header; the header for row r starts at 3 + r * 7, with the
	                // record start at offset 5 and the record count at offset 6.
	                cellMatrix = new int[6][];
	
	                short[] shortData = activeActor.getShortArray();
	                int[][] grid = cellMatrix;
	                for(int r = 0; r < 6; r++) {
	                    int lastCount = 0;
	                    int frameshortPos = 3 + r * 7;
	                    short tapeshortPos = shortData[frameshortPos + 5];
	                    short tapeLength = shortData[frameshortPos + 6];
	
	                    // Records are four shorts long; the count sizes the row before filling it,
	                    // two ints per record whose first short is -1.
	                    for(int i = 0; i < tapeLength; i++) {
	                        if(shortData[tapeshortPos + (i << 2)] == -1) lastCount++;
	                    }
	                    grid[r] = new int[lastCount << 1];
	
	                    int count = 0;
	                    for(int i = 0; i < tapeLength; i++) {
	                        int index = tapeshortPos + (i << 2);
	                        if(shortData[index] == -1) {
	                            // A marked record contributes its second and third shorts as a
	                            // pair, so two marked records among three give a row of four ints.
	                            grid[r][count << 1] = shortData[index + 1];
	                            grid[r][(count << 1) + 1] = shortData[index + 2];
	                            count++;
	                        }
	                    }
	                }
	                // The label and title strings are released once the sprites are built.
	                labels = null;
	                title = null;
	        	}
	        break;
        }        
    }
}
