/*
 * Runs the player car of a racing screen, one fixed update at a time. initTrack sets up the row
 * tables and blend weights, and updateRace dispatches on the player's mode in carModes[0]. Modes 3
 * and 4 call updateCarPhysics for speed, steering and animation cursors, then updateRace applies
 * surface wobble and crash timing, clamps the lateral position and advances distance by
 * frameAdvance. Crossing a lap line updates best times, points and enabled slots. The methods
 * share the player entries carSpeeds[0], carAngles[0] and carPositions[0], with fixed-point values
 * where 4096 is one, as the >> 12 after sinOf shows, and each update counts 142 time units.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable,
		PlayerListener {

	/**
	 * Race type 2 vibrates on a new best lap only when bestTime is below targetScore[0].
	 */
	public static int[] targetScore;
	/**
	 * Minimum player speed needed to steer further out, indexed by lateral band.
	 */
	private static int[] breakpoints;
	public static int[] palette;
	/**
	 * Points below levelThresholds[9] earn the 175 end bonus.
	 */
	protected static short[] levelThresholds;
	/**
	 * Base sideways push for each speed band in mode 4.
	 */
	private static short[] sideForces;
	private static short[] curveTable;
	public static short[] encodedTitles;
	private static int[] valueTable;
	private static int frameWindow;
	/**
	 * Last step seen in mode 4, kept so that onSlide fires only on a sign reversal; being static,
	 * it is shared by all instances.
	 */
	private static int lastSideShift;
	public static int timeStamp;
	public static int lapCount;

	protected int[] baseColors;
	/**
	 * Per car: [0] is lateral position, clamped to ±61440 for the player, and [1] is distance
	 * along the track.
	 */
	protected int[][] carPositions;
	private int[] indexTable;
	private int driftSegment;
	private byte[] noteFlags;
	private int curveAngle;
	/**
	 * Lap lines sit at multiples of this length; initTrack sets it to 0.
	 */
	private int trackLength;
	private int currentCurveAngle;
	private int[] accelerations;
	private Image[] roadImages;
	private byte[] rowImageBase;
	private int followerState;
	/**
	 * Animation sub-state for the brake and steer clips: 1 and 2 during one sequence, 4 and 5
	 * during another.
	 */
	private int cursor;
	private int baseAccel;
	private int topSpeed;
	private int collisionTimer;
	private int currentRow;
	private int driftStartTicks;
	private AssetLoader carModel;
	private boolean throttleOn;
	private boolean finished;
	/**
	 * Set from gearForSpeed; each gear removes 585/4096 of baseAccel from throttle acceleration.
	 */
	private int gearIndex;
	private int brakeDecel;
	/**
	 * Time without steering further out; past 310, the angle recentres.
	 */
	private int idleTicks;
	private int[] respawnTimers;
	private short[] dragTable;
	private short[] rowSteps;
	private short[] nextIndices;
	private short[] prevIndices;
	private short[] blendWeights;
	private int checkpoint;
	private int carAhead;
	private int carBehind;
	private int[] renderObjects;
	private int renderObjectCount;
	private int countdown;
	/**
	 * complete becomes true once more than 4000 ms have passed since this value.
	 */
	private long startMillis;
	protected int frameAdvance;
	protected int surfaceMode;
	protected int wobble;
	static boolean autoThrottle;
	protected short firstLapRank;
	protected boolean belowBest;
	protected int crashCount;
	protected short[] carRanks;
	public int activeCount;
	public int bestTime;
	public int prevBest;
	/**
	 * Time at the last lap crossing, used for lap splits in race type 1.
	 */
	public int bestStamp;
	public int[] carSpeeds;
	public boolean exitRequested;
	public int currentLap;
	int leftMarker;
	int points;
	int prevPoints;
	int slotCount;
	int[] carModes;
	int[][] prevCarPositions;
	int[] carAngles;
	/**
	 * 1 is active driving; 0 skips updateRace; 3 is set on exit.
	 */
	int controlState;
	boolean complete;
	int blinkCounter;

	/**
	 * Allocates 15 three-int rows for AssetLoader, then packs steps into rowSteps and links each
	 * slot to its surrounding nonzero slots for the blend weights.
	 */
	public final void initTrack() {
		initInput();
		trackLength = 0;
		renderObjects = new int[200];
		countdown = -1;
		AssetLoader.rows = new int[15][];
		for (int i = 0; i < AssetLoader.rows.length; i++)
			AssetLoader.rows[i] = new int[3];
		AssetLoader.lastRow = AssetLoader.rows.length - 1;
		short[] steps = { 1, 1 };
		int totalLength = 0;
		for (int i = 0; i < steps.length; i++)
			totalLength += steps[i];
		// If rating is below the sum, the fill loop stops at the cap and later steps are
		// dropped.
		totalLength = Math.min(totalLength, rating);
		rowSteps = new short[totalLength];
		int offset = 0;
		// Each step goes at its running offset. The slots it spans stay 0. With {1, 1} this
		// gives rowSteps = {1, 1}.
		for (int i = 0; (i < steps.length) && (offset < totalLength); offset += steps[i], i++)
			rowSteps[offset] = steps[i];
		int lastValidIndex = 0;
		prevIndices = new short[rowSteps.length];
		nextIndices = new short[rowSteps.length];
		blendWeights = new short[rowSteps.length];
		// prevIndices holds the last nonzero slot at or before i, and nextIndices the next nonzero
		// slot after i, or the length. With {1, 1} this gives prev {0, 1} and next {1, 2}.
		for (int i = 0; i < rowSteps.length; i++) {
			if (rowSteps[i] != 0) {
				lastValidIndex = i;
			}
			int j = i + 1;
			while ((j < rowSteps.length) && (rowSteps[j] == 0)) {
				j++;
			}
			prevIndices[i] = ((short) lastValidIndex);
			nextIndices[i] = ((short) j);
		}
		for (int i = 0; i < rowSteps.length; i++) {
			blendWeights[i] = ((short) AssetLoader.computeWeight(0, 4096, prevIndices[i],
					i, nextIndices[i]));
		}
	}

	/**
	 * Adds points by event: 1 pays by final player rank once the race has ended, 2 pays by
	 * difficulty, and 3 pays by comparison with level data.
	 */
	protected final void awardBonus(int eventType) {
		switch (eventType) {
		case 1:
			if (hasEnded())
				switch (carRanks[0]) {
				case 0:
					points += 65;
					break;
				case 1:
					points += 55;
					break;
				case 2:
					points += 50;
				}
			break;
		case 2:
			switch (GameMenuScreen.difficulty) {
			case 0:
				points += 70;
				break;
			case 1:
				points += 60;
				break;
			case 2:
				points += 50;
			}
			break;
		case 3:
			// rank counts the entries after index 0 that are larger than ranks[0]. For {50, 40,
			// 60} rank is 1, which pays 250; counts above 2 pay nothing.
			int rank = 0;
			short[] ranks = getLevelData();
			short myTime = ranks[0];
			for (int i = 1; i < ranks.length; i++) {
				if (myTime < ranks[i]) {
					rank++;
				}
			}
			switch (rank) {
			case 0:
				points += 300;
				break;
			case 1:
				points += 250;
				break;
			case 2:
				points += 200;
			}
			break;
		}
		// Slot 13 opens only on the update that moves points into level 9.
		int oldLevel = findLevel(prevPoints);
		int newLevel = findLevel(points);
		if ((newLevel > oldLevel) && (newLevel == 9))
			setSlotEnabled(13, true);
	}

	private void updateCarPhysics() {
		int surface = classifySurface();
		// Surfaces other than 1 to 4 keep topSpeed as the cap.
		int velocityCap = topSpeed;
		switch (surface) {
		case 1:
			velocityCap = 94208;
			break;
		case 2:
			velocityCap = 65536;
			break;
		case 3:
			velocityCap = 139264;
			break;
		case 4:
			velocityCap = 245760;
		}
		// With this key held, or once finished, the branch below brakes instead of accelerating.
		boolean pressed = isKeyDown(65792);
		int brakeMode = 0;
		int steerInput = 0;
		int acceleration = 0;
		if (!finished && !pressed) {
			if (isKeyDown(32772) || ((autoThrottle) && (throttleOn))) {
				throttleOn = true;
				// The gear reduces the throttle: gear 2 keeps 4096 - 1170 = 2926 of 4096, about
				// 71% of baseAccel.
				acceleration = AssetLoader.mulFixed(baseAccel, 4096 - 585 * gearIndex);
			}
		} else {
			// Braking while nearly straight (|angle| <= 107) selects the brake animation sequence.
			if ((carAngles[0] >= -107) && (carAngles[0] <= 107)
					&& (controlState == 1))
				brakeMode = 2;
			if (controlState == 1)
				acceleration = brakeDecel;
			else if (carSpeeds[0] > 65536) {
				acceleration = -40960;
			} else {
				acceleration = 0;
				carSpeeds[0] = 65536;
			}
			if (false & pressed
					&& (readCounter(101, 8, 0L) == 0L))
				setCounter(8, 1);
		}
		// At speed above 122880, steering beyond 107 adds drag from dragTable. |angle| 500 gives
		// (393)/214 = band 1, while band 0 adds none.
		if (carSpeeds[0] > 122880) {
			int lateralAbs = carAngles[0] > 0 ? carAngles[0] : -carAngles[0];
			if (lateralAbs > 107) {
				lateralAbs -= 107;
				int lateralBand = lateralAbs / 214;
				if (lateralBand > 0)
					acceleration -= dragTable[lateralBand];
			}
		}
		int speedStep = acceleration * 142 / 1000;
		// Near the cap, toCap is the distance left to it, negative if already above. The step is held
		// at no less than the surface's decay, so an over-cap speed falls gradually. For example,
		// isOnSurfaceTwo gives -122880 * 142 / 1000 = -17448 per tick.
		if (carSpeeds[0] + speedStep >= velocityCap) {
			int slowdown = 0;
			int toCap = velocityCap - carSpeeds[0];
			slowdown = brakeDecel;
			if (isOnSurfaceTwo())
				slowdown = -122880;
			else if (classifySurface() == 1)
				slowdown = -40960;
			else if (classifySurface() == 3)
				slowdown = -20480;
			speedStep = slowdown * 142 / 1000;
			// Keeps the larger of the two values, so the speed approaches the cap but falls no
			// faster than the decay step.
			if (toCap < speedStep)
				toCap = speedStep;
			speedStep = toCap;
		}
		carSpeeds[0] += speedStep;
		// Speed never goes negative, so frameAdvance is never negative either.
		if (carSpeeds[0] < 0) {
			carSpeeds[0] = 0;
		}
		frameAdvance = (carSpeeds[0] * 142 / 1000);
		if (carSpeeds[0] > 0) {
			int lateralAbs = carAngles[0] < 0 ? -carAngles[0] : carAngles[0];
			// Integer division truncates toward zero, so lateralBand is 0 for any |lateral| up to 320.
			int lateralBand = (lateralAbs - 107) / 214;
			if (isKeyDown(131088))
				steerInput--;
			if (isKeyDown(262208))
				steerInput++;
			if (steerInput != 0) {
				// Steering further needs at least breakpoints[lateralBand] of speed. Steering back toward
				// centre (lateral and input of opposite sign) is always allowed.
				if (((lateralBand >= 0) && (carSpeeds[0] >= breakpoints[lateralBand]))
						|| (carAngles[0] * steerInput < 0)) {
					// idleTicks resets only when steering further out, not when steering back.
					if (steerInput * carAngles[0] > 0) {
						idleTicks = 0;
					}
					if (steerInput < 0)
						carAngles[0] -= 348;
					else
						carAngles[0] += 348;
					// Each steering update moves the angle by 348 before clamping.
					clampCarAngle(0, 107);
					if (brakeMode == 2) {
						brakeMode = 0;
						cursor = 0;
					}
				}
			} else if (idleTicks > 310) {
				if (carAngles[0] > 0) {
					carAngles[0] -= 697;
					if (carAngles[0] < 0)
						carAngles[0] = 0;
				} else if (carAngles[0] < 0) {
					carAngles[0] += 697;
					if (carAngles[0] > 0)
						carAngles[0] = 0;
				}
				setThrottle(0);
			} else {
				idleTicks += 142;
			}
			// carSpeeds[0] > 0 here, so the divisor is never zero. For topSpeed 245760 at speed
			// 122880: 1 + 245760 / 245760 = 2.
			int steerScale = 1 + topSpeed / (carSpeeds[0] << 1);
			// The lateral move is frameAdvance times steerScale times sin(angle), so at low speed
			// a turn moves the car sideways by more per unit of distance.
			carPositions[0][0] += AssetLoader.mulFixed(frameAdvance * steerScale,
					AssetLoader.sinOf(carAngles[0]));
		}
		// Switches followerState once the player is within 4096 laterally of car carBehind.
		if ((followerState == 0) && (carPositions[0][0] > carPositions[carBehind][0] - 4096)
				&& (carPositions[0][0] < carPositions[carBehind][0] + 4096)) {
			followerState = 2;
		}
		switch (brakeMode) {
		case 0:
			// With no brake active, cursor 1 or 2 ends the brake sequence: the clip resets,
			// startEffect(0) runs and cursor returns to 0.
			switch (cursor) {
			case 0:
				if ((carModel.getPositions()[9] != -1) && (carModel.getPositions()[9] != -1)
						&& (carModel.getPositions()[9] != -1)) {
					int newAngle = angleToFrame(carAngles[0]);
					carModel.steer(newAngle, 1, 0, true);
				}
				break;
			case 1:
			case 2:
				carModel.steer(-1, 0, 0, true);
				startEffect(0);
				cursor = 0;
				break;
			case 4:
			case 5:
				cursor = 0;
				break;
			}
			break;
		case 1:
			carAngles[0] = 0;
			switch (cursor) {
			case 0:
				carModel.steer(-1, 0, 0, true);
				cursor = 1;
				break;
			case 1:
				carModel.steer(-1, 1, 0, false);
				cursor = 2;
				break;
			case 2:
				if (carSpeeds[0] > 94208)
					startEffect(3686);
			}
			break;
		case 2:
			carAngles[0] = 0;
			// The brake sequence plays once: cursor goes from 0 to 4 and then starts the clip at
			// 5.
			switch (cursor) {
			case 0:
				cursor = 4;
				break;
			case 4:
				carModel.steer(-1, 1, 0, false);
				cursor = 5;
			}
			break;
		}
		// In mode 3, steering sets the throttle value from the angle. An angle of 1072 gives 20480
		// * (2 + 1) = 61440.
		if ((carModes[0] == 3) && (steerInput != 0)) {
			int sign = carAngles[0] > 0 ? 1 : -1;
			setThrottle(20480 * (carAngles[0] / 536 + sign));
		}
		carModel.update();
	}

	/**
	 * Advances the player one update at the given race time. Lap timing uses this time value and
	 * not the clock.
	 */
	protected final void updateRace(int time) {
		if (controlState != 0) {
			// The previous position is saved before any mode moves the car.
			prevCarPositions[0][0] = carPositions[0][0];
			prevCarPositions[0][1] = carPositions[0][1];
			if (System.currentTimeMillis() - startMillis > 4000L) {
				complete = true;
			} else {
				complete = false;
			}
			blinkCounter++;
			int carMode = carModes[0];
			switch (carMode) {
			// Mode 6 slows the car by 5816 per update to a floor of 65536 and waits for the
			// current clip to reach its last frame before choosing the next mode.
			case 6: {
				carSpeeds[0] -= 5816;
				if (carSpeeds[0] < 65536) {
					carSpeeds[0] = 65536;
				}
				frameAdvance = (carSpeeds[0] * 142 / 1000);
				int[] positions = carModel.getPositions();
				short[] curve = carModel.getCurve();
				// Looks up the frame count of the clip for entry positions[9] in the curve table.
				// The clip has ended when positions[11] reaches the count minus one.
				int ti = AssetLoader.findIndex(curve) + (positions[9] << 1) + 1;
				boolean animationEnded = curve[ti] - 1 == positions[11];
				if (animationEnded) {
					finished = true;
					carModel.steer(0, 1, 0, false);
					int nextPhase;
					// A nonzero step goes to mode 4 if the car is moving and to mode 1 if it is
					// not. A zero step goes to mode 3 with the timer and curve angle reset.
					if (computeStep(frameAdvance) != 0) {
						nextPhase = (carSpeeds[0] != 0 ? 4 : 1);
					} else {
						nextPhase = 3;
						resetTimer(0);
						curveAngle = 0;
					}
					setPhase(nextPhase);
				}
				carModel.update();
				break;
			}
			// In mode 3, a nonzero step pushes the car sideways and switches to mode 4, and a stop
			// switches to mode 1.
			case 3: {
				updateCarPhysics();
				if (controlState == 1) {
					int step = computeStep(frameAdvance);
					carPositions[0][0] -= step;
					if (step != 0) {
						onSlide(step);
						setPhase(4);
					} else if (carSpeeds[0] == 0) {
						setPhase(1);
					}
				}
				break;
			}
			// Mode 5 respawns after more than 3000 units, on the 22nd update (22 * 142 = 3124).
			// The car is put at ±20480 on its current side.
			case 5: {
				respawnTimers[0] += 142;
				if (respawnTimers[0] > 3000) {
					carPositions[0][0] = (carPositions[0][0] > 0 ? 20480
							: -20480);
					resetState();
					setPhase(1);
				}
				if (carModel.getButtons()[2])
					carModel.steer(0, 0, 0, true);
				// Reduces forward movement to about 0.8 of itself on each update while waiting.
				frameAdvance = AssetLoader.mulFixed(frameAdvance, 3276);
				carModel.update();
				break;
			}
			// Mode 4 pushes the car sideways by the step and a speed-banded force that follows the
			// sign of the curve angle.
			case 4: {
				updateCarPhysics();
				int step = computeStep(frameAdvance);
				int segNow = playerSegment();
				if (segNow != driftSegment) {
					driftSegment = segNow;
					driftStartTicks = ((GameMenuScreen) GameMidlet.engine).gameTime;
				}
				int cappedSpeed = carSpeeds[0];
				int speedCap = 307200;
				curveAngle = currentCurveAngle;
				// Speed 0 to 307200 is split into sideForces.length bands and rounded to the nearest
				// one. With 10 entries: bandWidth = 30720, half = 15360, and speed 100000 gives level
				// 2. A capped speed selects the last band.
				int bandWidth = speedCap / sideForces.length;
				int half = bandWidth / 2;
				if (cappedSpeed > speedCap)
					cappedSpeed = speedCap;
				int bandIndex = cappedSpeed < bandWidth ? 0 : (cappedSpeed - half) / bandWidth;
				short bandForce = sideForces[bandIndex];
				int sign = curveAngle >= 0 ? 1 : -1;
				// sidePush is bandForce * (1 + |sin(curveAngle)| / 4096) with the sign of the
				// curve.
				int sidePush = bandForce + (sign * bandForce * AssetLoader.sinOf(curveAngle) >> 12);
				sidePush *= sign;
				int sinceEntry = ((GameMenuScreen) GameMidlet.engine).gameTime - driftStartTicks;
				// The sideways push ramps in over ten ticks (10 * 142) after the segment
				// changes, then stays at full strength.
				if (sinceEntry > 1420)
					sinceEntry = 1420;
				int rampedPush = sidePush * sinceEntry / 1420;
				if (cappedSpeed > 0)
					carPositions[0][0] += 0 - step - rampedPush;
				// onSlide runs only when the step reverses sign, not when it first becomes
				// nonzero.
				if (lastSideShift != step) {
					if (lastSideShift * step < 0) {
						onSlide(step);
					}
					lastSideShift = step;
				}
				// Mode 4 continues while the step is nonzero; otherwise it returns to mode 3 with
				// the timer reset.
				if (step != 0) {
					if (carSpeeds[0] == 0)
						setPhase(1);
					break;
				}
				resetTimer(0);
				curveAngle = 0;
				setPhase(3);
				break;
			}
			// Mode 1 is the standing start: throttle or key 16416 sets the acceleration, and any
			// speed moves to mode 2.
			case 1: {
				int accel = 0;
				if (!isKeyDown(65792)) {
					if (!isKeyDown(32772) && (!autoThrottle || !throttleOn)) {
						if (isKeyDown(16416)) {
							throttleOn = true;
							accel = baseAccel;
						}
					} else {
						throttleOn = true;
						accel = baseAccel - AssetLoader.mulFixed(baseAccel, 585 * gearIndex);
					}
				} else {
					accel = brakeDecel;
				}
				carSpeeds[0] += accel * 142 / 1000;
				if (carSpeeds[0] < 0) {
					carSpeeds[0] = 0;
				}
				frameAdvance = (carSpeeds[0] * 142 / 1000);
				if (carSpeeds[0] > 0) {
					setPhase(2);
				}
				carModel.update();
				break;
			}
			}
			// Surface effects skip mode 5 and run only under active control.
			if ((carModes[0] != 5) && (controlState == 1)) {
				int wobbleStep = 0;
				switch (classifySurface()) {
				case 1:
					wobbleStep = 204;
					if (surfaceMode != 2) {
						surfaceMode = 2;
					}
					break;
				case 2:
					wobbleStep = 204;
					if (surfaceMode != 1) {
						surfaceMode = 1;
					}
					break;
				case 3:
					wobbleStep = 204;
					surfaceMode = 0;
					break;
				case 4:
					wobbleStep = 204;
					surfaceMode = 0;
					break;
				default:
					surfaceMode = 0;
					break;
				}
				if (carSpeeds[0] == 0) {
					wobbleStep = 0;
				}
				// Outside ±136, wobble flips sign and shrinks by about 0.8: 204 gives about -163,
				// then about 130, then 204 is set again.
				if (wobbleStep != 0) {
					if ((wobble <= -136)
							|| (wobble >= 136))
						wobble = AssetLoader.mulFixed(wobble, -3276);
					else
						wobble = wobbleStep;
				} else {
					wobble = 0;
				}
				if ((carSpeeds[0] == 0)
						&& (surfaceMode != 0))
					surfaceMode = 0;
				// Six updates in a row on surface two (6 * 142 = 852 >= 800) at speed above 122880
				// count a crash and start mode 5.
				if (isOnSurfaceTwo()) {
					collisionTimer += 142;
					if ((collisionTimer >= 800)
							&& (carSpeeds[0] > 122880)) {
						crashCount += 1;
						setSlotEnabled(19, true);
						setPhase(5);
						carModel.update();
					}
				} else {
					collisionTimer = 0;
				}
			}
			if (carPositions[0][0] > 61440)
				carPositions[0][0] = 61440;
			else if (carPositions[0][0] < -61440) {
				carPositions[0][0] = -61440;
			}
			// The gear is recomputed in every mode except 0.
			if (carMode != 0) {
				gearIndex = gearForSpeed(carSpeeds[0]);
			}
			int oldY = carPositions[0][1];
			carPositions[0][1] += frameAdvance;
			// a lap is completed when the car crosses the next lap line
			int threshold = (currentLap + 2) * trackLength;
			// Only one line can be crossed per update, because the check uses the previous and
			// current y. With trackLength 1000 and currentLap 0, the line is at y 2000.
			if ((oldY <= threshold) && (carPositions[0][1] > threshold)) {
				if (currentLap >= 0) {
					int oldBest = bestTime;
					prevBest = bestTime;
					// The first crossing stores the absolute time. Later crossings keep the
					// smallest lap split in race type 1 and the smallest absolute time otherwise.
					if (bestTime != 0) {
						if (getRaceType() == 1) {
							bestTime = Math.min(bestTime, time - bestStamp);
						} else
							bestTime = Math.min(bestTime, time);
					} else {
						timeStamp = time;
						bestTime = time;
					}
					bestStamp = time;
					// A new record applies here, including the first time a record is stored.
					if ((oldBest > bestTime)
							|| ((oldBest == 0) && (bestTime != 0))) {
						if (bestTime < (getScores()[getSelected()])) {
							belowBest = true;
						}
						if (getRaceType() != 2) {
							if (belowBest) {
								vibrate(1);
								// allDone stays 1 only if the selected score and all 18 entries
								// equal 10 * getFrameValue of their titles. In that case slot 11
								// opens, otherwise slot 14.
								int allDone = getScores()[getSelected()] != 10 * getFrameValue(encodedTitles[getSelected()], 2) ? 0
										: 1;
								if (allDone != 0) {
									for (int i = 0; i < 18; i++) {
										if (i != getSelected()) {
											allDone = getScores()[i] != 10 * getFrameValue(encodedTitles[i], 2) ? 0
													: 1;
											if (allDone == 0)
												break;
										}
									}
								}
								setSlotEnabled(allDone == 0 ? 14 : 11, true);
								points += 75;
							}
							resetBuffers();
						} else if (bestTime < targetScore[0]) {
							vibrate(1);
						}
					}
				}
				if ((currentLap == 0) && (lapCount > 1)) {
					firstLapRank = carRanks[0];
				}
				currentLap += 1;
				clearState();
				// Slot 21 opens when the last lap begins in a race of more than one lap.
				if ((lapCount > 1)
						&& (currentLap == lapCount - 1)) {
					setSlotEnabled(21, true);
				}
				// When the race has ended with points below the top threshold, the race pays 175.
				if ((points < levelThresholds[9])
						&& (hasEnded()))
					points += 175;
				// Rival accelerations reset to baseAccel after the first lap, for every slot except the
				// player's slot 0.
				if (currentLap == 1) {
					for (int i = 1; i < slotCount; i++)
						accelerations[i] = baseAccel;
				}
				if (currentLap > 0) {
					triggerEvent(6, 0, 0);
				}
				if (getRaceType() != 1) {
					if (currentLap > 0) {
						resetSlots();
						if (getMaxX() == 0) {
							setSlotEnabled(0, true);
						}
					}
					setMode(0);
					// controlState = 3 keeps updateRace running but skips the blocks that need controlState ==
					// 1.
					if (exitRequested) {
						changeState(12);
						controlState = 3;
					}
				}
			}
		}
	}
}
