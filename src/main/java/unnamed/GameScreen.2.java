package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener {
    private static int[] sharedInts;
    private static short[] sharedShorts;
    public static int[] palette;
    public static AssetLoader[] sprites;
    protected byte[] segmentOrder;
    protected int[] bandColors;
    protected int[][] carPositions;
    protected short[] carRanks;
    protected int curveStreak;
    protected int wobble;
    protected int frameAdvance;
    private int[] indexTable;
    private int groundY;
    private int skyScroll;
    private int hillScroll;
    private Image[] roadImages;
    private short[] rowPositions;
    private int[] rowDepths;
    private byte[] rowSegments;
    private short[] rowOffsets;
    private byte[] rowImageBase;
    private byte[] rowImageScale;
    private int roadTopRow;
    private int horizonRow;
    private int followerState;
    private int extraCount;
    private int extraIndex;
    private int extraOffset;
    private int extraState;
    private boolean extraFlag;
    private short[] rowSteps;
    private short[] nextIndices;
    private short[] prevIndices;
    private short[] blendWeights;
    private int arcStartAngle;
    private int[] linkOffsets;
    private byte[] rowColorIndex;
    private int[] objectOffsets;
    private byte[] objectTypes;
    private int[] objectLateral;
    private short[] objectLinks;
    private int carBehind;
    private short[] objectEntries;
    private short[] segmentFirstObject;
    private short[] segmentLastObject;
    private short[][] segmentSolidObjects;
    private int[] renderObjects;
    private int renderObjectCount;
    private int pushedCount;
    private int curveRoot;
    private int weatherTime;
    private int minSpan;
    private int maxSpan;
    private int nextWeatherChange;
    public int currentLap;
    int[] segmentLengths;
    int currentSegment;
    int cameraOffset;
    int nextSegmentClass;
    int weather;
    int[] extraTable;
    int slotCount;
    int[] carModes;
    int controlState;

    protected final void advance(int steps) {
        scheduleEvents(this.frameAdvance, -1);
        if (getMode() == 1) {
          int slot = findSlotByPos(0, false, false);
          if (slot != -1 && slot != this.carRanks[0])
            scheduleEvents(0, slot); 
        } 
        // cameraOffset accumulates frameAdvance. Each full cycle consumed moves currentSegment one
        // step around the ring of segmentOrder, wrapping to 0 at its length.
        this.cameraOffset += this.frameAdvance;
        int cycle = currentSegmentLength();
        for (; this.cameraOffset >= cycle; cycle = currentSegmentLength()) {
          this.cameraOffset -= cycle;
          for (int j = 0; j < 1; j++) {
            if (getMode() != 2) {
              int nextIdx = this.currentSegment + 1;
              if (nextIdx == this.segmentOrder.length)
                nextIdx = 0; 
              // The count rises when the current segment has a nonzero segmentCurves value and the
              // next one is zero or of the opposite sign. Every 15th such step enables slot 10 and
              // restarts the count.
              if (this.currentLap >= 0 && 
                this.segmentCurves[this.segmentOrder[this.currentSegment]] != 0 && (
                this.segmentCurves[this.segmentOrder[nextIdx]] == 0 || (this.segmentCurves[this.segmentOrder[nextIdx]] > 0 && this.segmentCurves[this.segmentOrder[this.currentSegment]] < 0) || (this.segmentCurves[this.segmentOrder[this.currentSegment]] > 0 && this.segmentCurves[this.segmentOrder[nextIdx]] < 0))) {
                this.curveStreak++;
                if (this.curveStreak >= 15) {
                  setSlotEnabled(10, true);
                  this.curveStreak = 0;
                } 
              } 
            } 
            this.currentSegment++;
            if (this.currentSegment == this.segmentOrder.length)
              this.currentSegment = 0; 
          } 
        } 
        this.weatherTime += 142;
        int travelled = BaseScreen.tickCount;
        // Once tickCount passes nextWeatherChange in controlState 1, the weather clears and the next
        // change is set minSpan ahead plus randomRange(0, span). A span of zero or less uses minSpan
        // exactly. With travelled 100, min 20 and max 50, that is 120 plus randomRange(0, 30).
        if (travelled > this.nextWeatherChange && this.controlState == 1) {
          this.weather = 0;
          int span = this.maxSpan - this.minSpan;
          int target = travelled + this.minSpan;
          int adjust;
          if (span > 0) {
            adjust = AssetLoader.randomRange(0, span);
          } else {
            adjust = 0;
          }
          nextWeatherChange = target + adjust;
        } 
        updateScene();
        // There is no wrap here, so on the last segment nextSegmentClass keeps its old value.
        int nextSeg = this.currentSegment + 1;
        if (nextSeg < this.segmentOrder.length)
          this.nextSegmentClass = getCurveType(this.segmentOrder[nextSeg]); 
        AssetLoader.cacheIndex = -1;
        this.curveRoot = -1;
        this.horizonRow = 0;
        // Fixed point is 4096 = 1.0, so these are unit axes, and the pose starts 16384 deep.
        int basisU[] = AssetLoader.newVector(4096, 0, 0);
        int[] basisV = AssetLoader.newVector(0, 4096, 0);
        int[] basisW = AssetLoader.newVector(0, 0, 4096);
        int curPose[] = AssetLoader.allocVector();
        curPose[0] = 0;
        curPose[1] = 0;
        curPose[2] = 16384;
        int seg = this.currentSegment;
        int rowsLeft = viewHeight;
        int offset = this.cameraOffset;
        int symIndex = this.segmentOrder[seg];
        int segProgress = this.segmentLengths[symIndex] - this.cameraOffset;
        int z0 = 16384;
        int segmentsWalked = 0;
        boolean done = false;
        int passedLength = 0;
        int prevRowsLeft = rowsLeft;
        int sumTilt = 0;
        boolean clipped = false;
        // The march covers at most 5 segments. It stops at depth 221184, when the rows run out, at
        // a negative depth, or at the road-end sentinel.
        while (!done && z0 < 221184 && segmentsWalked < 5 && rowsLeft > 0) {
          int absSym = Math.abs(this.segmentCurves[symIndex]);
          int passCurveSpan = AssetLoader.mul(25735, absSym);
          int passRadiusSq = AssetLoader.mul(absSym, absSym);
          int[] nextPose = AssetLoader.newVector(0, 0, 0);
          int[] limitLine = AssetLoader.newVector(0, 0, 0);
          simulateSegment(symIndex, curPose, basisU, basisV, basisW, nextPose, segProgress, passCurveSpan, passRadiusSq, 0, 0L, limitLine, false);
          int firstRow = 1;
          AssetLoader.cacheIndex = -1;
          this.curveRoot = -1;
          while (!done && rowsLeft > 0) {
            int idx = viewHeight - rowsLeft;
            z0 = rowDepth(rowsLeft, 0);
            // The first row of each segment is pulled forward to the segment's start depth so that
            // no gap opens at the join.
            if (curPose[2] < 16384) break; 
            if (firstRow != 0 && z0 < curPose[2])
              z0 = curPose[2]; 
            firstRow = 0;
            if (z0 < 0) {
              done = true;
              break;
            } 
            // The first row past the far limit is clamped to 221183, and rowsLeft is rewound to the
            // previous row's value. The clipped flag allows this only once per call; later rows
            // past the limit break out below.
            if (z0 >= 221184 && !clipped) {
              clipped = true;
              z0 = 221183;
              rowsLeft = prevRowsLeft;
            } 
            // Breaking here skips the rowsLeft decrement, so the same row is tried again against the
            // next segment. Only a row that actually fits this segment gets written.
            if (z0 >= 221184 || z0 < curPose[2] || z0 >= limitLine[2])
              break; 
            int along = 0;
            // On a curved segment, depth is normalised by the segment's absolute value in 4096
            // scale. Below 60 the plain depth difference is used, up to 4096 the curve table is
            // used, and beyond that the result is the -21555 end sentinel.
            if (this.segmentCurves[symIndex] != 0) {
              int segLen = Math.abs(this.segmentCurves[symIndex]);
              int diff = z0 - (curPose[2] + AssetLoader.mul(basisU[2], this.segmentCurves[symIndex]));
              diff = AssetLoader.div(diff, segLen);
              if (diff < 60) {
                along = z0 - curPose[2];
              } else if (diff <= 4096) {
                int arcAngle = AssetLoader.curveLookup(diff, true);
                along = (arcAngle - this.arcStartAngle) * segLen >> 12;
              } else {
                along = -21555;
              } 
            } else {
              int numer = z0 - curPose[2];
              along = 0;
              // On a straight segment, along is proportional to depth across the segment; a zero depth
              // span leaves along at 0.
              int denom = nextPose[2] - curPose[2];
              if (denom != 0)
                along = AssetLoader.mulDiv(numer, segProgress, denom); 
            } 
            // The -21555 sentinel is written into the row itself, so readers of rowOffsets see
            // where the road stops.
            if (along == -21555) {
              done = true;
              this.rowOffsets[idx] = -21555;
              break;
            } 
            int worldX = offset + along;
            // A negative worldX gives a negative remainder, which falls into band 0. Normally the
            // 16384 span is split into quarters of 4096. When palette[3] is 16711935 it is split
            // into thirds instead. For example, mod 9000 gives band 2 in quarters but band 1 in
            // thirds.
            int mod = worldX % 16384;
            int band = 0;
            if (palette[3] != 16711935) {
              if (mod >= 4096) {
                if (mod >= 8192) {
                  if (mod < 12288) {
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
            } else if (mod >= 5461) {
              if (mod >= 10922) {
                band = 2;
              } else {
                band = 1;
              } 
            } else {
              band = 0;
            } 
            this.rowColorIndex[idx] = (byte)band;
            this.rowDepths[idx] = z0;
            // Precedence makes this (passedLength + worldX) >> 12, so it is the distance covered in whole
            // 4096 units, not passedLength plus a shifted worldX.
            this.rowPositions[idx] = (short)(passedLength + worldX >> 12);
            this.rowSegments[idx] = (byte)symIndex;
            int roadX = -21555;
            if (this.segmentCurves[symIndex] != 0) {
              int forward = forwardDistance(symIndex, along, passCurveSpan, true);
              int side = curveSideOffset(symIndex, forward, passRadiusSq);
              // The -1412584499 result skips projection and leaves roadX at the -21555 sentinel.
              if (side != -1412584499) {
                // Every vector taken from allocVector or newVector is handed back with release.
                int[] point = AssetLoader.allocVector();
                AssetLoader.scale(basisW, forward, point);
                int[] sideStep = AssetLoader.allocVector();
                AssetLoader.scale(basisU, side, sideStep);
                AssetLoader.add(point, sideStep, point);
                AssetLoader.add(point, curPose, point);
                roadX = projectX(point[0], point[2]);
                AssetLoader.release(point);
                AssetLoader.release(sideStep);
              } 
            } else {
              int[] point = AssetLoader.allocVector();
              AssetLoader.scale(basisW, along, point);
              AssetLoader.add(point, curPose, point);
              roadX = projectX(point[0], z0);
              AssetLoader.release(point);
            } 
            this.rowOffsets[idx] = (short)roadX;
            this.horizonRow = Math.max(this.horizonRow, idx);
            int wave = worldX % 40960;
            wave = (wave + 40960) % 40960;
            this.rowImageBase[idx] = (byte)((wave << 1) / 40960);
            this.rowImageScale[idx] = (byte)rowAtDepth(z0);
            if (idx < this.rowSteps.length) {
              prevRowsLeft = rowsLeft;
              rowsLeft -= this.rowSteps[idx];
              continue;
            } 
            prevRowsLeft = rowsLeft;
            rowsLeft -= 2;
          } 
          // Each new segment is walked from its start over its full length. Tilt accumulates, and
          // once it reaches ±9650 no further segment is drawn.
          sumTilt += applyCurve(symIndex, basisU, basisW, segProgress);
          AssetLoader.copy(nextPose, curPose);
          passedLength += this.segmentLengths[symIndex];
          ++seg;
          if (seg == this.segmentOrder.length)
            seg = 0; 
          ++segmentsWalked;
          symIndex = this.segmentOrder[seg];
          segProgress = this.segmentLengths[symIndex];
          AssetLoader.release(limitLine);
          AssetLoader.release(nextPose);
          offset = 0;
          if (sumTilt >= 9650 || sumTilt <= -9650)
            break; 
        } 
        this.roadTopRow = viewHeight - rowsLeft;
        // The copy reads row roadTopRow - 1, so at least one row must have been rendered.
        int extra = Math.min(this.groundY, viewBase() + viewHeight - this.roadTopRow );
        for (int fillRow = this.roadTopRow; fillRow <= this.viewBottom - extra && fillRow < this.rowDepths.length; fillRow++)
          this.rowDepths[fillRow] = this.rowDepths[this.roadTopRow - 1]; 
        AssetLoader.release(curPose);
        AssetLoader.release(basisU);
        AssetLoader.release(basisV);
        AssetLoader.release(basisW);
        // Rows skipped while stepping are filled in from their neighbours
        int limit = Math.min(this.roadTopRow, this.rowSteps.length);
        // Only even rows are filled, with blendWeights in 4096 scale. With lo 10, hi 30 and weight
        // 2048 the result is 10 + (20 * 2048 >> 12) = 20. When no rendered row follows (hi equals
        // roadTopRow), the lo values are copied and rowImageScale is extrapolated.
        for (int idx = 0; idx < limit; idx += 2) {
          if (this.rowSteps[idx] == 0) {
            short lo = this.prevIndices[idx];
            short hi = this.nextIndices[idx];
            if (hi != this.roadTopRow) {
              this.rowPositions[idx] = (short)((this.rowPositions[hi] - this.rowPositions[lo]) * this.blendWeights[idx] >> 12);
              this.rowPositions[idx] = (short)(this.rowPositions[idx] + this.rowPositions[lo]);
              this.rowSegments[idx] = (byte)((this.rowSegments[hi] - this.rowSegments[lo]) * this.blendWeights[idx] >> 12);
              this.rowSegments[idx] = (byte)(this.rowSegments[idx] + this.rowSegments[lo]);
              this.rowOffsets[idx] = (short)((this.rowOffsets[hi] - this.rowOffsets[lo]) * this.blendWeights[idx] >> 12);
              this.rowOffsets[idx] = (short)(this.rowOffsets[idx] + this.rowOffsets[lo]);
              this.rowImageBase[idx] = (byte)((this.rowImageBase[hi] - this.rowImageBase[lo]) * this.blendWeights[idx] >> 12);
              this.rowImageBase[idx] = (byte)(this.rowImageBase[idx] + this.rowImageBase[lo]);
              this.rowImageScale[idx] = (byte)((this.rowImageScale[hi] - this.rowImageScale[lo]) * this.blendWeights[idx] >> 12);
              this.rowImageScale[idx] = (byte)(this.rowImageScale[idx] + this.rowImageScale[lo]);
            } else {
              this.rowPositions[idx] = this.rowPositions[lo];
              this.rowSegments[idx] = this.rowSegments[lo];
              this.rowOffsets[idx] = this.rowOffsets[lo];
              this.rowImageBase[idx] = this.rowImageBase[lo];
              int ahead = this.rowPositions[lo] - (this.cameraOffset >> 12);
              this.rowImageScale[idx] = (byte)rowAtDepth(AssetLoader.lerp(ahead, 54, lo, idx, hi));
            } 
          } 
        } 
        AssetLoader.cacheIndex = -1;
        this.curveRoot = -1;
        // Entries are 10 ints each, and field 9 holds an object's index plus one, with 0
        // meaning none. The previous frame's back-references are cleared before renderObjectCount is
        // reset, because they would otherwise point at reused entries.
        for (int entryBase = (this.renderObjectCount - 1) * 10; entryBase >= 0; entryBase -= 10) {
          int slot = this.renderObjects[entryBase + 9];
          if (slot > 0)
            this.objectEntries[slot - 1] = -1; 
        } 
        int passedSum = 0;
        this.renderObjectCount = 0;
        this.pushedCount = 0;
        for (int idx = 0; idx < this.currentSegment; idx++)
          passedSum += this.segmentLengths[this.segmentOrder[idx]]; 
        int totalLen = 0;
        for (int idx = 0; idx < this.segmentOrder.length; idx++)
          totalLen += this.segmentLengths[this.segmentOrder[idx]]; 
        int[] placeBasisU = AssetLoader.newVector(4096, 0, 0);
        int[] placeBasisV = AssetLoader.newVector(0, 4096, 0);
        int[] placeBasisW = AssetLoader.newVector(0, 0, 4096);
        int[] placePose = AssetLoader.allocVector();
        placePose[0] = 0;
        placePose[1] = 0;
        placePose[2] = 16384;
        int[] placeLimit = AssetLoader.newVector(0, 0, 0);
        int[] placeNextPose = AssetLoader.newVector(0, 0, 0);
        int[] screenPos = AssetLoader.newVector(0, 0, 0);
        int[] worldPos = AssetLoader.newVector(0, 0, 0);
        int cellSkip = this.cameraOffset;
        int fadeProduct = 4096;
        int cellStartDepth = -this.cameraOffset;
        int placeTilt = 0;
        int cellFade = 4096;
        // This second pass walks the same 5 segments to place entries rather than rows. Poses
        // still advance after the tilt limit is reached, but nothing more is placed.
        for (int cell = 0; cell < 5; cell++) {
          int segAbs = (this.currentSegment + cell) % this.segmentOrder.length;
          int symbol = this.segmentOrder[segAbs];
          int segLen = this.segmentLengths[symbol] - cellSkip;
          int absSym = Math.abs(this.segmentCurves[symbol]);
          int cellCurveSpan = AssetLoader.mul(25735, absSym);
          int cellRadiusSq = AssetLoader.mul(absSym, absSym);
          fadeProduct = AssetLoader.mul(fadeProduct, cellFade);
          cellFade = simulateSegment(symbol, placePose, placeBasisU, placeBasisV, placeBasisW, placeNextPose, segLen, cellCurveSpan, cellRadiusSq, 0, 0L, placeLimit, true);
          AssetLoader.cacheIndex = -1;
          this.curveRoot = -1;
          if (placeTilt < 9650 && placeTilt > -9650) {
            // The first cell places the player's own entry with id -1 at mid-view.
            if (cell == 0) {
              int playerDepth = BaseScreen.cameraDepth - 16384;
              placeEntry(-1, BaseScreen.viewHeight >> 1, BaseScreen.projectY(this.wobble, BaseScreen.cameraDepth), playerDepth, playerDepth, 1, 0, false, -21555, 0, 0);
            } 
            int cellLen = this.segmentLengths[symbol];
            // Slot 0 is skipped here; it is placed as the behind-car marker below.
            for (int slot = 1; slot < this.slotCount; slot++) {
              // Car positions wrap modulo the lap length and carry a 16384 start offset, so
              // totalLen must be nonzero. With totalLen 100000, passedSum 30000, cellLen 8000 and
              // pair[1] 50000: carDistance is 33616, and the car lands in this cell 3616 units in.
              int lapStart = passedSum % totalLen;
              int carDistance = ((this.getCarPosition(slot))[1] - 16384) % totalLen;
              if (carDistance >= lapStart && carDistance < lapStart + cellLen) {
                int px = (this.getCarPosition(slot))[0];
                int offsetInCell = carDistance - lapStart;
                int worldZ = cellStartDepth + offsetInCell;
                // Entries are only placed between depth 0 and 221184, and at most 20 are placed
                // per frame.
                if (worldZ >= 0 && worldZ <= 221184) {
                  if (this.renderObjectCount >= 20)
                    break; 
                  projectPoint(screenPos, null, symbol, offsetInCell, px, placePose, placeBasisU, placeBasisW, true, fadeProduct);
                  placeEntry(-slot - 1, screenPos[0], screenPos[1], screenPos[2], screenPos[2], 3 + slot, px, false, -21555, 0, 0);
                } 
              } 
            } 
            // -40961 marks that no behind-car marker applies; a real x is at least -40960.
            int behindLateral = -40961;
            if (this.slotCount > 1 && this.carBehind >= 0 && this.carModes[this.carBehind] == 3 && this.followerState == 0)
              behindLateral = (this.carPositions[this.carBehind])[0]; 
            if (behindLateral >= -40960 && cell == 0) {
              int offsetInCell = (this.getCarPosition(0))[1] - 16384;
              offsetInCell = (offsetInCell %= totalLen) - passedSum % totalLen;
              projectPoint(screenPos, null, symbol, offsetInCell, behindLateral, placePose, placeBasisU, placeBasisW, true, fadeProduct);
              placeEntry(-20, screenPos[0], BaseScreen.projectY(this.wobble, BaseScreen.cameraDepth), screenPos[2], screenPos[2], 2, 0, false, -21555, 0, 0);
            } 
            // Objects for a segment run from its first to its last index; a negative first index
            // means none.
            int object = this.segmentFirstObject[symbol];
            short lastObject = this.segmentLastObject[symbol];
            while (object <= lastObject && object >= 0) {
              byte objectType = this.objectTypes[object];
              int lateral = this.objectLateral[object];
              int along = this.objectOffsets[object];
              int objectZ = cellStartDepth + along;
              if (objectZ >= 0 && objectZ <= 221184) {
                if (this.renderObjectCount >= 20)
                  break; 
                // Objects with a negative type or a hidden type are not placed, and neither are
                // objects nearer than 8192.
                if (objectType < 0 || AssetLoader.isHidden(objectType)) {
                  object++;
                  continue;
                } 
                projectPoint(screenPos, worldPos, symbol, along, lateral, placePose, placeBasisU, placeBasisW, false, 4096);
                int px = screenPos[0];
                int py = screenPos[1];
                int pz = screenPos[2];
                if (pz < 8192) {
                  object++;
                  continue;
                } 
                // -21555 in linkOffsets[0] means no linked geometry; an unlinked object uses its
                // own depth.
                this.linkOffsets[0] = -21555;
                int depth;
                if (this.objectLinks[object] >= 0) {
                  short slot = this.objectEntries[this.objectLinks[object]];
                  if (slot >= 0) {
                    depth = this.renderObjects[slot * 10 + 2];
                    this.linkOffsets[0] = -21555;
                    byte sprId = this.objectTypes[object];
                    if (AssetLoader.spriteSlot(sprId) >= 0) {
                      if (slot == -1) {
                        int spW = sprites[sprId].getDimension(true);
                        int spH = sprites[sprId].getDimension(false);
                        int backZ = this.rowOffsets[0] - (BaseScreen.viewHeight >> 1) + BaseScreen.projectX(BaseScreen.cameraX + this.objectLateral[object], 16384);
                        int lowY = BaseScreen.projectY(16384 - BaseScreen.cameraY, 16384);
                        int highY = BaseScreen.projectY(spW + 16384 - BaseScreen.cameraY, 16384);
                        int highYAtDepth = BaseScreen.projectY(spW + 16384 - BaseScreen.cameraY, pz);
                        int srcX = AssetLoader.lerp(px, backZ, pz, pz - spH, 16384) - px;
                        int srcY = AssetLoader.lerp(py, lowY, pz, pz - spH, 16384) - py;
                        int dstY = AssetLoader.lerp(highYAtDepth, highY, pz, pz - spH, 16384) - py;
                        this.linkOffsets[0] = srcX;
                        this.linkOffsets[1] = srcY;
                        this.linkOffsets[2] = dstY;
                      } else {
                        int spW = sprites[sprId].getDimension(true);
                        int midX = this.renderObjects[slot * 10];
                        int midY = this.renderObjects[slot * 10 + 1];
                        int midZ = this.renderObjects[slot * 10 + 2];
                        int highY = BaseScreen.projectY(spW, midZ) - BaseScreen.projectY(0, midZ);
                        this.linkOffsets[0] = midX - px;
                        this.linkOffsets[1] = midY - py;
                        this.linkOffsets[2] = midY - py + highY;
                      } 
                    } 
                  } else {
                    depth = worldPos[2] - sprites[objectType].getDimension(false);
                    // Depth is kept at 2048 or more before projecting.
                    if (depth < 2048)
                      depth = 2048; 
                    this.linkOffsets[0] = BaseScreen.projectX(worldPos[0], depth) - px;
                    this.linkOffsets[1] = BaseScreen.projectY(worldPos[1], depth) - py;
                    int spW = sprites[objectType].getDimension(true);
                    this.linkOffsets[2] = BaseScreen.projectY(worldPos[1] + spW, depth) - py;
                  } 
                } else {
                  depth = pz;
                } 
                // Ids keep the kinds apart: -1 is the player, -slot-1 are cars, -20 is the
                // behind-car marker, and object+1 are objects. The returned entry index is kept so later
                // objects can link to it.
                this.objectEntries[object] = (short)placeEntry(object + 1, px, py, pz, depth, objectType, lateral, (objectType == 83 || objectType == 84), this.linkOffsets[0], this.linkOffsets[1], this.linkOffsets[2]);
              } 
              object++;
            } 
          } 
          placeTilt += applyCurve(symbol, placeBasisU, placeBasisW, segLen);
          AssetLoader.copy(placeNextPose, placePose);
          passedSum += this.segmentLengths[symbol];
          cellSkip = 0;
          cellStartDepth += this.segmentLengths[symbol];
        } 
        AssetLoader.release(worldPos);
        AssetLoader.release(screenPos);
        AssetLoader.release(placeNextPose);
        AssetLoader.release(placeLimit);
        AssetLoader.release(placePose);
        AssetLoader.release(placeBasisU);
        AssetLoader.release(placeBasisV);
        AssetLoader.release(placeBasisW);
        // Sort the placed entries by their depth key
        int[] tmpEntry = new int[10];
        // At most 20 entries are sorted, so this pairwise swap sort stays small.
        int sortCount = this.renderObjectCount - this.pushedCount;
        for (int a = 0; a < sortCount - 1; a++) {
          for (int b = a + 1; b < sortCount; b++) {
            int ia = a * 10;
            int ib = b * 10;
            if (this.renderObjects[ia + 8] > this.renderObjects[ib + 8]) {
              System.arraycopy(this.renderObjects, ia, tmpEntry, 0, 10);
              System.arraycopy(this.renderObjects, ib, this.renderObjects, ia, 10);
              System.arraycopy(tmpEntry, 0, this.renderObjects, ib, 10);
            } 
          } 
        } 
        int pitchSq = AssetLoader.mul(0, 0);
        int horizon = 54 * AssetLoader.mul(AssetLoader.mul(AssetLoader.mul(832, pitchSq) + 1300, pitchSq) + 4096, 0);
        this.groundY = viewBase() + BaseScreen.projectY(horizon, 221184);
        int playerSegType = playerSegment();
        if (this.segmentCurves[playerSegType] != 0) {
          // On a curved player segment both backdrop layers scroll, the sky half as far as the hills.
          int adj = computeStep(this.frameAdvance) * -20;
          if (adj != 0) {
            this.skyScroll += adj / 2;
            this.hillScroll += adj;
          } 
        } 
        int symHere = this.segmentOrder[this.currentSegment];
        if (this.segmentCurves[symHere] != 0) {
          int bulgeStart = -40 * 7 * (this.segmentLengths[symHere] / 2);
          bulgeStart = AssetLoader.div(bulgeStart, this.segmentCurves[symHere]);
          int bulgePeak = -40 * 7 * this.cameraOffset;
          bulgePeak = AssetLoader.div(bulgePeak, this.segmentCurves[symHere]);
          for (int j = 0; j < (this.segmentSolidObjects[symHere]).length; j++) {
            short solidId = (this.segmentSolidObjects[symHere])[j];
            // Group members are set to mid-view in 4096 scale plus the progress term. For example,
            // a viewHeight of 208 gives 104 * 4096 = 425984 before the bulge terms.
            this.objectLateral[solidId] = BaseScreen.viewHeight / 2 * 4096 + bulgePeak - bulgeStart;
          } 
        } 
      }

}
