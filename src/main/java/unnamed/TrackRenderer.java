/*
 * Advances and draws a pseudo-3D race track built from a list of sections, where each section is a
 * type index into per-type tables of length, curve strength, slope strength and roadside flags.
 * loadTrackData fills those tables, the prop slots, the start grid and the track events.
 * loadRoadSprites, initTrack and initTrackState allocate the row tables, draw queue, vector pool
 * and weather schedule, so they must run before the per-frame calls. Each frame, updateTrack moves
 * sectionIndex and sectionOffset on, fires passed events through onEvent, and casts one view ray
 * per sampled screen row to fill the row tables. It then queues the player, racers and props into
 * drawQueue, and drawTrack paints sky, backdrop, ground, road rows, queued sprites and weather
 * from that state.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Pseudo-3D track: loads the stage data, projects the road row by row each
 * frame and draws the sky backdrop, road, roadside props, racers and weather.
 */
public abstract class TrackRenderer extends BaseScreen implements Runnable {
	private static int[] gridPositions; // pairs of lateral offset and track distance of the 21 start grid props
	private static boolean[] hiddenSprites = new boolean[102]; // sprite ids skipped by drawSprites
	public static int[] palette; // track palette, entry 16 is the fog colour
	public static FixedMath[] sprites; // prop sprites indexed by id
	public static int[] spareInts;
	public static int lapCounter;

	protected byte[] trackSections; // section type of every track section
	private int[] slopeStrengths; // vertical slope per section type
	private int[] curveStrengths; // lateral curve per section type
	private byte[] sectionFlags; // roadside flags per section type
	private int bottomY; // base row of the sky backdrop
	private int trackLength; // length of one lap
	private int sectionStartPitch; // pitch at the start of the current section
	private int currentCurve; // turn angle of the current section
	private FixedMath backdropSprites; // backdrop sprite set
	private int backdropHeight; // height of the backdrop frame
	private int hillFrame; // backdrop frame scrolled by hillScroll, or -1
	private int skyFrame; // backdrop frame scrolled by skyScroll, or -1
	private int skyScroll; // scroll offset of the skyFrame layer
	private int hillScroll; // scroll offset of the hillFrame layer
	private int[] skyColors; // sky band colours
	private FixedMath[] roadSprites; // road sprites, one per pair of screen rows
	private int roadFarDepth; // farthest depth reached by the road this frame
	private short[] rowDistances; // track distance per screen row
	private int[] rowDepths; // depth per screen row
	private byte[] rowSections; // section type per screen row
	private short[] rowCenters; // road centre x per screen row
	private byte[] rowShades; // stripe phase per screen row
	private byte[] rowSpriteSizes; // road sprite size index per screen row
	private int roadRows; // screen rows covered by the road
	private int weatherChance; // percent chance that weather is active
	private int minSpan; // minimum distance between weather changes
	private int maxSpan; // maximum distance between weather changes
	private int trackWeather; // weather variant of the track
	private int nextWeatherChange; // travel distance at which the weather changes
	private int[] auxValues;
	private short[] rowSteps; // row steps between computed road samples
	private short[] nextSampleRows; // next computed row for every row
	private short[] lastSampleRows; // last computed row for every row
	private short[] sampleBlend; // blend factor between the two computed rows
	private int topRow; // highest screen row used by road or props
	/**
	 * Only entry 0 is written in this class: it is set to -21555 each time a prop is queued.
	 */
	private int[] hitStatus = new int[3];
	private byte[] rowEdgeColors; // edge colour index per screen row
	private int[] spriteOffsets; // distance of each prop into its section
	private byte[] spriteIds; // sprite id of each prop
	private int[] spritePositions; // lateral offset of each prop
	private short[] sectionFirstSprite; // first prop slot of a section type
	private short[] sectionLastSprite; // last prop slot of a section type
	private short[][] sectionSprites; // prop slots of blocking props per section type
	private byte[] eventSections; // section type of each track event
	private int[] eventOffsets; // distance of each track event into its section
	private byte[] eventKinds; // kind of each track event
	private int[] drawQueue; // queued draws, ten ints each: x, y, depth, type, param, ..., sort key
	private int queuedDraws; // number of queued draws
	private int appendedDraws; // queued draws appended at the end of the list
	private int rayRoot; // cached root for the slope intersection
	private int curveRoot; // cached root for the curve arc
	private int slopeRoot; // cached root for the slope arc
	private int weatherTime; // time driving the weather animation
	private int shownWeather; // weather currently shown
	private int weatherFade; // weather fade countdown, negative when idle
	private int arcStartAngle; // arc angle at the start of the current curve
	private int[] particleColors; // particle colours
	private int[] particles; // five ints per particle: x, y, depth, length, colour
	private int particleCount; // active particles
	private int removedParticles; // particles expired this update
	public int seasonCardCircuit = -1;
	/**
	 * Indexed by section type, not by position in trackSections. Each value is the stored short
	 * shifted left by 13, capped on curves in loadTrackData.
	 */
	int[] sectionLengths;
	/**
	 * Position in trackSections of the section the camera is in; it wraps to 0 after the last
	 * entry.
	 */
	int sectionIndex;
	/**
	 * Distance already covered in the current section. It starts negative by the camera distance,
	 * and when a section is left the overshoot is carried into the next one.
	 */
	int sectionOffset;
	/**
	 * Holds the classifySection result for the next section; it is -1 until updateTrack first sets
	 * it.
	 */
	int nextSectionClass;
	FixedMath[] carSprites;
	/**
	 * Weather the track is heading towards; drawTrack moves shownWeather to it, through a fade
	 * when weather starts or stops.
	 */
	int weatherMode;
	int[] spareArray;
	private int pitch; // camera pitch on slopes, lifts the backdrop
	private int curveStreak; // curve exits counted towards notification 10
	// Menu state the concrete class reads through super.
	protected short[] points = new short[21]; // championship points per rider
	protected int[] trackRecords = new int[18]; // record time per circuit
	protected FixedMath ridersPack; // rider pictures pack
	protected FixedMath standingsPack; // standings pack
	protected FixedMath keyIcons; // soft-key icon pack
	protected FixedMath logoSprites; // logo pack
	protected boolean appStarted;
	protected static int raceMode; // 1 a race, 2 the best-lap session
	protected int levelIndex; // circuit shown on the loading screen
	protected int bodyTextId;
	protected int altBodyTextId;
	protected int promptY; // top of the key prompt on the loading screen
	protected boolean showPrompt;
	protected boolean loadComplete;
	protected boolean scrollInitialized;
	protected int blinkTimer; // blink timer, ms
	protected boolean blinkOn; // blink phase
	protected boolean redraw; // redraw request

	/**
	 * Distance to the next section change followed by the classifications of
	 * the section at the given position and of the section after it.
	 */
	protected final int[] getNeighborInfo(int position) {
		int[] info = new int[5];
		int sectionLength = this.getCurrentSectionLength();
		// Distance is measured from the player's track distance. A position behind the player
		// gives a negative distance, and the result is then longer than the rest of the current
		// section.
		int distance = position - this.getPosition()[1];
		int remaining = sectionLength - this.sectionOffset;
		int index = this.sectionIndex;
		// When the position lies past the current section, whole following sections are
		// subtracted. For example, with 1000 left in this section, a distance of 2500 and a next
		// section of 2000: overshoot 1500 becomes -500, so info[0] is 500.
		if (distance >= remaining) {
			int overshoot;
			byte passed;
			for (overshoot = distance - remaining; overshoot > 0; overshoot -= this.sectionLengths[passed]) {
				index++;
				if (index == this.trackSections.length) {
					index = 0;
				}
				passed = this.trackSections[index];
			}
			// The loop ends with overshoot at zero or below; its magnitude is how far the reached
			// section still extends beyond the position.
			info[0] = -overshoot;
		} else {
			info[0] = remaining - distance;
		}
		int nextIndex = index + 1;
		byte section = this.trackSections[index];
		info[1] = this.classifySection(section);
		info[2] = this.classifyCurve(section);
		if (nextIndex == this.trackSections.length) {
			nextIndex = 0;
		}
		byte next = this.trackSections[nextIndex];
		info[3] = this.classifySection(next);
		info[4] = this.classifyCurve(next);
		return info;
	}

	/**
	 * Lateral push of the curve in the current, or soon the next, section for
	 * the given speed.
	 */
	protected final int sideShift(int speed) {
		int push = 0;
		int remaining = this.getCurrentSectionLength() - this.sectionOffset;
		int index = this.sectionIndex;
		// Within a camera distance of the section end the next section's curve is used, so the push
		// changes early.
		if (remaining < BaseScreen.cameraDistance) {
			index++;
			if (index == this.trackSections.length) {
				index = 0;
			}
		}
		byte section = this.trackSections[index];
		if (this.curveStrengths[section] != 0) {
			// The push takes the sign of the curve strength and shrinks as the radius grows. For a
			// speed of 8192 on a strength of 409600, divFixed gives about 81, returned as 567
			// after the factor 7.
			push = FixedMath.divFixed(speed, this.curveStrengths[section]);
		}
		return push * 7;
	}

	/**
	 * Map a distance into a section onto the curve and slope arcs.
	 */
	private int forwardDistance(int section, int distance, int curveSpan, int slopeSpan, boolean extend) {
		if (this.curveStrengths[section] != 0) {
			int radius = Math.abs(this.curveStrengths[section]);
			// curveSpan is 25735 times the radius in fixed point, so the angle comes out as
			// distance over radius. A distance equal to the radius gives 4096.
			int angle = FixedMath.mulDiv(distance, 25735, curveSpan);
			if (angle <= 6433) {
				// Below 60 the arc is treated as straight and the distance is kept unchanged.
				if (angle >= 60) {
					distance = FixedMath.mulFixed(radius, FixedMath.sinFixed(angle));
				}
			} else if (extend) {
				distance = FixedMath.mulFixed(radius, 4096 + FixedMath.sinFixed(angle - 6433));
			} else {
				distance = radius;
			}
		}
		// The slope mapping is applied to the output of the curve step, not to the original
		// distance.
		if (this.slopeStrengths[section] != 0) {
			int radius = Math.abs(this.slopeStrengths[section]);
			int angle = FixedMath.mulDiv(distance, 25735, slopeSpan);
			if (angle >= 60) {
				return FixedMath.mulFixed(radius, FixedMath.sinFixed(angle));
			}
		}
		return distance;
	}

	/**
	 * Side offset of the curve arc at the given offset; -1412584499 when the offset
	 * lies outside the arc.
	 */
	private int curveSideOffset(int section, int offset, int radiusSquared) {
		if (this.curveStrengths[section] != 0) {
			int radius = Math.abs(this.curveStrengths[section]);
			// side is the radius minus the root of radius squared minus offset squared: the gap
			// between the arc and its tangent. For radius 20480 and offset 12288, rest is 65536,
			// root 16384 and side 4096.
			int rest = radiusSquared - FixedMath.mulFixed(offset, offset);
			if (rest >= 0) {
				int root = FixedMath.sqrtFixed(rest, this.curveRoot);
				int side = radius - root;
				// The root is kept and handed to sqrtFixed on the next call. updateTrack sets
				// curveRoot back to -1 before each walk.
				this.curveRoot = root;
				if (this.curveStrengths[section] >= 0) {
					return side;
				}
				return -side;
			}
			return -1412584499;
		}
		return 0;
	}

	/**
	 * Rise of the slope arc at the given offset.
	 */
	private int slopeRise(int section, int offset, long radiusSquared) {
		if (this.slopeStrengths[section] != 0) {
			int radius = Math.abs(this.slopeStrengths[section]);
			// The previous slopeRoot goes to sqrtFixed with the new argument, and the fresh root
			// replaces it for the next row.
			int root = FixedMath.sqrtFixed(radiusSquared - FixedMath.mulFixed(offset, offset), this.slopeRoot);
			int rise = radius - root;
			this.slopeRoot = root;
			if (this.slopeStrengths[section] < 0) {
				return -rise;
			}
			return rise;
		}
		return 0;
	}

	/**
	 * Queue a sprite for drawing; returns its slot or -1 when the queue is full.
	 */
	private int queueDraw(int x, int y, int depth, int sortKey, int type, int param, boolean append) {
		// Both a full queue of 45 entries and a type of -1 are refused with -1.
		if (this.queuedDraws < 45 && type != -1) {
			int base;
			// A normal entry is placed just before the appended block, which moves up one slot.
			// With 5 entries of which 2 are appended, base is 30 and ints 30 to 49 move to 40 to
			// 59.
			if (!append) {
				base = 10 * (this.queuedDraws - this.appendedDraws);
				if (this.appendedDraws > 0) {
					System.arraycopy(this.drawQueue, base, this.drawQueue, base + 10, this.appendedDraws * 10);
				}
			} else {
				// Appended entries stay at the tail, outside the range updateTrack sorts.
				// drawSprites walks backwards, so they are painted before every inserted entry.
				base = 10 * this.queuedDraws;
				this.appendedDraws++;
			}
			this.drawQueue[base] = x;
			this.drawQueue[base + 1] = y;
			this.drawQueue[base + 2] = depth;
			this.drawQueue[base + 8] = sortKey;
			this.drawQueue[base + 3] = type;
			this.drawQueue[base + 4] = param;
			this.queuedDraws++;
			return base / 10;
		}
		return -1;
	}

	/**
	 * Turn the axes by the full curve and slope of a section; returns the turn
	 * angle of the curve.
	 */
	private int turnAxes(int section, int[] axisX, int[] axisY, int[] axisZ, int length) {
		int turn = 0;
		if (this.curveStrengths[section] != 0) {
			int curve = this.curveStrengths[section];
			// turn is length over the radius in fixed point, the angle the section sweeps. A
			// length equal to the radius gives 4096.
			turn = FixedMath.mulDiv(length, 25735, FixedMath.mulFixed(Math.abs(curve), 25735));
			if (curve < 0) {
				turn = -turn;
			}
			// The match is by section type, so any section sharing the current type also writes
			// currentCurve.
			if (section == this.getCurrentSectionId()) {
				this.currentCurve = turn;
			}
			// Each axis is rotated from a pooled copy and written back into itself, so the source
			// is not overwritten while it is being read. axisZ and axisX turn by the same angle to
			// keep them perpendicular.
			int[] axis = FixedMath.copyVector(axisZ);
			FixedMath.yawInto(axis, turn, axisZ);
			FixedMath.copyInto(axisX, axis);
			FixedMath.yawInto(axis, turn, axisX);
			FixedMath.recycle(axis);
		}
		if (this.slopeStrengths[section] != 0) {
			int slope = this.slopeStrengths[section];
			// The tilt is found in the same way but flips sign for positive slopes, the opposite
			// of the curve rule just above.
			int tilt = FixedMath.mulDiv(length, 25735, FixedMath.mulFixed(Math.abs(slope), 25735));
			if (slope > 0) {
				tilt = -tilt;
			}
			int[] axis = FixedMath.copyVector(axisZ);
			FixedMath.pitchInto(axis, tilt, axisZ);
			FixedMath.copyInto(axisY, axis);
			FixedMath.pitchInto(axis, tilt, axisY);
			FixedMath.recycle(axis);
		}
		return turn;
	}

	/**
	 * Walk through a section from the given position; writes the end point and,
	 * for curves, the apex of the arc. Returns the fade factor of the section.
	 */
	private int simulateSegment(int section, int[] position, int[] axisX, int[] axisY, int[] axisZ, int[] end,
			int distance, int curveSpan, int curveRadiusSq, int slopeSpan, long slopeRadiusSq, int[] apex,
			boolean fade) {
		// extend is off here, so a section swept past 6433 moves the end forward by at most its
		// radius.
		int forward = this.forwardDistance(section, distance, curveSpan, slopeSpan, false);
		int[] forwardStep = FixedMath.vec3(0, 0, 0);
		FixedMath.scaleVecInto(axisZ, forward, forwardStep);
		int side = this.curveSideOffset(section, forward, curveRadiusSq);
		int[] sideStep = FixedMath.vec3(0, 0, 0);
		FixedMath.scaleVecInto(axisX, side, sideStep);
		int rise = this.slopeRise(section, forward, slopeRadiusSq);
		int[] riseStep = FixedMath.vec3(0, 0, 0);
		FixedMath.scaleVecInto(axisY, rise, riseStep);
		// end is position plus axisZ times forward, plus axisX times side, plus axisY times rise.
		FixedMath.addVec(forwardStep, sideStep, end);
		FixedMath.addVec(end, riseStep, end);
		FixedMath.addVec(position, end, end);
		FixedMath.recycle(forwardStep);
		FixedMath.recycle(sideStep);
		int result = 4096;
		FixedMath.recycle(riseStep);
		if (this.curveStrengths[section] != 0) {
			// The curve centre lies curve strength along axisX from the start point, so it falls
			// on the side given by the strength's sign.
			int centerZ = position[2] + FixedMath.mulFixed(axisX[2], this.curveStrengths[section]);
			int centerX = position[0] + FixedMath.mulFixed(axisX[0], this.curveStrengths[section]);
			int radius = Math.abs(this.curveStrengths[section]);
			// arcStartAngle is the start point's angle on the circle; updateTrack subtracts it
			// when it turns a row depth into distance along the arc.
			this.arcStartAngle = FixedMath.asinFixed(FixedMath.divFixed(position[2] - centerZ, radius), false);
			// With fade set, the result is the cosine of the swept angle: 4096 for a straight and
			// 0 past 6433. The prop walk multiplies these results into the scale of later
			// sections.
			if (fade) {
				int angle = FixedMath.mulDiv(distance, 25735, curveSpan);
				if (angle <= 6433) {
					result = FixedMath.cosFixed(angle);
				} else {
					result = 0;
				}
			}
			// When the centre's x lies between the start and end x, the arc reaches its farthest z
			// inside the section. The apex is then placed one radius beyond the centre, with a
			// height interpolated along the section; otherwise the apex is simply the end point.
			if ((position[0] >= centerX && centerX >= end[0] || position[0] <= centerX && centerX <= end[0])
					&& (position[2] >= centerZ || centerZ <= end[2])) {
				int apexAngle = Math.abs(6433 - this.arcStartAngle);
				int share = FixedMath.divFixed(this.sectionLengths[section], radius);
				apex[2] = centerZ + Math.abs(this.curveStrengths[section]);
				apex[0] = centerX;
				apex[1] = FixedMath.interpolate(position[1], end[1], 0, apexAngle, share);
				return result;
			}
		}
		FixedMath.copyInto(end, apex);
		return result;
	}

	/**
	 * Project a point at the given distance and lateral offset within a section
	 * to the screen; the optional world array receives the camera-space point.
	 */
	private void projectPoint(int[] screen, int[] world, int section, int distance, int lateral, int[] position,
			int[] axisX, int[] axisY, int[] axisZ, boolean scaled, int scale) {
		// The match is by section type, so the current offset is removed for any section of the
		// same type.
		if (section == this.trackSections[this.sectionIndex]) {
			distance -= this.sectionOffset;
		}
		long slopeRadiusSq = (long) this.slopeStrengths[section] * this.slopeStrengths[section] >> 12;
		if (this.curveStrengths[section] != 0) {
			int curve = this.curveStrengths[section];
			// angle is distance over the radius in fixed point, the same mapping forwardDistance
			// uses.
			int angle = FixedMath.divFixed(distance, Math.abs(curve));
			int radius;
			// With scaled set, the lateral offset shrinks by scale and by the cosine of the angle.
			// The prop walk passes the product of earlier fade factors as scale.
			if (scaled) {
				radius = curve - FixedMath.mulFixed(lateral, FixedMath.mulFixed(scale, FixedMath.cosFixed(angle)));
			} else {
				radius = curve - lateral;
			}
			// along is the forward distance on the centre line and only feeds the slope rise.
			// forward and side place the point on the offset arc, whose radius is the curve minus
			// the lateral offset.
			int along = Math.abs(curve * FixedMath.sinFixed(angle) >> 12);
			int forward = Math.abs(radius * FixedMath.sinFixed(angle) >> 12);
			int side = curve - FixedMath.mulFixed(radius, FixedMath.cosFixed(angle));
			// Past 6433 the point stays at the clamped angle and slides sideways by the radius
			// times the excess angle.
			if (angle > 6433) {
				along = Math.abs(curve * FixedMath.sinFixed(6433) >> 12);
				forward = Math.abs(FixedMath.mulFixed(radius, FixedMath.sinFixed(6433)));
				side = curve - FixedMath.mulFixed(radius, FixedMath.cosFixed(6433)) + (radius * (angle - 6433) >> 12);
			}
			int[] point = FixedMath.allocVec();
			FixedMath.scaleVecInto(axisZ, forward, point);
			int[] sideStep = FixedMath.allocVec();
			FixedMath.scaleVecInto(axisX, side, sideStep);
			int rise = this.slopeRise(section, along, slopeRadiusSq);
			int[] riseStep = FixedMath.allocVec();
			FixedMath.scaleVecInto(axisY, rise, riseStep);
			FixedMath.addVec(point, riseStep, point);
			FixedMath.recycle(riseStep);
			FixedMath.addVec(point, sideStep, point);
			FixedMath.addVec(point, position, point);
			if (world != null) {
				world[0] = point[0];
				// Heights are offset by 16384 minus horizonY before projection, and the world
				// output carries the same shifted height.
				world[1] = point[1] + 16384 - BaseScreen.horizonY;
				world[2] = point[2];
			}
			screen[2] = point[2];
			screen[0] = BaseScreen.projectX(point[0], point[2]);
			screen[1] = BaseScreen.projectY(point[1] + 16384 - BaseScreen.horizonY, point[2]);
			FixedMath.recycle(sideStep);
			FixedMath.recycle(point);
			return;
		}
		int[] point = FixedMath.allocVec();
		FixedMath.scaleVecInto(axisZ, distance, point);
		int rise = this.slopeRise(section, distance, slopeRadiusSq);
		int[] riseStep = FixedMath.allocVec();
		FixedMath.scaleVecInto(axisY, rise, riseStep);
		FixedMath.addVec(point, riseStep, point);
		FixedMath.recycle(riseStep);
		FixedMath.addVec(point, position, point);
		if (scaled) {
			lateral = FixedMath.mulFixed(lateral, scale);
		}
		// On a straight, the lateral offset is applied across axisZ: x gains axisZ[2] times
		// lateral, and z loses axisZ[0] times lateral.
		int shiftX = axisZ[2] * lateral >> 12;
		point[2] = (-axisZ[0] * lateral >> 12) + point[2];
		if (world != null) {
			world[0] = point[0] + shiftX;
			world[1] = point[1] + 16384 - BaseScreen.horizonY;
			world[2] = point[2];
		}
		screen[0] = BaseScreen.projectX(point[0] + shiftX, point[2]);
		screen[1] = BaseScreen.projectY(point[1] + 16384 - BaseScreen.horizonY, point[2]);
		screen[2] = point[2];
		FixedMath.recycle(point);
	}

	/**
	 * Advance along the track and rebuild the projected road rows and the
	 * sprite draw queue for this frame.
	 */
	protected final void updateTrack(int frameDelta) {
		// Events are fired for the player first; racer -1 is mapped to slot 0. In control mode 1
		// they are also fired for the slot findSlot returns, unless it is the slot held in
		// racerRanks[0].
		this.triggerEventsBetween(this.getStepDistance(), -1);
		if (this.getControlMode() == 1) {
			int racer = this.findSlot(0, false, false);
			if (racer != -1 && racer != this.racerRanks[0]) {
				this.triggerEventsBetween(0, racer);
			}
		}
		this.sectionOffset += this.getStepDistance();
		int sectionLength = this.getCurrentSectionLength();
		// While on a slope, pitch is the start pitch plus the angle covered so far, capped at the
		// section length. Halfway through the section, it holds half of the section's total tilt.
		if (this.slopeStrengths[this.getCurrentSectionId()] != 0) {
			int slope = this.slopeStrengths[this.getCurrentSectionId()];
			int slopeSpan = FixedMath.mulFixed(Math.abs(slope), 25735);
			int angle;
			if (this.sectionOffset >= sectionLength) {
				angle = FixedMath.mulDiv(sectionLength, 25735, slopeSpan);
			} else {
				angle = FixedMath.mulDiv(this.sectionOffset, 25735, slopeSpan);
			}
			if (slope > 0) {
				angle = -angle;
			}
			this.pitch = this.sectionStartPitch + angle;
		}
		// One large step can cross several sections. Each pass removes one section length and
		// moves sectionIndex on, wrapping at the end.
		for (; this.sectionOffset >= sectionLength; sectionLength = this.getCurrentSectionLength()) {
			this.sectionOffset -= sectionLength;
			// This runs before sectionIndex moves, so it tests the section being left and saves
			// the pitch reached on it.
			if (this.slopeStrengths[this.getCurrentSectionId()] != 0) {
				this.sectionStartPitch = this.pitch;
			}
			for (int step = 0; step < 1; step++) {
				if (this.getControlMode() != 2) {
					int next = this.sectionIndex + 1;
					if (next == this.trackSections.length) {
						next = 0;
					}
					// count consecutive changes between curves of opposite direction or to straights
					if (this.currentLap >= 0 && this.curveStrengths[this.trackSections[this.sectionIndex]] != 0
							&& (this.curveStrengths[this.trackSections[next]] == 0
									|| this.curveStrengths[this.trackSections[next]] > 0
											&& this.curveStrengths[this.trackSections[this.sectionIndex]] < 0
									|| this.curveStrengths[this.trackSections[this.sectionIndex]] > 0
											&& this.curveStrengths[this.trackSections[next]] < 0)) {
						this.curveStreak++;
						if (this.curveStreak >= 15) {
							this.setFlag(10, true);
							this.curveStreak = 0;
						}
					}
				}
				this.sectionIndex++;
				if (this.sectionIndex == this.trackSections.length) {
					this.sectionIndex = 0;
				}
			}
		}
		// weatherTime advances by 140 each call and drives only the flake animation in drawTrack.
		this.weatherTime += 140;
		int travelled = BaseScreen.cameraTravel;
		// Once the camera passes the scheduled distance in control mode 1, the weather is switched
		// off and the next change is set ahead. For example, travel 500000, minSpan 100000 and no
		// spread give 600000.
		if (travelled > this.nextWeatherChange && this.controlMode == 1) {
			this.weatherMode = 0;
			int spread = this.maxSpan - this.minSpan;
			int base = travelled + this.minSpan;
			int extra;
			if (spread <= 0) {
				extra = 0;
			} else {
				extra = FixedMath.random(0, spread);
			}
			this.nextWeatherChange = base + extra;
		}
		this.updateCamera();
		// This is refreshed only while a next section exists without wrapping, so on the last
		// section nextSectionClass keeps its previous value.
		int nextIndex = this.sectionIndex + 1;
		if (nextIndex < this.trackSections.length) {
			this.nextSectionClass = this.classifySection(this.trackSections[nextIndex]);
		}
		// The cached roots for the iterative square roots are cleared before the walk; they are
		// cleared again per section and before the prop pass, because each of these walks
		// different arcs.
		this.rayRoot = -1;
		FixedMath.rootGuess = -1;
		this.curveRoot = -1;
		this.slopeRoot = -1;
		this.roadFarDepth = 0;
		this.topRow = 0;
		// The road walk starts from identity axes with the camera at z 16384. Each section's end
		// point becomes the start of the next.
		int[] axisX = FixedMath.vec3(4096, 0, 0);
		int[] axisY = FixedMath.vec3(0, 4096, 0);
		int[] axisZ = FixedMath.vec3(0, 0, 4096);
		int[] position = FixedMath.allocVec();
		position[0] = 0;
		position[1] = 0;
		position[2] = 16384;
		int index = this.sectionIndex;
		// rowsLeft counts down from the view height. The screen row is viewSize minus rowsLeft,
		// with row 0 at the bottom of the view.
		int rowsLeft = BaseScreen.viewSize;
		int savedRows = rowsLeft;
		int lostDepth = 0;
		int stopped = 0;
		int sectionsWalked = 0;
		int offset = this.sectionOffset;
		byte section = this.trackSections[index];
		int distance = this.sectionLengths[section] - this.sectionOffset;
		int totalTurn = 0;
		int clippedFar = 0;
		int passedLength = 0;
		int depth = 16384;
		do {
			int rowMark = savedRows;
			// The walk ends at depth 221184, after five sections, when rows run out or when a row
			// fails. The do-while test also ends it once the accumulated turn reaches plus or
			// minus 9650.
			if (stopped != 0 || depth >= 221184 || sectionsWalked >= 5 || rowsLeft <= 0) {
				break;
			}
			int curveRadius = Math.abs(this.curveStrengths[section]);
			int curveSpan = FixedMath.mulFixed(25735, curveRadius);
			int curveRadiusSq = FixedMath.mulFixed(curveRadius, curveRadius);
			int slopeRadius = Math.abs(this.slopeStrengths[section]);
			int slopeSpan = FixedMath.mulFixed(25735, slopeRadius);
			int[] end = FixedMath.vec3(0, 0, 0);
			int firstRow = 1;
			int[] apex = FixedMath.vec3(0, 0, 0);
			// Only the end point and apex are used from this call; they bound the depths that
			// belong to this section.
			this.simulateSegment(section, position, axisX, axisY, axisZ, end, distance, curveSpan, curveRadiusSq,
					slopeSpan, (long) slopeRadius * slopeRadius >> 12, apex, false);
			this.rayRoot = -1;
			FixedMath.rootGuess = -1;
			this.curveRoot = -1;
			this.slopeRoot = -1;
			while (true) {
				savedRows = rowMark;
				if (stopped != 0 || rowsLeft <= 0) {
					rowMark = rowsLeft;
					break;
				}
				int row = BaseScreen.viewSize - rowsLeft;
				// On a slope, the row's view ray runs from height horizonY at z 0 to z 16384. Its
				// far height falls with the row, so the bottom row drops by 16384 over that
				// distance. The ray is intersected with the circle of radius slope around the
				// slope centre.
				if (this.slopeStrengths[section] != 0) {
					// intersect the view ray of this row with the slope arc
					int[] scratch = FixedMath.allocVec();
					int slope = this.slopeStrengths[section];
					int[] slopeCenter = FixedMath.scaleVecInto(axisY, slope, FixedMath.allocVec());
					int[] center = FixedMath.addVec(position, slopeCenter, scratch);
					int[] near = FixedMath.vec3(0, BaseScreen.horizonY, 0);
					int[] far = FixedMath.vec3(0, BaseScreen.horizonY + 16384 - (rowsLeft << 15) / BaseScreen.viewSize, 16384);
					int[] nearRel = FixedMath.subVec(near, center, near);
					int[] farRel = FixedMath.subVec(far, center, far);
					int dz = farRel[2] - nearRel[2];
					int dy = farRel[1] - nearRel[1];
					int lengthSq = FixedMath.mulFixed(dz, dz) + (dy * dy >> 12);
					int cross = FixedMath.mulFixed(nearRel[2], farRel[1]) - FixedMath.mulFixed(farRel[2], nearRel[1]);
					// The discriminant is radius squared times the squared ray length, minus the
					// squared cross product. A negative value means the ray misses the circle, and
					// hit becomes -1.
					long discriminant = (((long) slope * slope >> 12) * lengthSq >> 12) - ((long) cross * cross >> 12);
					int hit;
					if (discriminant >= 0L) {
						if (discriminant != 0L) {
							int sign = 4096;
							if (dy < 0) {
								sign = -4096;
							}
							int crossY = FixedMath.mulFixed(cross, dy);
							int signedDz = FixedMath.mulFixed(sign, dz);
							int root = FixedMath.sqrtFixed(discriminant, this.rayRoot);
							this.rayRoot = root;
							// The sign of the root term is chosen from the ray's vertical
							// direction and the slope sign, which picks one of the two circle
							// intersections.
							if (signedDz > 0) {
								if (slope <= 0) {
									hit = center[2] + FixedMath.divFixed(crossY - FixedMath.mulFixed(signedDz, root), lengthSq);
								} else {
									hit = center[2] + FixedMath.divFixed(crossY + FixedMath.mulFixed(signedDz, root), lengthSq);
								}
							} else if (slope > 0) {
								hit = center[2] + FixedMath.divFixed(crossY - FixedMath.mulFixed(signedDz, root), lengthSq);
							} else {
								hit = center[2] + FixedMath.divFixed(crossY + FixedMath.mulFixed(signedDz, root), lengthSq);
							}
						} else {
							hit = FixedMath.mulDiv(cross, dy, lengthSq) + center[2];
						}
					} else {
						hit = -1;
					}
					FixedMath.recycle(center);
					FixedMath.recycle(slopeCenter);
					FixedMath.recycle(nearRel);
					FixedMath.recycle(farRel);
					// A hit is taken unless it is nearer than the current depth by less than
					// |slope|/2048. For a slope of 409600 that tolerance is 200.
					int tolerance = Math.abs(slope) / 2048;
					if (hit >= depth || depth - hit >= tolerance) {
						depth = hit;
					}
				} else if (position[1] != apex[1]) {
					// intersect the view ray of this row with the straight incline
					long rayHeight = BaseScreen.horizonY + 16384 - (rowsLeft << 15) / BaseScreen.viewSize - BaseScreen.horizonY;
					int scaledHorizon = FixedMath.mulFixed(-16384, BaseScreen.horizonY);
					int rise = apex[1] - position[1];
					int run = position[2] - apex[2];
					// A zero denominator means the ray runs parallel to the incline, and the row
					// is marked with depth -1.
					long denominator = (rayHeight * run >> 12) - ((long) rise * -16384 >> 12);
					int cross = FixedMath.mulFixed(rise, position[2]) + FixedMath.mulFixed(run, position[1]);
					if (denominator != 0L) {
						depth = (int) ((((long) run * scaledHorizon >> 12) - ((long) -16384 * cross >> 12) << 24) / denominator >> 12);
					} else {
						depth = -1;
					}
				} else {
					// With no slope and a flat section, the depth comes straight from rowToDepth.
					depth = BaseScreen.rowToDepth(rowsLeft, 0);
				}
				// A -1 depth sets lostDepth, which stops roadFarDepth from rising. The checks
				// below then end the walk.
				if (depth == -1) {
					lostDepth = 1;
				}
				// A section whose start lies nearer than z 16384 gives no rows.
				if (position[2] < 16384) {
					rowMark = rowsLeft;
					break;
				}
				// The first row of a section is not allowed to be nearer than the section's start.
				if (firstRow != 0 && depth < position[2]) {
					depth = position[2];
				}
				firstRow = 0;
				if (depth < 0) {
					rowMark = rowsLeft;
					stopped = 1;
					break;
				}
				// The first depth beyond the far limit is clamped once to 221183, so a horizon row
				// is still filled; later rows past the limit end the section.
				if (depth >= 221184 && clippedFar == 0) {
					depth = 221183;
					clippedFar = 1;
					rowMark = savedRows;
				} else {
					rowMark = rowsLeft;
				}
				// Depths outside the span from the section start to its apex belong to another
				// section. The loop breaks, and the next section resumes from the same rowsLeft.
				if (depth >= 221184 || depth < position[2] || depth >= apex[2]) {
					break;
				}
				int along;
				// On a curve, the depth is turned into distance along the arc: the asin of its z
				// relative to the centre, minus arcStartAngle, times the radius. For radius 409600
				// and an angle difference of 1024, along is 102400.
				if (this.curveStrengths[section] != 0) {
					int radius = Math.abs(this.curveStrengths[section]);
					int angle = FixedMath.divFixed(depth - (position[2] + FixedMath.mulFixed(axisX[2], this.curveStrengths[section])), radius);
					if (angle >= 60) {
						if (angle <= 4096) {
							along = (FixedMath.asinFixed(angle, true) - this.arcStartAngle) * radius >> 12;
						} else {
							// A depth beyond the circle marks the row with -21555. That also ends
							// the walk, and drawTrack skips such rows.
							along = -21555;
						}
					} else {
						along = depth - position[2];
					}
				} else {
					// On a straight, distance along the section is the depth covered, scaled by
					// the section distance over its z span.
					int covered = depth - position[2];
					int span = end[2] - position[2];
					along = 0;
					if (span != 0) {
						along = FixedMath.mulDiv(covered, distance, span);
					}
				}
				if (along == -21555) {
					this.rowCenters[row] = -21555;
					stopped = 1;
					break;
				}
				int travel = offset + along;
				int phase = travel % 16384;
				int band;
				// The edge colour band comes from the position within a 16384 stripe. Unless
				// palette entry 3 is 16711935, there are four bands of 4096, so phase 9000 gives
				// band 2; otherwise three bands of about 5461, so phase 9000 gives band 1.
				if (palette[3] != 16711935) {
					if (phase >= 4096) {
						if (phase >= 8192) {
							if (phase < 12288) {
								band = 2;
							} else {
								band = 3;
							}
						} else {
							band = 1;
						}
					} else {
						band = 0;
					}
				} else if (phase >= 5461) {
					if (phase < 10922) {
						band = 1;
					} else {
						band = 2;
					}
				} else {
					band = 0;
				}
				this.rowEdgeColors[row] = (byte) band;
				this.rowDepths[row] = depth;
				// Stored as track units shifted right by 12 in a short, counted from the start of
				// the current section.
				this.rowDistances[row] = (short) (passedLength + travel >> 12);
				this.rowSections[row] = section;
				int screenX;
				// The row centre is projected from the point on the arc at this distance. Extend
				// is on, so rows past the turn still get a position.
				if (this.curveStrengths[section] != 0) {
					int forward = this.forwardDistance(section, along, curveSpan, slopeSpan, true);
					int side = this.curveSideOffset(section, forward, curveRadiusSq);
					if (side != -1412584499) {
						int[] point = FixedMath.allocVec();
						FixedMath.scaleVecInto(axisZ, forward, point);
						int[] sideStep = FixedMath.allocVec();
						FixedMath.scaleVecInto(axisX, side, sideStep);
						FixedMath.addVec(point, sideStep, point);
						FixedMath.addVec(point, position, point);
						screenX = BaseScreen.projectX(point[0], point[2]);
						FixedMath.recycle(point);
						FixedMath.recycle(sideStep);
					} else {
						screenX = -21555;
					}
				} else {
					int[] point = FixedMath.allocVec();
					FixedMath.scaleVecInto(axisZ, along, point);
					FixedMath.addVec(point, position, point);
					screenX = BaseScreen.projectX(point[0], depth);
					FixedMath.recycle(point);
				}
				this.rowCenters[row] = (short) screenX;
				if (lostDepth == 0) {
					this.roadFarDepth = Math.max(this.roadFarDepth, depth);
				}
				this.topRow = Math.max(this.topRow, row);
				// Shade is which half of a 40960 stripe the row falls in, 0 or 1. Travel 30000
				// gives 60000/40960 = 1. The double modulo keeps negative travel in range.
				this.rowShades[row] = (byte) (((travel % 40960 + 40960) % 40960 << 1) / 40960);
				this.rowSpriteSizes[row] = (byte) rowAtDepth(depth);
				// Inside the rowSteps table, the next sampled row lies rowSteps rows further up;
				// beyond the table, rows advance two at a time.
				if (row < this.rowSteps.length) {
					rowsLeft = rowMark - this.rowSteps[row];
					continue;
				}
				rowsLeft = rowMark - 2;
			}
			rowsLeft = rowMark;
			// turnAxes rotates the axes into the next section's frame, and its turn adds to the
			// loop's bound of plus or minus 9650.
			totalTurn += this.turnAxes(section, axisX, axisY, axisZ, distance);
			FixedMath.copyInto(end, position);
			passedLength += this.sectionLengths[section];
			index++;
			if (index == this.trackSections.length) {
				index = 0;
			}
			sectionsWalked++;
			offset = 0;
			section = this.trackSections[index];
			distance = this.sectionLengths[section];
			FixedMath.recycle(apex);
			FixedMath.recycle(end);
		} while (totalTurn < 9650 && totalTurn > -9650);
		// If every row got a depth, far sprites start only at the far limit.
		if (lostDepth == 0) {
			this.roadFarDepth = 221184;
		}
		this.roadRows = BaseScreen.viewSize - rowsLeft;
		// Rows from the road top up to the ground limit copy the last road depth, so the ground
		// fill in drawTrack has a fog depth to read there.
		int groundLimit = Math.min(this.bottomY + this.backdropHeight, this.getOriginY() + BaseScreen.viewSize - this.roadRows);
		for (int row = this.roadRows; row <= this.screenBottom - groundLimit && row < this.rowDepths.length; row++) {
			this.rowDepths[row] = this.rowDepths[this.roadRows - 1];
		}
		FixedMath.recycle(position);
		FixedMath.recycle(axisX);
		FixedMath.recycle(axisY);
		int row = 0;
		FixedMath.recycle(axisZ);
		// fill the rows between computed samples by interpolation
		int sampledRows = Math.min(this.roadRows, this.rowSteps.length);
		for (; row < sampledRows; row += 2) {
			// Rows marked 0 in rowSteps are blended between lastSampleRows and nextSampleRows
			// using sampleBlend. With steps of 4, row 2 lies halfway between rows 0 and 4 and gets
			// a blend of 2048.
			if (this.rowSteps[row] == 0) {
				short from = this.lastSampleRows[row];
				short to = this.nextSampleRows[row];
				// When the next sample is the road top itself, no data exists there, so the values
				// are copied from the last sample instead.
				if (to != this.roadRows) {
					this.rowDistances[row] = (short) (((this.rowDistances[to] - this.rowDistances[from]) * this.sampleBlend[row] >> 12) + this.rowDistances[from]);
					this.rowSections[row] = (byte) (((this.rowSections[to] - this.rowSections[from]) * this.sampleBlend[row] >> 12) + this.rowSections[from]);
					this.rowCenters[row] = (short) (((this.rowCenters[to] - this.rowCenters[from]) * this.sampleBlend[row] >> 12) + this.rowCenters[from]);
					this.rowShades[row] = (byte) (((this.rowShades[to] - this.rowShades[from]) * this.sampleBlend[row] >> 12) + this.rowShades[from]);
					this.rowSpriteSizes[row] = (byte) (((this.rowSpriteSizes[to] - this.rowSpriteSizes[from]) * this.sampleBlend[row] >> 12) + this.rowSpriteSizes[from]);
				} else {
					this.rowDistances[row] = this.rowDistances[from];
					this.rowSections[row] = this.rowSections[from];
					this.rowCenters[row] = this.rowCenters[from];
					this.rowShades[row] = this.rowShades[from];
					// Past the last computed row, the sprite size is extrapolated from the distance
					// ahead instead of blended.
					int ahead = this.rowDistances[from] - (this.sectionOffset >> 12);
					this.rowSpriteSizes[row] = (byte) rowAtDepth(FixedMath.interpolate(ahead, 54, from, row, to));
				}
			}
		}
		this.rayRoot = -1;
		FixedMath.rootGuess = -1;
		this.curveRoot = -1;
		this.slopeRoot = -1;
		// The prop pass walks up to five sections again, with fresh axes, and rebuilds the draw
		// queue from empty.
		this.queuedDraws = 0;
		int passedIndex = 0;
		this.appendedDraws = 0;
		int passedSum = 0;
		for (; passedIndex < this.sectionIndex; passedIndex++) {
			passedSum += this.sectionLengths[this.trackSections[passedIndex]];
		}
		int lapSum = 0;
		// lapSum equals one lap's length. Racer distances are reduced modulo it so that later laps
		// map onto the same sections.
		for (int i = 0; i < this.trackSections.length; i++) {
			lapSum += this.sectionLengths[this.trackSections[i]];
		}
		int[] propAxisX = FixedMath.vec3(4096, 0, 0);
		int[] propAxisY = FixedMath.vec3(0, 4096, 0);
		int[] propAxisZ = FixedMath.vec3(0, 0, 4096);
		int[] propPosition = FixedMath.allocVec();
		propPosition[0] = 0;
		propPosition[1] = 0;
		propPosition[2] = 16384;
		int[] propApex = FixedMath.vec3(0, 0, 0);
		int[] propEnd = FixedMath.vec3(0, 0, 0);
		int[] screen = FixedMath.vec3(0, 0, 0);
		int fade = 4096;
		int propTurn = 0;
		int scale = 4096;
		int[] world = FixedMath.vec3(0, 0, 0);
		// sectionStart is where each walked section begins relative to the player, negative for
		// the current one. Only things from 0 to 221184 ahead are queued.
		int startOffset = this.sectionOffset;
		int sectionStart = -this.sectionOffset;
		for (int step = 0; step < 5; step++) {
			int stepIndex = (this.sectionIndex + step) % this.trackSections.length;
			byte stepSection = this.trackSections[stepIndex];
			int stepDistance = this.sectionLengths[stepSection] - startOffset;
			int curveRadius = Math.abs(this.curveStrengths[stepSection]);
			int curveSpan = FixedMath.mulFixed(25735, curveRadius);
			int curveRadiusSq = FixedMath.mulFixed(curveRadius, curveRadius);
			int slopeRadius = Math.abs(this.slopeStrengths[stepSection]);
			int slopeSpan = FixedMath.mulFixed(25735, slopeRadius);
			// scale collects the fade results of the sections walked so far, so racers on turned
			// sections get smaller lateral offsets.
			scale = FixedMath.mulFixed(scale, fade);
			fade = this.simulateSegment(stepSection, propPosition, propAxisX, propAxisY, propAxisZ, propEnd, stepDistance,
					curveSpan, curveRadiusSq, slopeSpan, (long) slopeRadius * slopeRadius >> 12, propApex, true);
			this.rayRoot = -1;
			FixedMath.rootGuess = -1;
			this.curveRoot = -1;
			this.slopeRoot = -1;
			if (propTurn < 9650 && propTurn > -9650) {
				// The player is queued only while the first section is walked; that section is
				// reached while the turn is still zero, so it is always queued.
				if (step == 0) {
					// The player is queued at the screen centre, a camera distance ahead, with the
					// camera distance less 16384 as its depth.
					int playerDepth = BaseScreen.cameraDistance - 16384;
					this.queueDraw(BaseScreen.viewSize >> 1, BaseScreen.projectY(this.getMarkerHeight(), BaseScreen.cameraDistance),
							playerDepth, playerDepth, 1, 0, false);
				}
				int stepLength = this.sectionLengths[stepSection];
				for (int racer = 1; racer < this.racerCount; racer++) {
					// A racer is queued in the section whose lap range holds its distance, taken
					// less 16384 and modulo lapSum.
					int lapStart = passedSum % lapSum;
					int racerDistance = (this.getRacerPosition(racer)[1] - 16384) % lapSum;
					if (racerDistance >= lapStart && racerDistance < lapStart + stepLength) {
						int racerLateral = this.getRacerPosition(racer)[0];
						int intoSection = racerDistance - lapStart;
						int ahead = sectionStart + intoSection;
						if (ahead >= 0 && ahead <= 221184) {
							// A full queue ends the racer loop for this section only; the prop
							// loop below checks the limit again.
							if (this.queuedDraws >= 45) {
								break;
							}
							this.projectPoint(screen, null, stepSection, intoSection, racerLateral, propPosition, propAxisX,
									propAxisY, propAxisZ, true, scale);
							// Racers are given type 3 plus their index and keep their lateral
							// offset as the draw parameter.
							this.queueDraw(screen[0], screen[1], screen[2], screen[2], 3 + racer, racerLateral, false);
						}
					}
				}
				// The behind marker is queued only in the first section, and only when
				// behindCarLateral is at least -40960. Its y comes from the marker height at the
				// camera distance, not from the projected point.
				int behindLateral = this.behindCarLateral();
				if (behindLateral >= -40960 && step == 0) {
					int lapStart = passedSum % lapSum;
					this.projectPoint(screen, null, stepSection, (this.getRacerPosition(0)[1] - 16384) % lapSum - lapStart,
							behindLateral, propPosition, propAxisX, propAxisY, propAxisZ, true, scale);
					this.queueDraw(screen[0], BaseScreen.projectY(this.getMarkerHeight(), BaseScreen.cameraDistance), screen[2],
							screen[2], 2, 0, false);
				}
				// Props of a section type occupy the contiguous slots from sectionFirstSprite to
				// sectionLastSprite, because loadTrackData sorted them by type. A first slot of -1
				// skips the loop.
				int slot = this.sectionFirstSprite[stepSection];
				short lastSlot = this.sectionLastSprite[stepSection];
				for (; slot <= lastSlot && slot >= 0; slot++) {
					byte id = this.spriteIds[slot];
					int lateral = this.spritePositions[slot];
					int intoSection = this.spriteOffsets[slot];
					int ahead = sectionStart + intoSection;
					if (ahead >= 0 && ahead <= 221184) {
						if (this.queuedDraws >= 45) {
							break;
						}
						// Negative ids and blocked ids are left out here. The blocked ones are the
						// overlays positioned at the end of this method and drawn first by
						// drawTrack.
						if (id >= 0 && !FixedMath.isBlocked(id)) {
							this.projectPoint(screen, world, stepSection, intoSection, lateral, propPosition, propAxisX,
									propAxisY, propAxisZ, false, 4096);
							int x = screen[0];
							int y = screen[1];
							int propDepth = screen[2];
							// Props nearer than depth 8192 are not queued.
							if (propDepth >= 8192) {
								this.hitStatus[0] = -21555;
								boolean append;
								// Ids 91 and 92 are used by loadTrackData for the start grid rows
								// and the second gate. They are appended, so they stay out of the
								// sort.
								if (id != 91 && id != 92) {
									append = false;
								} else {
									append = true;
								}
								this.queueDraw(x, y, propDepth, propDepth, id, lateral, append);
								// topRow rises to a prop's screen row so the ground fill in
								// drawTrack reaches up behind it.
								this.topRow = Math.max(this.topRow, BaseScreen.viewSize - y);
							}
						}
					}
				}
			}
			startOffset = 0;
			// The axes turn by the whole section before the next one is walked; its start offset
			// is 0, and only the first section starts part-way.
			propTurn += this.turnAxes(stepSection, propAxisX, propAxisY, propAxisZ, stepDistance);
			FixedMath.copyInto(propEnd, propPosition);
			passedSum += this.sectionLengths[stepSection];
			sectionStart += this.sectionLengths[stepSection];
		}
		FixedMath.recycle(world);
		FixedMath.recycle(screen);
		FixedMath.recycle(propEnd);
		FixedMath.recycle(propApex);
		FixedMath.recycle(propPosition);
		int first = 0;
		FixedMath.recycle(propAxisX);
		FixedMath.recycle(propAxisY);
		FixedMath.recycle(propAxisZ);
		// sort the inserted draws by their sort key
		int[] swap = new int[10];
		int sortCount = this.queuedDraws - this.appendedDraws;
		// An exchange sort puts the inserted entries in ascending sort key, nearest first.
		// drawSprites walks backwards, so it paints them far to near. Appended entries past
		// sortCount keep their order.
		for (; first < sortCount - 1; first++) {
			for (int second = first + 1; second < sortCount; second++) {
				int firstBase = first * 10;
				int secondBase = second * 10;
				if (this.drawQueue[firstBase + 8] > this.drawQueue[secondBase + 8]) {
					System.arraycopy(this.drawQueue, firstBase, swap, 0, 10);
					System.arraycopy(this.drawQueue, secondBase, this.drawQueue, firstBase, 10);
					System.arraycopy(swap, 0, this.drawQueue, secondBase, 10);
				}
			}
		}
		int pitch = this.pitch;
		int pitchSq = FixedMath.mulFixed(pitch, pitch);
		// The lift is an odd polynomial in pitch, 54 times p times (1 + p²(1300 + 832p²)) in fixed
		// point. Pitch 0 gives 0, and the sign of the pitch moves the backdrop base up or down.
		int horizonLift = 54 * FixedMath.mulFixed(FixedMath.mulFixed(FixedMath.mulFixed(832, pitchSq) + 1300, pitchSq) + 4096, pitch);
		this.bottomY = this.getOriginY() + BaseScreen.projectY(horizonLift, 221184);
		if (this.curveStrengths[this.getCurrentSectionId()] != 0) {
			// Scroll is -20 times sideShift, and the sky layer moves at half the hill rate. A
			// shift of 567 adds -11340 to hillScroll and -5670 to skyScroll; drawTrack reads both
			// shifted right by 12.
			int scroll = this.sideShift(this.getStepDistance()) * -20;
			if (scroll != 0) {
				this.skyScroll += scroll / 2;
				this.hillScroll += scroll;
			}
		}
		byte current = this.trackSections[this.sectionIndex];
		if (this.curveStrengths[current] != 0) {
			// half and shift use the same scaling. shift grows with sectionOffset, and at
			// mid-section it equals half, so the overlay sits at the screen centre. It slides away
			// in the direction set by the curve's sign.
			int half = FixedMath.divFixed(this.sectionLengths[this.trackSections[this.sectionIndex]] / 2 * 7 * -40, this.curveStrengths[current]);
			int shift = FixedMath.divFixed(this.sectionOffset * 7 * -40, this.curveStrengths[current]);
			for (int i = 0; i < this.sectionSprites[current].length; i++) {
				short slot = this.sectionSprites[current][i];
				this.spritePositions[slot] = (BaseScreen.viewSize / 2 << 12) + shift - half;
			}
		}
	}

	/**
	 * Draw sky, backdrop, ground, road rows, props and weather.
	 */
	protected final void drawTrack(Graphics graphics) {
		int skyBottom;
		if (this.skyFrame >= 0) {
			this.backdropSprites.getFrameRect(this.skyFrame, this.bounds);
			// With a sky frame, the sky bands stop above that frame's height.
			skyBottom = this.bottomY - this.bounds[3];
		} else {
			skyBottom = this.bottomY;
		}
		// Sky bands stack upwards from skyBottom, 15 rows each. For bottomY 100 and no sky frame:
		// colour 3 from 85 down, colour 2 at 70 to 84, colour 1 at 55 to 69, and colour 0 from 0
		// to 54.
		graphics.setColor(this.skyColors[3]);
		int lowBand = skyBottom - 15;
		// The lowest fill is bottomY tall, so it also covers everything below it well past
		// bottomY; the ground and road are painted over it later.
		graphics.fillRect(0, lowBand, 240, this.bottomY);
		int midBand = lowBand - 15;
		graphics.setColor(this.skyColors[2]);
		graphics.fillRect(0, midBand, 240, 15);
		graphics.setColor(this.skyColors[1]);
		graphics.fillRect(0, midBand - 15, 240, 15);
		graphics.setColor(this.skyColors[0]);
		graphics.fillRect(0, 0, 240, midBand - 15);
		// Both backdrop layers are tiled at bottomY, each frame repeated at its own width and
		// shifted by its scroll value.
		if (this.skyFrame >= 0) {
			this.backdropSprites.getFrameRect(this.skyFrame, this.bounds);
			this.tileBackdrop(graphics, this.skyFrame, this.skyScroll >> 12, this.bottomY, this.bounds[2]);
		}
		if (this.hillFrame >= 0) {
			this.backdropSprites.getFrameRect(this.hillFrame, this.bounds);
			this.tileBackdrop(graphics, this.hillFrame, this.hillScroll >> 12, this.bottomY, this.bounds[2]);
		}
		// This is the same ground limit updateTrack used when it copied depths into these rows.
		int groundLimit = Math.min(this.bottomY + this.backdropHeight, this.getOriginY() + BaseScreen.viewSize - this.roadRows);
		int lastRow = this.roadRows - 1;
		// The ground colour is sampled at the even row just below the road top, since only even
		// rows hold samples.
		int groundColor = this.getSectionColor(true, lastRow - (lastRow & 1), 0);
		for (int row = this.roadRows; row <= this.screenBottom - groundLimit; row++) {
			int fog;
			// Rows above the view have no stored depth and get full fog.
			if (row < BaseScreen.viewSize) {
				fog = getFogAlpha(this.rowDepths[row - (row & 1)]);
			} else {
				fog = 4096;
			}
			graphics.setColor(FixedMath.mixColor(groundColor, palette[16], 0, fog, 4096));
			graphics.fillRect(0, this.screenBottom - row, 240, 1);
		}
		// Rows up to topRow, where props rise above the road, get ground painted behind them too.
		for (int row = this.roadRows; row <= this.topRow; row++) {
			int fog = getFogAlpha(this.rowDepths[row - (row & 1)]);
			graphics.setColor(FixedMath.mixColor(groundColor, palette[16], 0, fog, 4096));
			graphics.fillRect(0, this.screenBottom - row, 240, 1);
		}
		// The blocked overlays of the current section type are drawn at their slid x, at the top
		// row, with depth 16384.
		byte current = this.trackSections[this.sectionIndex];
		for (int i = 0; i < this.sectionSprites[current].length; i++) {
			short slot = this.sectionSprites[current][i];
			int x = this.spritePositions[slot] >> 12;
			int y = this.screenBottom - this.topRow;
			byte id = this.spriteIds[slot];
			sprites[id].draw(graphics, x, y, 16384, this.carSprites, 0, 0);
		}
		// Sprites at or beyond the road's far depth are drawn before the ground and road, so the
		// road covers them.
		this.drawSprites(graphics, this.roadFarDepth, Integer.MAX_VALUE);
		// ground bands left and right of the road, one per stripe
		int stripe = this.rowDistances[0] >> 2;
		int lastEdge = 0;
		// Bands follow stripes of four distance units (rowDistances shifted right by 2). Each band
		// runs from one stripe change to the next, and phase moves on per band, so the colours
		// cycle through four palette entries.
		int phase = stripe;
		int row = 0;
		int originX = this.getOriginX();
		int lastBand;
		do {
			int prevEdge = lastEdge;
			int bandStart = row;
			if (bandStart >= this.roadRows) {
				break;
			}
			for (row = bandStart + 1; row < this.roadRows; row++) {
				if (stripe != this.rowDistances[row - (row & 1)] >> 2) {
					stripe = this.rowDistances[row - (row & 1)] >> 2;
					break;
				}
			}
			lastBand = 0;
			if (row > this.roadRows - 1) {
				lastBand = 1;
				row = this.roadRows - 1;
			}
			int sample = row - (row & 1);
			int leftEdge = originX + this.rowCenters[bandStart - (bandStart & 1)];
			lastEdge = originX + this.rowCenters[sample];
			int rightEdge;
			// An off-road row has no centre. The previous edge is kept, and both centre values are
			// pinned to 240 when that edge lies in the right half, or to 0 otherwise.
			if (this.rowCenters[sample] == -21555) {
				if (240 - prevEdge < prevEdge) {
					lastEdge = prevEdge;
					leftEdge = 240;
					rightEdge = 240;
				} else {
					rightEdge = 0;
					lastEdge = prevEdge;
					leftEdge = 0;
				}
			} else {
				rightEdge = lastEdge;
			}
			phase++;
			int fog = getFogAlpha(this.rowDepths[sample]);
			int leftColor = this.getSectionColor(true, sample, phase);
			// The two fills reach the road centre at the band's two ends: the left one up to the
			// larger x, the right one from the smaller. A bending road therefore leaves no gap,
			// and the road drawn next covers the middle.
			int maxEdge = Math.max(leftEdge, rightEdge);
			graphics.setColor(FixedMath.mixColor(leftColor, palette[16], 0, fog, 4096));
			graphics.fillRect(0, this.screenBottom - row, maxEdge, row - bandStart);
			int rightColor = this.getSectionColor(false, sample, phase);
			int minEdge = Math.min(leftEdge, rightEdge);
			graphics.setColor(FixedMath.mixColor(rightColor, palette[16], 0, fog, 4096));
			graphics.fillRect(minEdge, this.screenBottom - row, 240 - minEdge, row - bandStart);
		} while (lastBand == 0);
		int baseRow = this.getOriginY() + BaseScreen.viewSize - 2;
		int edgeOriginX = this.getOriginX();
		// Road rows are drawn in pairs from the even samples, each as one road sprite split into
		// two halves around the row centre; the second half is drawn with transform argument 2.
		for (int roadRow = 0; roadRow < this.roadRows; roadRow += 2) {
			if (this.rowCenters[roadRow] != -21555) {
				int centerX = edgeOriginX + this.rowCenters[roadRow];
				int y = baseRow - roadRow;
				byte shade = this.rowShades[roadRow];
				int size = this.rowSpriteSizes[roadRow];
				// Sizes above 127 were stored in a byte and read back negative, so masking
				// restores the value.
				if (size < 0) {
					size &= 0xff;
				}
				// One road sprite serves two rows, so size shifted right by 1 picks it, clamped to
				// the last sprite.
				int spriteIndex = size >> 1;
				if (spriteIndex > this.roadSprites.length - 1) {
					spriteIndex = this.roadSprites.length - 1;
				}
				// Shade 0 or 1 selects source rows 0–1 or 2–3 of the sprite, which gives the
				// alternating stripe.
				int sourceY = shade << 1;
				FixedMath road = this.roadSprites[spriteIndex];
				int width = road.image.getWidth() << 1;
				do {
					int halfWidth = width >> 1;
					road.drawRegion(graphics, 0, sourceY, halfWidth, 2, 0, centerX - halfWidth, y);
					road.drawRegion(graphics, 0, sourceY, halfWidth, 2, 2, centerX, y);
					// The kerb is a fifteenth of the road width, the same fraction getSurface
					// uses. It is drawn on the left when flag 1 is set and on the right when flag
					// 2 is set.
					int edgeWidth = width / 15;
					byte flags = this.sectionFlags[this.rowSections[roadRow]];
					graphics.setColor(palette[this.rowEdgeColors[roadRow]]);
					if ((flags & 1) != 0) {
						graphics.fillRect(centerX - (width >> 1), y, edgeWidth, 2);
					}
					if ((flags & 2) != 0) {
						graphics.fillRect(centerX + (width >> 1) - edgeWidth, y, edgeWidth, 2);
					}
					// Only row 0 repeats downwards to the screen bottom, which fills the strip
					// below the first sampled row.
					if (roadRow != 0) {
						break;
					}
					y += 2;
				} while (y < this.screenBottom);
			}
		}
		this.drawSprites(graphics, 0, this.roadFarDepth);
		// Starting weather from none, or stopping it, arms a fade of 5000. A switch between two
		// weather kinds takes effect at once.
		if (this.shownWeather != this.weatherMode) {
			if (this.weatherMode != 0) {
				if (this.shownWeather == 0) {
					if (this.weatherFade < 0) {
						this.weatherFade = 5000;
					}
				} else {
					this.shownWeather = this.weatherMode;
				}
			} else if (this.weatherFade < 0) {
				this.weatherFade = 5000;
			}
		}
		int activeWeather;
		if (this.shownWeather == 0) {
			activeWeather = this.weatherMode;
		} else {
			activeWeather = this.shownWeather;
		}
		if (activeWeather != 0) {
			int count;
			if (this.weatherFade >= 0) {
				this.weatherFade -= 140;
				if (this.weatherFade < 0) {
					this.shownWeather = this.weatherMode;
				}
				// The flake count follows the fade. While fading in (shownWeather still 0) it is
				// inverted, so a fade of 2500 gives 60 flakes either way, and 120 when no fade
				// runs.
				count = this.weatherFade * 120 / 5000;
				if (this.shownWeather == 0) {
					count = 120 - count;
				}
			} else {
				count = 120;
			}
			// fixed seed so the flakes keep their pattern between frames
			Random random = new Random(1L);
			int layers;
			// Weather 4 spreads flakes over three depth layers, others over six; in this method
			// only weather 4 draws any flakes.
			if (activeWeather == 4) {
				layers = 3;
			} else {
				layers = 6;
			}
			int layerDepth = layers << 12;
			int spreadX = layerDepth << 1;
			int leftX = BaseScreen.cameraX - spreadX / 2;
			int topY = BaseScreen.horizonY - 16384;
			int speed;
			if (activeWeather != 1) {
				speed = 3;
			} else {
				speed = 1;
			}
			// fall loops with weatherTime. With speed 3 and weatherTime 1400, it is 10922 × 1400 /
			// 1000 = 15290, and it wraps after 3000.
			int fall = 32768 / speed * (this.weatherTime % (speed * 1000)) / 1000;
			int shiftX = BaseScreen.cameraX + 61440;
			int travel;
			if (this.carPositions != null && this.getPosition() != null) {
				travel = this.getPosition()[1];
			} else {
				travel = 0;
			}
			// drift ties the flake depth to the player's distance, so flakes pass by as the player
			// advances.
			int drift = travel / 4;
			graphics.translate(0, this.getOriginY());
			switch (activeWeather) {
				case 4:
					{
						int[] colors = new int[]{16711680, 16742655, 14221311, 16743936, 10635287};
						int[] shades = new int[]{6881280, 14197, 7571202, 10635287, 10635287};
						for (int flake = 0; flake < count; flake++) {
							int flakeX = (random.nextInt() & 0x7fffffff) % spreadX + shiftX;
							int flakeY = (random.nextInt() & 0x7fffffff) % 32768 + fall;
							// Depth runs from 4096 to 4096 + layerDepth - 1. Adding drift before
							// the modulo moves each flake nearer as drift grows, then wraps it to
							// the back.
							int flakeDepth = 4096 + layerDepth - 1 - ((random.nextInt() & 0x7fffffff) % layerDepth + drift) % layerDepth;
							int x = BaseScreen.projectX(leftX + spreadX - 1 - flakeX % spreadX, flakeDepth);
							int height = topY + 32768 - 1 - flakeY % 32768;
							int y = BaseScreen.projectY(height, flakeDepth);
							int colorIndex = (random.nextInt() & 0x7fffffff) % colors.length;
							int color = colors[colorIndex];
							int shade = shades[colorIndex];
							// A flake is drawn only while it lies above the road plane at three
							// times its depth; the fog also uses that tripled depth.
							if (y <= BaseScreen.projectY(16384 - BaseScreen.horizonY, flakeDepth * 3)) {
								int fog = getFogAlpha(flakeDepth * 3);
								// Flicker blends the flake colour towards its shade according to
								// where its height falls within each 8192 band.
								int flicker = height % 8192;
								int mixed;
								if (flicker >= 4096) {
									mixed = FixedMath.mixColor(color, shade, 8192, flicker, 4096);
								} else {
									mixed = FixedMath.mixColor(color, shade, 0, flicker, 4096);
								}
								graphics.setColor(FixedMath.mixColor(mixed, palette[16], 0, fog, 4096));
								// Size shrinks with depth: 6 by 5 at depth 4096. With three layers
								// at depth 10240, the width is 6 - (6144/3 × 6 >> 12) = 3.
								int flakeWidth = 6 - ((flakeDepth - 4096) / layers * 6 >> 12);
								int flakeHeight = 5 - ((flakeDepth - 4096) / layers * 5 >> 12);
								// spin cycles each flake's visible height over eight frames,
								// offset by the flake's index.
								int spin = (flake + GameMidlet.engine.frameCounter) % 8;
								int visibleHeight;
								if (spin >= 4) {
									visibleHeight = FixedMath.interpolate(1, flakeHeight, 7, spin, 4);
								} else {
									visibleHeight = FixedMath.interpolate(1, flakeHeight, 0, spin, 3);
								}
								graphics.fillRect(x, y - visibleHeight / 2, flakeWidth, visibleHeight);
							}
						}
						break;
					}
				default:
					break;
			}
			graphics.translate(0, -this.getOriginY());
			if (this.weatherFade > 0 && (this.weatherFade -= 140) <= 0) {
				this.shownWeather = this.weatherMode;
			}
		}
	}

	/**
	 * Tile a backdrop frame across the screen width.
	 */
	private final void tileBackdrop(Graphics graphics, int frame, int x, int y, int spacing) {
		// x is moved left until it is at or below 0, then tiles are drawn every spacing up to the
		// screen width of 240. For x 130 and spacing 100, tiles land at -70, 30, 130 and 230.
		if (spacing > 0) {
			while (x > 0) {
				x -= spacing;
			}
			while (x < 240) {
				if (x + spacing > 0) {
					this.backdropSprites.drawFrame(graphics, frame, -1, x, y);
				}
				x += spacing;
			}
		}
	}

	public final int getSectionCount() {
		// trackSections is null before loadTrackData and after leaveRace, so this throws then.
		if (this.trackSections == null) {
			throw new RuntimeException("m_trackSection not init!");
		} else {
			return this.trackSections.length;
		}
	}

	protected final int getSpeedLimit() {
		// Surface 0 keeps the car's own maximum; the others return fixed caps, the highest being
		// 245760 for surface 4.
		int maxSpeed = this.getMaxSpeed();
		switch (this.getSurface()) {
			case 0:
				return this.getMaxSpeed();
			case 1:
				return 94208;
			case 2:
				return 65536;
			case 3:
				return 139264;
			case 4:
				return 245760;
			default:
				return maxSpeed;
		}
	}

	protected final int getCurrentSectionLength() {
		return this.sectionLengths[this.getCurrentSectionId()];
	}

	/**
	 * Called when a racer passes a track event.
	 */
	protected abstract void onEvent(int kind, int index, int racer);

	protected final boolean isOnSurfaceTwo() {
		return this.getSurface() == 2;
	}

	protected final boolean isOnSurfaceThree() {
		return this.getSurface() == 3;
	}

	protected final boolean isOnSurfaceOne() {
		return this.getSurface() == 1;
	}

	protected final boolean isOnRoad() {
		return this.getSurface() == 0;
	}

	protected final boolean isLastSection() {
		return this.sectionIndex == this.trackSections.length - 1;
	}

	protected final boolean isCurveSection() {
		return this.curveStrengths[this.trackSections[this.sectionIndex]] != 0;
	}

	private static int rowAtDepth(int depth) {
		// Gives the screen row, counted from the bottom, of the road plane at the given depth,
		// clamped at 0 above the view.
		int row = BaseScreen.viewSize - BaseScreen.projectY(BaseScreen.horizonY - 16384, depth);
		return row >= 0 ? row : 0;
	}

	/**
	 * Surface under the car: 0 on the road, 4 on the kerb, 1 to 3 off the road
	 * depending on the roadside flags.
	 */
	private int getSurface() {
		int surface = 0;
		// The kerb band is a fifteenth of the full road width. With halfRoadWidth 40960 the kerb
		// is 5461, so x 38000 on a section with flag 2 gives surface 4.
		int kerb = (this.halfRoadWidth << 1) / 15;
		byte flags = this.sectionFlags[this.getCurrentSectionId()];
		if (this.getPosition()[0] >= -(this.halfRoadWidth - kerb)) {
			if (this.getPosition()[0] > this.halfRoadWidth - kerb && (flags & 2) != 0) {
				surface = 4;
			}
		} else if ((flags & 1) != 0) {
			surface = 4;
		}
		// Off-road surface depends on flags: bit 4 or 8 gives 1, bit 64 or 128 gives 2, and a side
		// with neither bit 16 nor 32 also gives 1.
		if (this.getPosition()[0] >= -this.halfRoadWidth) {
			if (this.getPosition()[0] <= this.halfRoadWidth) {
				return surface;
			}
			// Past the right edge, flag 8 gives 1 and flag 128 gives 2; without flag 32 the result
			// is 1, and with it 3. The left side tests flags 4, 64 and 16 the same way.
			if ((flags & 8) != 0) {
				return 1;
			}
			if ((flags & 128) != 0) {
				return 2;
			}
			if ((flags & 32) == 0) {
				return 1;
			}
		} else {
			if ((flags & 4) != 0) {
				return 1;
			}
			if ((flags & 64) != 0) {
				return 2;
			}
			if ((flags & 16) == 0) {
				return 1;
			}
		}
		return 3;
	}

	public TrackRenderer() {
		super(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	/**
	 * Receives the number of lap events found in the track data.
	 */
	protected abstract void setEventCount(int count);

	protected final void leaveRace() {
		// Drops the track tables. loadTrackData and loadRoadSprites must run again before any
		// frame method, since these all read them.
		this.trackSections = null;
		this.sectionLengths = null;
		this.curveStrengths = null;
		this.slopeStrengths = null;
		this.drawQueue = null;
		this.sectionFirstSprite = null;
		this.sectionLastSprite = null;
		this.auxValues = null;
		this.roadSprites = null;
		this.spriteOffsets = null;
		this.spriteIds = null;
		this.spritePositions = null;
		this.eventSections = null;
		this.eventOffsets = null;
		this.eventKinds = null;
		this.carSprites = null;
		this.rowCenters = null;
		this.rowShades = null;
		this.rowSpriteSizes = null;
		this.rowSections = null;
		this.rowDistances = null;
		this.backdropSprites = null;
		this.rowDepths = null;
		this.skyColors = null;
		this.releaseSlots();
	}

	private static int getFogAlpha(int depth) {
		// Depth is scaled to 4096 at the far limit and capped there; depth 110592 gives 2048. The
		// top byte of palette entry 16 then sets how strong that fog may get.
		int fog = FixedMath.mulDiv(depth, 4096, 221184);
		if (fog > 4096) {
			fog = 4096;
		}
		return FixedMath.interpolate(0, fog, 0, 255 & palette[16] >> 24, 255);
	}

	public final void initCameraBounds() {
		this.getPlayerSprite().getFrameBounds(1, this.bounds, 0);
		int width = this.bounds[2];
		int depth = BaseScreen.cameraDistance;
		int center = BaseScreen.viewSize >> 1;
		int left = BaseScreen.worldToScreenX(center, depth);
		// Steering limits are nine tenths of the projected width of frame 1 at the camera distance.
		this.carHalfWidth = 9 * (BaseScreen.worldToScreenX(center + width, depth) - left) / 10;
		// The length bound is set equal to the width bound.
		this.carHalfLength = this.carHalfWidth;
	}

	private void initParticles() {
		this.particleCount = 0;
		// Forty ints hold eight particles of five ints each; updateParticles stops spawning when
		// the array is full.
		this.particles = new int[40];
		this.particleColors = new int[]{13691644, 10994159, 13165049};
	}

	protected final int getControlMode() {
		return this.controlMode;
	}

	public final int[] getGridPositions() {
		return gridPositions;
	}

	protected final int getCurrentCurve() {
		return this.currentCurve;
	}

	protected final int getTrackLength() {
		return this.trackLength;
	}

	protected final int getCurrentSectionId() {
		return this.trackSections[this.sectionIndex];
	}

	protected final int getCurrentCurveStrength() {
		return this.curveStrengths[this.getCurrentSectionId()];
	}

	private int classifyCurve(int section) {
		// Only 3, 4 or 6 can result. Strengths nearer zero than 221184 in either direction give 3,
		// stronger ones 4, and straights 6.
		if (this.curveStrengths[section] != 0) {
			int curve = this.curveStrengths[section];
			if (curve > 0) {
				if (curve < 221184) {
					return 3;
				}
				if (curve < 409600) {
					return 4;
				}
			} else {
				if (curve >= 0) {
					return 6;
				}
				if (curve > -221184) {
					return 3;
				}
			}
			return 4;
		}
		return 6;
	}

	protected final int classifySection(int section) {
		// Positive strengths map to 0 from 221184 up, 4 from 192512 up, and 6 below that. Negative
		// ones mirror this with 1, 5 and 7. Straights give -1.
		if (this.curveStrengths[section] != 0) {
			int curve = this.curveStrengths[section];
			if (curve > 0) {
				if (curve >= 192512) {
					return curve >= 221184 ? 0 : 4;
				} else {
					return 6;
				}
			} else if (curve < 0) {
				if (curve <= -192512) {
					return curve > -221184 ? 5 : 1;
				} else {
					return 7;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Ground colour beside the road for a screen row, faded with distance.
	 */
	private final int getSectionColor(boolean leftSide, int row, int phase) {
		int sample = Math.min(row, BaseScreen.viewSize - 1);
		// The fade uses only half the fog range: the distance ahead over 221184, times 2048 and
		// capped at 2048. The roadside therefore never goes more than halfway to the fog colour.
		int fade = FixedMath.mulDiv((this.rowDistances[sample] << 12) - this.sectionOffset, 2048, 221184);
		if (fade > 2048) {
			fade = 2048;
		}
		byte flags = this.sectionFlags[this.rowSections[sample]];
		int colorBase;
		// The right side takes base 8 for flag 32 and 12 for flag 128; the left side uses flags 16
		// and 64. Base 4 is the default, and the later test wins.
		if (!leftSide) {
			colorBase = 4;
			if ((flags & 32) != 0) {
				colorBase = 8;
			}
			if ((flags & 128) != 0) {
				colorBase = 12;
			}
		} else {
			colorBase = 4;
			if ((flags & 16) != 0) {
				colorBase = 8;
			}
			if ((flags & 64) != 0) {
				colorBase = 12;
			}
		}
		// phase modulo 4 picks one of four consecutive palette entries from the base, which makes
		// the band stripes.
		return FixedMath.mixColor(palette[colorBase + phase % 4], palette[16], 0, fade, 4096);
	}

	protected final void initTrackState() {
		this.weatherTime = 0;
		// The track's weather is active from the start with weatherChance percent probability; for
		// example, 30 means a random value 0 to 99 below 30.
		if (FixedMath.random(0, 100) < this.weatherChance) {
			this.shownWeather = this.weatherMode = this.trackWeather;
		} else {
			this.shownWeather = this.weatherMode = 0;
		}
		int spread = this.maxSpan - this.minSpan;
		// The first change is scheduled between minSpan and maxSpan of travel from the start.
		this.nextWeatherChange = this.minSpan + (spread > 0 ? FixedMath.random(0, spread) : 0);
		this.sectionIndex = 0;
		// The start offset is negative by the camera distance, so the camera sits behind the first
		// racer's start point.
		this.sectionOffset = -BaseScreen.cameraDistance + this.carPositions[0][1];
		BaseScreen.cameraTravel = this.sectionOffset;
		// Both backdrop layers restart unscrolled.
		this.skyScroll = 0 << 12;
		this.hillScroll = 0 << 12;
		this.sectionStartPitch = 0;
		this.nextSectionClass = -1;
		this.initParticles();
	}

	protected final void loadBackdrop(int stage) {
		String frameName = null;
		String imageName = null;
		// Stages 6 and 11 use frame 0 as a sky layer with no hill layer; every other listed stage
		// uses frame 0 as the hill layer. Any other stage leaves both names null.
		switch (stage) {
			case 0:
				imageName = "?10?";
				frameName = "?041?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 1:
				imageName = "?11?";
				frameName = "?042?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 2:
				imageName = "?12?";
				frameName = "?043?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 3:
				imageName = "?13?";
				frameName = "?044?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 4:
				imageName = "?14?";
				frameName = "?045?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 5:
				imageName = "?15?";
				frameName = "?046?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 6:
				imageName = "?16?";
				frameName = "?047?";
				this.hillFrame = -1;
				this.skyFrame = 0;
				break;
			case 7:
				imageName = "?17?";
				frameName = "?048?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 8:
				imageName = "?18?";
				frameName = "?049?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 9:
				imageName = "?20?";
				frameName = "?050?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 10:
				imageName = "?21?";
				frameName = "?051?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 11:
				imageName = "?22?";
				frameName = "?052?";
				this.hillFrame = -1;
				this.skyFrame = 0;
				break;
			case 12:
				imageName = "?23?";
				frameName = "?053?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 13:
				imageName = "?24?";
				frameName = "?054?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 14:
				imageName = "?25?";
				frameName = "?055?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 15:
				imageName = "?26?";
				frameName = "?056?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 16:
				imageName = "?27?";
				frameName = "?057?";
				this.hillFrame = 0;
				this.skyFrame = -1;
				break;
			case 17:
				imageName = "?28?";
				frameName = "?058?";
				this.hillFrame = 0;
				this.skyFrame = -1;
		}

		this.backdropSprites = FixedMath.load(frameName, imageName);
		// backdropHeight is the bottom of whichever layer is used, its top plus its height;
		// updateTrack and drawTrack use it for the ground limit.
		if (this.hillFrame < 0) {
			if (this.skyFrame >= 0) {
				this.backdropSprites.getFrameRect(this.skyFrame, this.bounds);
				this.backdropHeight = this.bounds[1] + this.bounds[3];
			}
		} else {
			this.backdropSprites.getFrameRect(this.hillFrame, this.bounds);
			this.backdropHeight = this.bounds[1] + this.bounds[3];
		}
	}

	protected final void updateSteering() {
		int steer = 0;
		// Surfaces 1 and 2 also set surfaceEffect to 2 and 1. Every surface but the road starts a
		// wobble of 204.
		switch (this.getSurface()) {
			case 0:
				this.surfaceEffect = 0;
				break;
			case 1:
				steer = 204;
				if (this.surfaceEffect != 2) {
					this.surfaceEffect = 2;
				}
				break;
			case 2:
				steer = 204;
				if (this.surfaceEffect != 1) {
					this.surfaceEffect = 1;
				}
				break;
			case 3:
				steer = 204;
				this.surfaceEffect = 0;
				break;
			case 4:
				steer = 204;
				this.surfaceEffect = 0;
		}

		if (this.carSpeeds[0] == 0) {
			steer = 0;
		}

		if (steer != 0) {
			// Inside plus or minus 136 the wobble restarts at 204; outside, it flips sign and
			// shrinks by about 0.8. So 204 becomes about -163, then about 131, which lies inside
			// the band and restarts at 204.
			if (this.markerWobble > -136 && this.markerWobble < 136) {
				this.markerWobble = steer;
			} else {
				this.markerWobble = FixedMath.mulFixed(this.markerWobble, -3276);
			}
		} else {
			this.markerWobble = 0;
		}

		if (this.carSpeeds[0] == 0 && this.surfaceEffect != 0) {
			this.surfaceEffect = 0;
		}
	}

	public final void initTrack() {
		this.clearBuffers();
		this.trackLength = 0;
		// There are 45 draw slots of ten ints each, matching the queue limit in queueDraw.
		this.drawQueue = new int[450];
		this.weatherFade = -1;
		// Fifteen three-int vectors are pooled; the frame code takes its vectors from this pool
		// and returns them with recycle.
		FixedMath.vectorPool = new int[15][];
		for (int i = 0; i < FixedMath.vectorPool.length; i++) {
			FixedMath.vectorPool[i] = new int[3];
		}
		FixedMath.vectorPoolLast = FixedMath.vectorPool.length - 1;
		this.initParticles();
		short[] steps;
		// Variant 1 samples the road every fourth row for 240 rows. Otherwise only rows 0 and 1
		// are sampled singly, and updateTrack steps two rows at a time past them.
		if (1 == FixedMath.variant) {
			steps = new short[]{
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
		} else {
			steps = new short[]{1, 1};
		}
		int total = 0;
		for (int i = 0; i < steps.length; i++) {
			total += steps[i];
		}
		int row = 0;
		int rows = Math.min(total, BaseScreen.viewSize);
		this.rowSteps = new short[rows];
		int step = 0;
		// Only sampled rows get their step; the rows in between stay 0 and are filled by
		// interpolation in updateTrack.
		for (; step < steps.length && row < rows; row += steps[step], step++) {
			this.rowSteps[row] = steps[step];
		}
		int current = 0;
		this.lastSampleRows = new short[this.rowSteps.length];
		this.nextSampleRows = new short[this.rowSteps.length];
		this.sampleBlend = new short[this.rowSteps.length];
		int lastComputed = 0;
		// Every row records the last sampled row at or below it and the next sampled row above it,
		// or the table length when there is none.
		for (; current < this.rowSteps.length; current++) {
			if (this.rowSteps[current] != 0) {
				lastComputed = current;
			}
			int nextComputed;
			for (nextComputed = current + 1; nextComputed < this.rowSteps.length && this.rowSteps[nextComputed] == 0; nextComputed++) {
			}
			this.lastSampleRows[current] = (short) lastComputed;
			this.nextSampleRows[current] = (short) nextComputed;
		}
		for (int i = 0; i < this.rowSteps.length; i++) {
			// sampleBlend runs from 0 at the last sample to 4096 at the next. With steps of 4, row
			// 2 gets 2048.
			this.sampleBlend[i] = (short) FixedMath.interpolate(0, 4096, this.lastSampleRows[i], i, this.nextSampleRows[i]);
		}
	}

	protected final void drawParticles(Graphics graphics) {
		// Below 204800, and with no boost, the streak alpha scales towards zero; with a boost the
		// range starts at 0 instead.
		int startSpeed = this.boostTime > 0 ? 0 : 204800;
		int playerSpeed = this.carSpeeds[0];
		int originX = this.getOriginX();
		int originY = this.getOriginY();
		for (int i = 0; i < this.particleCount; i++) {
			int base = i * 5;
			int headDepth = this.particles[base + 2];
			int tailDepth = headDepth - this.particles[base + 3];
			if (this.particles[base + 2] >= 512) {
				if (tailDepth < 0) {
					tailDepth = 512;
				}
				int tailX = BaseScreen.projectX(this.particles[base], tailDepth) + originX;
				int tailY = BaseScreen.projectY(this.particles[base + 1], tailDepth) + originY;
				int headX = BaseScreen.projectX(this.particles[base], headDepth) + originX;
				int headY = BaseScreen.projectY(this.particles[base + 1], headDepth) + originY;
				int color = this.particleColors[this.particles[base + 4]];
				int alphaBoost = this.boostTime > 0 ? 48 : 0;
				// The alpha goes in the top byte of the colour. It is brighter for nearer tails,
				// adds 48 during a boost, and is scaled by player speed up to 273066.
				graphics.setColor(FixedMath.interpolate(0, FixedMath.interpolate(0 + alphaBoost, 128 + alphaBoost, 32768, tailDepth, 512), startSpeed, playerSpeed, 273066) << 24 | color);
				graphics.drawLine(tailX, tailY, headX, headY);
			}
		}
	}

	protected final void updateParticles(int speed) {
		int startSpeed = this.boostTime <= 0 ? 204800 : 0;
		int playerSpeed = this.carSpeeds[0];
		// Each particle moves towards the camera by the speed, at least 2048 per update.
		int step = Math.max(speed, 2048);
		this.removedParticles = 0;
		int alive = 0;
		for (int i = 0; i < this.particleCount; i++) {
			int base = i * 5;
			this.particles[base + 2] -= step;
			// Only the leading run of expired particles is removed and the rest shifted down. For
			// depths 300, 800 and 400, one is removed; the third stays until it reaches the front,
			// and drawParticles skips it meanwhile.
			if (this.particles[base + 2] < 512) {
				if (alive == 0) {
					this.removedParticles = i + 1;
				}
			} else {
				alive = 1;
			}
		}
		this.particleCount -= this.removedParticles;
		if (this.particleCount > 0) {
			System.arraycopy(this.particles, this.removedParticles * 5, this.particles, 0, this.particleCount * 5);
		}
		int frame = this.getPlayerSprite().getFlags()[2];
		int shiftX = -BaseScreen.worldToScreenX(0, BaseScreen.cameraDistance) + this.getPosition()[0];
		int shiftY = -BaseScreen.worldToScreenY(0, BaseScreen.cameraDistance);
		// Above speed 204800, or during a boost, up to two particles spawn per update. Each starts
		// at a random point of the player frame's particle list, at the camera distance. Its
		// length is a random value between three quarters of and the full speed-based length of
		// 8192 to 16384.
		if (this.carSpeeds[0] > 204800 || this.boostTime > 0) {
			for (int i = 0; i < 2; i++) {
				int base = this.particleCount * 5;
				if (base >= this.particles.length) {
					return;
				}
				if (this.particlePoints[frame].length > 0) {
					int point = FixedMath.random(0, this.particlePoints[frame].length / 2);
					int pointX = this.particlePoints[frame][point << 1];
					int pointY = this.particlePoints[frame][(point << 1) + 1];
					this.particles[base] = BaseScreen.worldToScreenX(pointX, BaseScreen.cameraDistance) + shiftX;
					this.particles[base + 1] = BaseScreen.worldToScreenY(pointY, BaseScreen.cameraDistance) + shiftY;
					this.particles[base + 2] = BaseScreen.cameraDistance;
					this.particles[base + 4] = FixedMath.random(0, this.particleColors.length);
					int length = FixedMath.interpolate(8192, 16384, startSpeed, playerSpeed, 273066);
					int minLength = length * 3 / 4;
					this.particles[base + 3] = FixedMath.random(minLength, length);
					this.particleCount++;
				}
			}
		}
	}

	protected final void loadRoadSprites(int stage) {
		String name = null;
		// The road spans from the bottom row up to the row where depth 221184 projects, rounded
		// down to an even count. There is one sprite per two rows.
		int rowCount = BaseScreen.viewSize - BaseScreen.projectY(0, 221184) + 1;
		int rows = rowCount - (rowCount & 1);
		this.roadSprites = new FixedMath[rows >> 1];
		switch (stage) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				name = "?312?";
				break;
			case 17:
				name = "?312?";
		}

		byte[] data = FixedMath.toBytes(name);
		for (int row = 0; row < rows; row++) {
			int spriteIndex = row >> 1;
			// Each sprite gets its own copy of the image bytes. Only the first row of each pair
			// builds it, at that row's depth and road width, with the fog colour and alpha baked
			// in.
			byte[] copy = new byte[data.length];
			System.arraycopy(data, 0, copy, 0, data.length);
			int depth = BaseScreen.rowToDepth(BaseScreen.viewSize - row, 0);
			int width = 40960 * BaseScreen.scaleAtDepth(16384, depth) / 16384;
			int fog = getFogAlpha(depth);
			int halfWidth = width / 2;
			if (this.roadSprites[spriteIndex] == null) {
				this.roadSprites[spriteIndex] = new FixedMath(copy, halfWidth, 4096, palette[16], fog, true);
			}
			if (row == 0) {
				// halfRoadWidth is derived from the nearest sprite's image width relative to its
				// target half width and the view size, then scaled by 40960.
				this.halfRoadWidth = this.roadSprites[0].image.getWidth() << 12;
				this.halfRoadWidth = FixedMath.divFixed(this.halfRoadWidth, halfWidth);
				this.halfRoadWidth = FixedMath.divFixed(this.halfRoadWidth, BaseScreen.viewSize << 12);
				this.halfRoadWidth = this.halfRoadWidth * 40960 >> 12;
			}
		}
		this.rowCenters = new short[BaseScreen.viewSize];
		this.rowShades = new byte[BaseScreen.viewSize];
		this.rowSpriteSizes = new byte[BaseScreen.viewSize];
		this.rowSections = new byte[BaseScreen.viewSize];
		this.rowDistances = new short[BaseScreen.viewSize];
		this.rowEdgeColors = new byte[BaseScreen.viewSize];
		this.rowDepths = new int[BaseScreen.viewSize];
	}

	/**
	 * Draw the queued sprites whose depth lies in the given range, far ones first.
	 */
	private final void drawSprites(Graphics graphics, int nearDepth, int farDepth) {
		int originX = this.getOriginX();
		int originY = this.getOriginY();
		// The queue is walked from its end: appended entries first, then sorted entries from far
		// to near. Only depths in the half-open range from nearDepth to farDepth are drawn.
		for (int base = 10 * (this.queuedDraws - 1); base >= 0; base -= 10) {
			int type = this.drawQueue[base + 3];
			if (type >= 0 && !hiddenSprites[type]) {
				int depth = this.drawQueue[base + 2];
				if (depth >= nearDepth && depth < farDepth) {
					int x = this.drawQueue[base] + originX;
					int y = this.drawQueue[base + 1] + originY;
					switch (type) {
						case 1:
							this.drawPlayer(graphics, x, y);
							break;
						case 2:
							// The behind marker receives x without the origin offset added back.
							this.drawBehindMarker(graphics, x - originX, y);
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
							// Types 3 to 23 are racers, indexed by type minus 3; type 24 draws
							// nothing.
							this.drawRacer(graphics, type - 3, x, y, depth);
							break;
						case 24:
							break;
						default:
							// Prop ids 25 to 101 draw their sprite with fog alpha from their
							// depth, if one is loaded.
							if (type >= 25 && type < 102 && sprites[type] != null) {
								int alpha;
								if (type == -1) {
									alpha = 255;
								} else {
									alpha = getFogAlpha(depth);
								}
								sprites[type].draw(graphics, x, y, depth, this.carSprites, this.drawQueue[base + 4], alpha);
								if (type == Integer.MAX_VALUE) {
									sprites[type].draw(graphics, x, y, depth, this.carSprites, this.drawQueue[base + 4], alpha);
								}
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Distance and kind of the first event of kind 2, 4 or 5 ahead of the
	 * camera, or null when none is in range.
	 */
	protected final int[] getLookahead() {
		int[] kinds = new int[]{2, 4, 5};
		int index = this.sectionIndex;
		int ahead = this.sectionOffset + BaseScreen.cameraDistance;
		int sectionCount = this.trackSections.length;
		byte section = this.trackSections[index];
		int length = this.sectionLengths[section];
		// This skips whole sections until the point a camera distance ahead falls inside one.
		while (ahead > length) {
			index++;
			ahead -= length;
			if (index < sectionCount) {
				section = this.trackSections[index];
				length = this.sectionLengths[section];
			}
		}
		// distance is where each scanned section starts, relative to the point a camera distance
		// ahead; the first one starts behind it.
		int distance = -ahead;
		int limit = ahead + 221184;
		int eventCount = this.eventKinds.length;
		while (index < sectionCount && distance < 221184) {
			for (int i = 0; i < eventCount; i++) {
				if (this.eventSections[i] == section) {
					int kindIndex = -1;
					byte kind = this.eventKinds[i];
					for (int j = 0; j < kinds.length; j++) {
						if (kinds[j] == kind) {
							kindIndex = j;
							break;
						}
					}
					if (kindIndex != -1) {
						int position = distance + this.eventOffsets[i];
						// An event is returned when it lies ahead of that point and before the
						// scan limit. For ahead 2000 and an event offset of 5000 in that section,
						// position is 3000.
						if (position > 0 && position < limit) {
							return new int[]{position, kinds[kindIndex]};
						}
					}
				}
			}
			distance += length;
			if (++index < sectionCount) {
				section = this.trackSections[index];
				length = this.sectionLengths[section];
			}
		}
		return null;
	}

	/**
	 * Fire the track events a racer passed since its last known position.
	 */
	private void triggerEventsBetween(int distance, int racer) {
		if (racer == -1) {
			racer = 0;
		}
		int eventCount = this.eventKinds.length;
		int sectionCount = this.trackSections.length;
		// Both positions are taken within one lap, and the target is pushed a lap further when it
		// wrapped past the line. For example, start 9000 and target 1000 on a 10000 lap become
		// 9000 and 11000.
		int target = this.getRacerPosition(racer)[1] % this.trackLength;
		int start = this.lastPositions[racer][1] % this.trackLength;
		if (target < start) {
			target += this.trackLength;
		}
		int index = 0;
		int passed = 0;
		int moved = this.getRacerPosition(racer)[1] - this.lastPositions[racer][1];
		for (int i = 0; i < sectionCount; i++) {
			passed += this.sectionLengths[this.trackSections[i]];
			if (passed > start) {
				index = i;
				passed -= this.sectionLengths[this.trackSections[i]];
				break;
			}
		}
		byte section = this.trackSections[index];
		int from = start - passed;
		int length = this.sectionLengths[section];
		// A racer other than the player whose rank is 0 fires event kind 6 when this step carries
		// it past the end of the last section.
		if (racer != 0 && this.racerRanks[racer] == 0 && index == sectionCount - 1 && from + moved >= length) {
			this.onEvent(6, 0, racer);
		}
		// If from lies past its section's end, the walk moves on to the section that holds it.
		for (; from >= length; length = this.sectionLengths[section]) {
			index = (index + 1) % sectionCount;
			from -= length;
			section = this.trackSections[index];
		}
		int remaining = target - passed;
		// Events of each section type with offsets from from to until fire once per section
		// passed. For example, from 2000 and 22000 remaining in a 16000 section covers 2000 to
		// 16000, then 0 to 6000 in the next.
		while (index < sectionCount && remaining > 0) {
			int until = Math.min(length, remaining);
			for (int i = 0; i < eventCount; i++) {
				if (this.eventSections[i] == section) {
					int offset = this.eventOffsets[i];
					if (offset >= from && offset <= until) {
						this.onEvent(this.eventKinds[i], i + 1, racer);
					}
				}
			}
			remaining -= length;
			index++;
			from = 0;
			if (index == sectionCount) {
				break;
			}
			section = this.trackSections[index];
			length = this.sectionLengths[section];
		}
	}

	protected final void loadTrackData(int stage) {
		DataInputStream stream;
		try {
			String name;
			switch (stage) {
				case 0:
					name = "?059?";
					break;
				case 1:
					name = "?060?";
					break;
				case 2:
					name = "?061?";
					break;
				case 3:
					name = "?062?";
					break;
				case 4:
					name = "?063?";
					break;
				case 5:
					name = "?064?";
					break;
				case 6:
					name = "?065?";
					break;
				case 7:
					name = "?066?";
					break;
				case 8:
					name = "?067?";
					break;
				case 9:
					name = "?068?";
					break;
				case 10:
					name = "?069?";
					break;
				case 11:
					name = "?070?";
					break;
				case 12:
					name = "?071?";
					break;
				case 13:
					name = "?072?";
					break;
				case 14:
					name = "?073?";
					break;
				case 15:
					name = "?074?";
					break;
				case 16:
					name = "?075?";
					break;
				case 17:
					name = "?076?";
					break;
				default:
					name = null;
			}
			// If the stream cannot be opened, loading stops with the previous track data left in
			// place.
			stream = FixedMath.openStream(name);
		} catch (Exception e) {
			return;
		}

		try {
			// The stream starts with the section count and one type byte per section; the per-type
			// tables follow later.
			int sectionCount = stream.readUnsignedByte();
			this.trackSections = new byte[sectionCount];
			for (int i = 0; i < sectionCount; i++) {
				this.trackSections[i] = stream.readByte();
			}
			this.sectionFirstSprite = new short[sectionCount + 1];
			this.sectionLastSprite = new short[sectionCount + 1];
			for (int i = 0; i < sectionCount + 1; i++) {
				this.sectionFirstSprite[i] = -1;
				this.sectionLastSprite[i] = -1;
			}
			// These extra bytes are read only to keep the stream aligned.
			int extraCount = stream.readUnsignedByte();
			byte[] extraBytes = new byte[extraCount];
			for (int i = 0; i < extraCount; i++) {
				extraBytes[i] = stream.readByte();
			}
			int typeCount = stream.readUnsignedByte();
			this.sectionLengths = new int[typeCount];
			this.curveStrengths = new int[typeCount];
			this.slopeStrengths = new int[typeCount];
			this.sectionFlags = new byte[typeCount];
			// Per type: one skipped byte, the flags byte, then curve, slope and length as shorts.
			for (int i = 0; i < typeCount; i++) {
				stream.readUnsignedByte();
				this.sectionFlags[i] = (byte) stream.readUnsignedByte();
				short curve = stream.readShort();
				short slope = stream.readShort();
				// Lengths and slopes are shifted left by 13, and curves effectively by 12. A curve
				// of 54 gives 221184.
				int length = stream.readShort() << 13;
				this.sectionLengths[i] = length;
				this.curveStrengths[i] = (curve << 13) * 50 / 100;
				if (curve != 0) {
					// A curve section is no longer than 19301/4096 of its radius.
					int maxLength = FixedMath.mulFixed(Math.abs(this.curveStrengths[i]), 19301);
					if (this.sectionLengths[i] > maxLength) {
						this.sectionLengths[i] = maxLength;
					}
				}
				this.slopeStrengths[i] = slope << 13;
			}

			// seven ints per prop: kind, lateral, offset, section type, link, original slot
			short propCount = stream.readShort();
			// A prop naming an unknown type is moved to the last type at offset 0.
			int[] props = new int[propCount * 7];
			for (int i = 0; i < propCount * 7; i += 7) {
				int kind = stream.readUnsignedByte();
				byte lateral = stream.readByte();
				int type = stream.readUnsignedByte();
				short offset = stream.readShort();
				if (type >= typeCount) {
					type = typeCount - 1;
					offset = 0;
				}
				props[i] = kind;
				props[i + 1] = lateral;
				props[i + 2] = offset;
				props[i + 3] = type;
			}
			// Twenty-three slots are added after the props: 21 start grid rows and two gates.
			int slotCount = propCount + 23;
			int[] slots = new int[slotCount * 7];
			System.arraycopy(props, 0, slots, 0, propCount * 7);
			System.gc();
			for (int i = 0; i < slotCount; i++) {
				// Field 4 starts at -1 and field 5 holds the slot's index before sorting.
				slots[i * 7 + 4] = -1;
				slots[i * 7 + 5] = i;
			}
			this.spriteOffsets = new int[slotCount];
			this.spriteIds = new byte[slotCount];
			this.spritePositions = new int[slotCount];
			// An id is hidden exactly when FixedMath.indexFor gives a value above 0, whether or
			// not that value points back to the id itself.
			for (int id = 25; id < 102; id++) {
				int linked = FixedMath.indexFor(id);
				int target;
				if (linked > 0 && linked + 25 != id) {
					target = linked + 25;
				} else {
					target = -1;
				}
				if (target < 0) {
					int own = FixedMath.indexFor(id);
					int self;
					if (own > 0 && own + 25 == id) {
						self = id;
					} else {
						self = -1;
					}
					if (self < 0) {
						continue;
					}
				}
				hiddenSprites[id] = true;
			}

			// finish line props: 21 rows of type 91 plus the gate sprites 100 and 92
			byte spacing = stream.readByte();
			byte mirrored = stream.readByte();
			gridPositions = new int[42];
			int finishType = this.trackSections.length - 1;
			int finishLength = this.sectionLengths[finishType];
			int half = finishLength / 2;
			// Row 0 sits one unit before mid-section, and each further row lies spacing units
			// nearer the start. With spacing 3 and a half length of 100 units, rows fall at 99,
			// 96, 93 and so on.
			int start = (half >> 12) - 21 * spacing + spacing;
			for (int row = 0; row < 21; row++) {
				int along = -1 + (20 - row) * spacing;
				int side;
				if (mirrored == 1) {
					side = -18;
				} else {
					side = 18;
				}
				// Rows cycle through the chosen side, the middle and the opposite side. Mirrored
				// sets the first side to -18 instead of 18.
				if (row % 3 != 0) {
					if (row % 3 != 1) {
						side = -side;
					} else {
						side = 0;
					}
				}
				int base = (propCount + row) * 7;
				slots[base] = 91;
				slots[base + 1] = side;
				slots[base + 3] = finishType;
				int index = 0;
				slots[base + 2] = along + start;
				// Grid lateral positions use the same 40960/30 scale as the props, so 18 becomes
				// 24576.
				gridPositions[row << 1] = 40960 * side / 30;
				int distance = 0;
				for (; this.trackSections[index] != finishType; index++) {
					distance += this.sectionLengths[this.trackSections[index]];
				}
				// The grid distance counts from the lap start to the first section of the finish
				// type. The offset is scaled like the prop offsets below.
				gridPositions[(row << 1) + 1] = distance + FixedMath.mulDiv(slots[base + 2] + 1 << 12, finishLength, half);
			}
			// Gate sprites 100 and 92 sit at offset 0 of the type after the finish type, or of
			// type 0 when the finish type is the last index.
			int firstGate = (propCount + 21) * 7;
			slots[firstGate] = 100;
			slots[firstGate + 1] = 0;
			int firstGateType;
			if (finishType + 1 != this.trackSections.length) {
				firstGateType = finishType + 1;
			} else {
				firstGateType = 0;
			}
			slots[firstGate + 3] = firstGateType;
			int secondGate = firstGate + 7;
			slots[firstGate + 2] = 0;
			slots[secondGate] = 92;
			slots[secondGate + 1] = 0;
			int secondGateType;
			if (finishType + 1 == this.trackSections.length) {
				secondGateType = 0;
			} else {
				secondGateType = finishType + 1;
			}
			slots[secondGate + 3] = secondGateType;
			slots[secondGate + 2] = 0;

			// sort by section type, then offset, then kind
			int[] swap = new int[7];
			// An exchange sort orders the records by type, then offset, then kind. This is what
			// makes each type's slots contiguous for sectionFirstSprite and sectionLastSprite.
			for (int first = 0; first < slotCount; first++) {
				for (int second = first + 1; second < slotCount; second++) {
					int secondBase = second * 7;
					int firstBase = first * 7;
					if (slots[firstBase + 3] > slots[secondBase + 3]
							|| slots[firstBase + 3] == slots[secondBase + 3] && slots[firstBase + 2] > slots[secondBase + 2]
							|| slots[firstBase + 3] == slots[secondBase + 3] && slots[firstBase + 2] == slots[secondBase + 2]
									&& slots[firstBase] > slots[secondBase]) {
						System.arraycopy(slots, firstBase, swap, 0, 7);
						System.arraycopy(slots, secondBase, slots, firstBase, 7);
						System.arraycopy(swap, 0, slots, secondBase, 7);
					}
				}
			}
			// Each non-negative link is rewritten from an original slot number to that record's
			// sorted index, matched through field 5.
			for (int i = 0; i < slotCount; i++) {
				int link = slots[i * 7 + 4];
				if (link >= 0) {
					for (int j = 0; j < slotCount; j++) {
						if (slots[j * 7 + 5] == link) {
							slots[i * 7 + 4] = j;
							break;
						}
					}
				}
			}
			for (int i = 0; i < slotCount; i++) {
				int base = i * 7;
				int kind = slots[base];
				int lateral = slots[base + 1];
				int type = slots[base + 3];
				int offset = slots[base + 2] << 12;
				int length = this.sectionLengths[type];
				// A stored offset unit becomes about 8192 track units, since the offset is shifted
				// left by 12 and scaled by length over half length. It is capped at the section
				// length.
				int distance = FixedMath.mulDiv(offset, length, length / 2);
				if (distance > length) {
					distance = length;
				}
				// Lateral values from -30 to 30 map to plus or minus 40960.
				int x = 40960 * lateral / 30;
				if (this.sectionFirstSprite[type] == -1) {
					this.sectionFirstSprite[type] = (short) i;
				}
				this.sectionLastSprite[type] = (short) i;
				this.spriteOffsets[i] = distance;
				this.spriteIds[i] = (byte) kind;
				this.spritePositions[i] = x;
			}
			// Blocked props are collected per type in two passes, counting first and then filling,
			// so every array is sized exactly.
			int[] counts = new int[typeCount];
			for (int i = 0; i < slotCount; i++) {
				if (FixedMath.isBlocked(slots[i * 7])) {
					counts[slots[i * 7 + 3]]++;
				}
			}
			this.sectionSprites = new short[typeCount][];
			for (int i = 0; i < typeCount; i++) {
				this.sectionSprites[i] = new short[counts[i]];
			}
			int[] filled = new int[typeCount];
			for (int i = 0; i < slotCount; i++) {
				if (FixedMath.isBlocked(slots[i * 7])) {
					int type = slots[i * 7 + 3];
					short[] typeSprites = this.sectionSprites[type];
					int next = filled[type];
					filled[type] = next + 1;
					typeSprites[next] = (short) i;
				}
			}

			int lapEvents = 0;
			short eventCount = stream.readShort();
			this.eventSections = new byte[eventCount];
			this.eventOffsets = new int[eventCount];
			this.eventKinds = new byte[eventCount];
			for (int i = 0; i < eventCount; i++) {
				int kind = stream.readUnsignedByte();
				int type = stream.readUnsignedByte();
				int offset = stream.readUnsignedByte();
				if (type >= typeCount) {
					type = typeCount - 1;
					offset = 0;
				}
				// Kind 6 events are counted and reported to setEventCount.
				if (kind == 6) {
					lapEvents++;
				}
				int length = this.sectionLengths[type];
				int distance = FixedMath.mulDiv(offset << 12, length, length / 2);
				this.eventSections[i] = (byte) type;
				this.eventOffsets[i] = distance;
				this.eventKinds[i] = (byte) kind;
			}
			this.setEventCount(lapEvents);
			// trackLength is the sum of all section lengths, one full lap.
			for (int i = 0; i < sectionCount; i++) {
				this.trackLength += this.sectionLengths[this.trackSections[i]];
			}

			// Colour records follow: the sky bands, 17 palette entries, one skipped byte and a
			// skipped boolean, extra colours, then the auxiliary values.
			this.skyColors = new int[stream.readUnsignedByte()];
			for (int i = 0; i < this.skyColors.length; i++) {
				this.skyColors[i] = stream.readInt();
			}
			palette = new int[17];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = stream.readInt();
			}
			stream.readUnsignedByte();
			stream.readBoolean();
			int[] extraColors = new int[stream.readUnsignedByte()];
			for (int i = 0; i < extraColors.length; i++) {
				extraColors[i] = stream.readInt();
			}
			this.auxValues = new int[stream.readUnsignedByte()];
			for (int i = 0; i < this.auxValues.length; i++) {
				this.auxValues[i] = stream.readInt();
			}
			this.weatherChance = stream.readUnsignedByte();
			int minPercent = stream.readUnsignedByte();
			int maxPercent = stream.readUnsignedByte();
			// Weather spans are percentages of the lap, taken after a division by 100. A lap of
			// 1000000 with 10 percent gives 100000.
			this.minSpan = this.trackLength / 100 * minPercent;
			this.maxSpan = this.trackLength / 100 * maxPercent;
			this.trackWeather = stream.readUnsignedByte();
		} catch (Throwable error) {
			try {
				stream.close();
				throw error;
			} catch (Exception closeError) {
				return;
			}
		}

		try {
			stream.close();
		} catch (Exception e) {
		}
	}
}
