/*
 * Draws and animates a sprite tied to a level from 0 to 7, and tracks a condition value from 0 to
 * limit that is split into three bands. The constructor loads the level's two frame images and
 * sets the starting condition. update moves the sprite through a state machine: a move toward a
 * hole, a hold, then a return. render draws whichever frame that state selects. Whenever the
 * condition's band differs from lastStep, the constructor and update ask the world for the band or
 * open a dialog, and setBrightness rebuilds the frames with a red tint for the lower bands. Image
 * loading and tinting recover from OutOfMemoryError by dropping pixelBuffer and the world's assets
 * and then retrying.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.hammerhunt.HammerGame;

public final class Sprite {
	private GameScreen world;
	
	/**
	 * DIAG1 and DIAG2 double as band indices 1 and 2, as computeStep types, as frame index 1 and
	 * as animation state 2 (moving).
	 */
	private static final byte DIAG1 = 1;
	private static final byte DIAG2 = 2;
	
	/**
	 * One row of two frames. At rest column 0 is drawn; during a swing frameIndex picks the
	 * column. dispose sets it to null, and so does out-of-memory recovery for a moment.
	 */
	private Image[][] frames = new Image[1][2];
	
	/**
	 * Kept within 0..limit by setCondition; currentBand maps it to band 0, 1 or 2.
	 */
	public int condition;
	/**
	 * While true, update keeps an arrived swing in state 4 and does not start the return.
	 */
	public boolean ready;
	/**
	 * 0 resting, 2 moving to the target hole, 3 arrived for one update, 4 holding, 5 returning.
	 */
	private byte animState;
	/**
	 * 1 mirrors the frame horizontally in render; beginMove sets it from the hole index.
	 */
	private byte flip;
	private byte frameIndex;
	/**
	 * Hole of the current swing; Byte.MIN_VALUE after reset.
	 */
	public byte targetHole;
	public final byte level;
	
	/**
	 * One row per level 0..7 and one column per frame; loadFrame indexes it as [level][col].
	 */
	private static String[][] frameNames;
	private static byte rowCount;
	private static byte colCount;
	
	/**
	 * Percent of the move still to go, counting down from 100 in state 2.
	 */
	private int progress;
	/**
	 * Percent of the return still to go, counting down from 100 in state 5.
	 */
	private int timer;
	private boolean forward;
	/**
	 * Band the frames are built for; DIAG2 means untinted images. Only loadFrames and
	 * setBrightness change it, and currentBand is compared against it.
	 */
	private byte lastStep;
	
	/**
	 * Scratch ARGB array that adjustBrightness reuses while its length fits; dropped whenever
	 * memory runs short and after each setBrightness.
	 */
	private int[] pixelBuffer;
	
	static {
		String[][] iconNames =
		{{"h0-l1","h0-l5"},{"h0l1","h0l5"},{"h1l1","h1l5"},{"h2l1","h2l5"},{"h3l1","h3l5"},{"h4l1","h4l5"},{"h5l1","h5l5"},{"h5+l1","h5+l5"}};
		frameNames = iconNames;
		
		
		String[][] frameNames2=
		{{"h0-c1","h0-c5"},{"h0c1","h0c5"},{"h1c1","h1c5"},{"h2c1","h2c5"},{"h3c1","h3c5"},{"h4c1","h4c5"},{"h5c1","h5c5"},{"h5+c1","h5+c5"}};
		
		// Bounds passed to clampIndex in loadFrame: 8 rows, 2 columns.
		rowCount = (byte) frameNames.length;
		colCount = (byte) frameNames[0].length;
	}
	
	/**
	 * Lowest allowed level for each world index; a world's allowed range runs from this value to
	 * this value plus 2.
	 */
	public static final byte levelOffsets[] = {0,1,2,3,4,5};
	/**
	 * computeStep(DIAG2, level): the sum of the level's levelTable row minus 1, e.g. 11 for level
	 * 0.
	 */
	private int limit;
	public final boolean tooWeak;
	public final boolean canRaise;
	public final boolean canLower;
	public boolean reachedEnd;
	/**
	 * Number of advances so far; advance adds it to level because level itself is final.
	 */
	public byte stepCount;
	/**
	 * For each level, the widths of bands 0, 1 and 2 in condition points; computeStep adds them up
	 * band by band.
	 */
	private static byte[][] levelTable;
	static {
		levelTable = new byte[][]{
				{2,6,4},
				{2,9,4},
				{2,9,6},
				{3,12,6},
				{3,12,8},
				{3,15,8},
				{3,15,10},
				{4,18,10}
		};
	}
	
	/**
	 * The order matters. The out-of-memory path in loadFrames needs world, setCondition clamps against
	 * limit, and reset reads frames[0][0].
	 */
	private Sprite(GameScreen world, final byte level, final int startCondition) {
		this.world = world;
		this.level = level;
		loadFrames(this.level);
		limit = computeStep(DIAG2, this.level);
		// Integer.MAX_VALUE means start at the top condition, limit.
		if(startCondition == Integer.MAX_VALUE) {
			setCondition(limit);
		}
		else {
			setCondition(startCondition);
		}
		byte st;
		// loadFrames has left lastStep at DIAG2, so a starting condition below band 2 asks the
		// world for the lower band at once.
		if((st = currentBand()) != lastStep) {
			if(st < lastStep) {
				this.world.requestBand(st);
			} else if(st > lastStep) {
				this.world.requestBand(st);
			}
		}
		
		flip = 0;
		
		
		
		
		// levelOffsets equals its index, so take worldIndex 2: level 1 is tooWeak; level 3
		// canRaise (4 <= 4) and canLower (2 >= 2); level 4 cannot raise (5 > 4).
		tooWeak = (this.level < levelOffsets[HammerGame.clampIndex(this.world.worldIndex, 6)]);
		canRaise = (isMaxLevel() ? false:nextLevel(this.level) > levelOffsets[HammerGame.clampIndex(this.world.worldIndex, 6)]+2?false:true);
		canLower = (isMinLevel() ? false:prevLevel(this.level) < levelOffsets[HammerGame.clampIndex(this.world.worldIndex, 6)] ? false:true);
		reset();
		
		animState = 0;
	}
	
	public static Sprite createAt(GameScreen world, final byte level, final int startCondition) {
		return new Sprite(world, level, startCondition);
	}
	
	public static Sprite create(GameScreen world, final byte level) {
		return new Sprite(world, level, Integer.MAX_VALUE);
	}
	
	/**
	 * On OutOfMemoryError it frees the grid, the world's assets and pixelBuffer, then loads only
	 * column 0 and puts that one image in both columns, so a swing shows a single picture.
	 */
	private void loadFrames(final byte level) {
		lastStep = DIAG2;
		try {
			for(byte row = 0; row < 1; row++) {
				for(byte col = 0; col < 2; col++) {
					frames[row][col] = loadFrame(level, col);
				}
			}
		} catch (OutOfMemoryError e) {
			if(frames != null) {
				HammerGame.clearImageGrid(frames);
				frames = null;
			}
			world.releaseAssets();
			pixelBuffer = null;
			HammerGame.collectGarbage();
			
			frames = new Image[1][2];
			HammerGame.collectGarbage();
			
			Image proto = loadFrame(level,(byte) 0);
			for(byte col = 0; col < 2; col++) {
				frames[0][col] = proto;
			}
		}
	}
	
	/**
	 * Makes up to three tries at the same name and frees more memory before each retry: first
	 * pixelBuffer, then the world's assets as well. An error on the third try goes to the caller.
	 */
	private Image loadFrame(final byte row, final byte col) {
		try {
			return HammerGame.loadImage(frameNames[HammerGame.clampIndex(row, rowCount)][HammerGame.clampIndex(col, colCount)]);
		} catch (OutOfMemoryError e) {
			pixelBuffer = null;
			HammerGame.collectGarbage();
			try {
				return HammerGame.loadImage(frameNames[HammerGame.clampIndex(row, rowCount)][HammerGame.clampIndex(col, colCount)]);
			} catch (OutOfMemoryError e2) {
				world.releaseAssets();
				pixelBuffer = null;
				HammerGame.collectGarbage();
				return HammerGame.loadImage(frameNames[HammerGame.clampIndex(row, rowCount)][HammerGame.clampIndex(col, colCount)]);
			}
		}
	}
	
	public final void releaseBuffer() {
		pixelBuffer = null;
	}
	
	/**
	 * Leaves world null, so the sprite cannot be updated or drawn after this.
	 */
	public final void dispose() {
		if(frames != null) {
			HammerGame.clearImageGrid(frames);
			frames = null;
		}
		pixelBuffer = null;
		world = null;
		System.gc();
	}
	
	/**
	 * Band 2 reloads the plain images, and bands 0 and 1 tint them with factor 2 and 1. A step
	 * equal to lastStep, or an unknown step, changes nothing.
	 */
	public final void setBrightness(final byte step) {
		if(step == lastStep) {
			return;
		}

		int factor = 0;
		switch(step) {
		case 0: factor = 2; break;
		case 1: factor = 1; break;
		case 2:
			loadFrames(level);
			return;
		default: return;
		}
		
		// Plain frames can be tinted in place. Frames already tinted for another band must be
		// reloaded first, because tinting overwrites the red channel and would build on the
		// earlier tint.
		if(lastStep == DIAG2) {
			for(byte col = 0; col < 2; col++) {
				Image original = frames[0][col];
				frames[0][col] = adjustBrightness(original, factor);
			}
		} else {
			if(frames != null) {
				HammerGame.clearImageGrid(frames);
			}

			// Column 0 is tinted and shared first, so a picture exists even if loading column 1
			// runs out of memory; the empty catch absorbs that error.
			Image proto = adjustBrightness(loadFrame(level,(byte) 0), factor);
			for(byte col = 0; col < 2; col++) {
				frames[0][col] = proto;
			}
			
			try {
				for(byte col2 = 0; col2 < 2; col2++) {
					if(col2 == 0) continue;
					
					Image loaded = loadFrame(level,col2);
					frames[0][col2] = adjustBrightness(loaded, factor);
				}
			} catch (OutOfMemoryError e) { }
		}
		pixelBuffer = null;
		lastStep = step;
	}

	/**
	 * Pulls red toward 255 by shift thirds of the gap and keeps alpha, green and blue. For
	 * example, red 90 with shift 2 becomes 90 + 165*2/3 = 200, and red 0 with shift 1 becomes 85.
	 */
	private Image adjustBrightness(final Image src, final int shift) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int pixelCount = width * height;

		// Allocation retries follow the same pattern as loadFrame.
		if(pixelBuffer == null || pixelBuffer.length != pixelCount) {
			pixelBuffer = null;
			try {
				pixelBuffer = new int[pixelCount];
			} catch (OutOfMemoryError e) {
				pixelBuffer = null;
				pixelBuffer = null;
				HammerGame.collectGarbage();
				try {
					pixelBuffer = new int[pixelCount];
				} catch (OutOfMemoryError e2) {
					pixelBuffer = null;
					world.releaseAssets();
					pixelBuffer = null;
					HammerGame.collectGarbage();
					pixelBuffer = new int[pixelCount];
				}
			}
		}

		src.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		final int[] rgbData = pixelBuffer;

		for(int idx = 0; idx < rgbData.length; idx++) {
			int channel = (rgbData[idx] >> 16) & 0xFF;
			int brightened = channel + (255 - channel) * shift / 3;
			if(brightened > 255)
				brightened = 255;
			else if(brightened < 0)
				brightened = 0;
			rgbData[idx] &= 0xFF00FFFF;
			rgbData[idx] |= brightened << 16;
		}
		// true keeps the alpha channel from the pixel data.
		return Image.createRGBImage(rgbData, width, height, true);
	}
	
	/**
	 * These come from world.hammerIcons, not from frames.
	 */
	public final Image getImage(int s) {
		switch(s) {
			case 0: return world.hammerIcons[0];
			case 1: return world.hammerIcons[1];
			case 2: return world.hammerIcons[2];
			case 3: return world.hammerIcons[3];
			case 4: return world.hammerIcons[4];
			case 5: return world.hammerIcons[5];
			case 6: return world.hammerIcons[6];
			case 7: return world.hammerIcons[7];
			// Any other value falls back to world.hammerIcons[1].
			default: return world.hammerIcons[1];
		}
	}

	/**
	 * True whenever the condition is below band 2.
	 */
	public final boolean isDamaged() {
		return currentBand() != DIAG2;
	}
	
	public final boolean isMaxLevel() {
		return level == 7;
	}
	
	private boolean isMinLevel() {
		return level == 0;
	}
	
	public static boolean isBaseLevel(byte level) {
		return level == 0;
	}
	
	public static byte nextLevel(final byte level) {
		byte c;
		return (c = (byte)(level + 1)) > 7 ? 7 : c;
	}
	
	public final byte getNextLevel() {
		byte c;
		return (c = nextLevel(level)) > 7 ? 7 : c;
	}
	
	/**
	 * Returns the next level, held within the target world's range. For example, level 6 with
	 * target 2 gives next level 7, which is above 2+2, so the result is 4.
	 */
	public final byte clampLevel(final byte target) {
		byte c = nextLevel(level);
		byte minIdx = levelOffsets[HammerGame.clampIndex(target, 6)];
		byte maxLevel = (byte)(minIdx+2);
		return c > maxLevel ? maxLevel : (c < minIdx ? minIdx : c);
	}
	
	public static byte prevLevel(final byte level) {
		byte c;
		return (c = (byte)(level - 1)) < 0 ? 0 : c;
	}
	
	public final byte clampPrevLevel(final byte target) {
		byte c = prevLevel(level);
		byte minIdx = levelOffsets[HammerGame.clampIndex(target, 6)];
		byte maxLevel = (byte)(minIdx+2);
		return c > maxLevel ? maxLevel : (c < minIdx ? minIdx : c);
	}
	
	/**
	 * Maps codes 7..14, the range ActionStats.recordDefense groups together, to levels 0..7; any
	 * other code gives 7.
	 */
	public static byte toLevel(final byte e) {
		
		switch(e) {
		case 7: return 0;
		case 8: return 1;
		case 9: return 2;
		case 10: return 3;
		case 11: return 4;
		case 12: return 5;
		case 13: return 6;
		case 14: return 7;
		}
		return 7;
	}
	
	/**
	 * Because level is final, stepCount carries the progress: from level 2 the first call gives 3
	 * and the second gives 4. Once the result is 7, reachedEnd is set and further calls keep
	 * giving 7.
	 */
	public final void advance() {
		byte s1;
		if((s1 = nextLevel((byte) (level + stepCount))) == 7) {
			reachedEnd = true;
		}
		stepCount++;
		world.setHammerLevel(s1);
	}
	
	/**
	 * Above level 0 it lowers the world's level by one and sets hasStun; at level 0 it sets
	 * hasShield and hasDodge instead.
	 */
	public final void retreat() {
		byte curLevel = level;
		byte prev;
		if((prev = prevLevel(level) < 0 ? 0:prevLevel(level)) < curLevel) {
			world.setHammerLevel(prev);
			world.stats.hasStun = true;
		}
		else if(prev <= curLevel && curLevel == 0) {
			world.stats.hasShield = true;
			world.stats.hasDodge = true;
		}
	}
	
	private void reset() {
		targetHole = Byte.MIN_VALUE;
		frameIndex = Byte.MIN_VALUE;
		bobOffset = 0;

		// With bobOffset at 0, the draw helpers subtract exactly these offsets, so the resting
		// frame's top-left lands at (120, world.rowTop).
		Image proto = frames[0][0];
		int dx = computeDrawX(proto, 120) - 120;
		int dy = computeDrawY(proto, world.rowTop) - world.rowTop;
		posX = 120 + Math.abs(dx);
		posY = world.rowTop + Math.abs(dy);
	}
	
	/**
	 * category is subtracted from the move progress, the return timer and the wait, so a category
	 * of 10 finishes a move in 10 updates.
	 */
	public final void update(final int category) {
		switch(animState) {
			case DIAG2: // moving
				progress -= category;
				float fraction;
				// Once progress reaches 0 or below, fraction snaps to the full distance so the
				// sprite ends on the target.
				if(progress > 0) {
					fraction = (float)travelDist * (100 - progress) / 100.0F;
				}
				else {
					fraction = travelDist;
				}

				// scaleX and scaleY split the distance along the line, and the sign comes from the
				// direction. Moves along one axis use fraction directly, so the division by
				// travelDist happens only when both axes differ and travelDist is above 0.
				float stepX;
				float stepY;
				if(targetX < startX) {
					if(targetY < startY) {
						stepX = -scaleX(fraction);
						stepY = -scaleY(fraction);
					} else if(targetY > startY) {
						stepX = -scaleX(fraction);
						stepY = scaleY(fraction);
					} else {
						stepX = -fraction;
						stepY = 0.0F;
					}
				} else if(targetX > startX) {
					if(targetY < startY) {
						stepX = scaleX(fraction);
						stepY = -scaleY(fraction);
					} else if(targetY > startY) {
						stepX = scaleX(fraction);
						stepY = scaleY(fraction);
					} else {
						stepX = fraction;
						stepY = 0.0F;
					}
				} else {
					if(targetY < startY) {
						stepX = 0.0F;
						stepY = -fraction;
					} else if(targetY > startY) {
						stepX = 0.0F;
						stepY = fraction;
					} else {
						stepX = 0.0F;
						stepY = 0.0F;
					}
				}
				posX = (int)((float)startX + stepX);
				posY = (int)((float)startY + (float)stepY);
				forward = forward;
				if(progress > 0) {
					// Integer division gives frame 0 until half the move is done and frame 1 from
					// the halfway point on.
					frameIndex = (byte)(0 + DIAG2 * (100 - progress) / 100);
					break;
				}
				frameIndex = DIAG1;
				animState = 3;
				break;
				
			case 3:
				animState = 4;
				break;
				
			case 4:
				// State 4 ends only when neither waiting nor ready is set.
				if(!(waiting?false:ready?false:true)) break;
				animState = 5;
				timer = 100;
				break;
				
			case 5: // returning
				timer -= category;
				forward = forward;
				if(timer > 0) {
					// Frame 1 while more than half the return remains, then frame 0.
					frameIndex = (byte)(DIAG1 - DIAG2 * (100 - timer) / 100);
					break;
				}
				reset();
				animState = 0;
				break;
				
			default: break;
		}
		
		if(waiting) {
			// waitTime is not zeroed when the wait ends, so an overshoot such as -5 carries into
			// the next addWait.
			waitTime -= category;
			if(waitTime <= 0) {
				waiting = false;
			}
		}

		byte c1;
		// lastStep changes only in loadFrames or setBrightness, so the request repeats on every
		// update until the frames are rebuilt for the new band.
		if((c1 = currentBand()) != lastStep) {
			if(c1 < lastStep) {
				// The first drop only sets hasWarning and opens dialog 1077. Later drops request
				// the band directly, unless isLocked sends them to the dialog again.
				if(world.stats.hasWarning) {
					if(!world.stats.isLocked) world.requestBand(c1);
					else {
						world.game.droppedBand = c1;
						world.requestDialog((short)1077);
					}
				} else {
					world.stats.hasWarning = true;
					world.game.droppedBand = c1;
					world.requestDialog((short)1077);
				}
			}
			else if(c1 > lastStep) {
				world.requestBand(c1);
			}
		}
	}
	
	/**
	 * True only in state 3 and in states not listed.
	 */
	public final boolean isInTransition() {
		switch(animState) {
			case 0: return false;
			case 2: return false;
			case 3: return true;
			case 4: return false;
			case 5: return false;
			default: return true;
		}
	}
	
	/**
	 * False while moving, arrived or holding; true at rest, while returning and in any unlisted
	 * state.
	 */
	public final boolean isSettled() {
		switch(animState) {
			case 0: return true;
			case 2: return false;
			case 3: return false;
			case 4: return false;
			case 5: return true;
			default: return true;
		}
	}
	
	/**
	 * The cases fall through, so the result is the running total of band widths minus 1. For level
	 * 0 (2, 6, 4), type 0 gives 1, type 1 gives 7 and type 2 gives 11. Any other type gives 0.
	 */
	public static byte computeStep(final byte type, final byte level) {
		byte pts = -1;
		switch(type) {
		case DIAG2: pts += levelTable[HammerGame.clampIndex(level, 8)][HammerGame.clampIndex(DIAG2, 3)];
		case DIAG1: pts += levelTable[HammerGame.clampIndex(level, 8)][HammerGame.clampIndex(DIAG1, 3)];
		case 0: pts += levelTable[HammerGame.clampIndex(level, 8)][HammerGame.clampIndex(0, 3)];
			break;
		default: pts = 0;
			break;
		}
		return pts;
	}
	
	public final void decrementCondition() {
		setCondition(condition - 1);
	}
	
	/**
	 * Values above limit are clamped without a dialog. Values below 0 are clamped to 0 and open
	 * dialog 1079 at level 0, otherwise dialog 1078.
	 */
	private void setCondition(final int idx) {
		if(idx > limit) {
			condition = limit;
			return;
		}
		if(idx < 0) {
			condition = 0;
			if(isMinLevel()) {
				world.requestDialog((short)1079);
			}
			else {
				world.requestDialog((short)1078);
			}
			return;
		}
		condition = idx;
	}
	
	/**
	 * For level 0, conditions 0 to 1 are band 0, 2 to 7 are band 1, and 8 to 11 are band 2. A
	 * negative condition is corrected through setCondition, which opens a dialog.
	 */
	private byte currentBand() {
		if(condition < 0) {
			setCondition(-1);
			return 0;
		}
		if(condition > limit) {
			return DIAG2;
		}
		if(condition > computeStep(DIAG1, level)) {
			return DIAG2;
		}
		if(condition > computeStep((byte) 0, level)) {
			return DIAG1;
		}
		return 0;
	}
	
	/**
	 * Lands on the top condition of the new band. For example, level 0 moving down from band 2 sets
	 * condition 7. Going below band 0 clamps the condition to 0 and opens a dialog.
	 */
	public final void changeBand(final int delta) {
		int state = currentBand();
		int newState = state + delta;
		if(newState > DIAG2) {
			newState = DIAG2;
		}
		else if(newState < 0) {
			setCondition(-1);
			return;
		}
		int dest = 0;
		switch(newState) {
		case 0: dest = computeStep((byte) 0, level); break;
		case 1: dest = computeStep((byte) 1, level); break;
		case 2: dest = computeStep((byte) 2, level); break;
		default: dest = limit; break;
		}
		setCondition(dest);
	}
	
	/**
	 * Returns the positive x share of dist along the current move; update applies the sign.
	 */
	private float scaleX(final float dist) {
		return Math.abs(dist * deltaX / travelDist);
	}
	
	private float scaleY(final float dist) {
		return Math.abs(dist * deltaY / travelDist);
	}
	
	public final void moveForward(final byte act) {
		forward = true;
		beginMove(act);
	}
	
	public final void moveBackward(final byte act) {
		forward = false;
		beginMove(act);
	}
	
	/**
	 * Holes 2, 5 and 8 mirror the frames and shift them 23 pixels left; holes 0, 1, 3, 4, 6 and 7
	 * shift them 23 right. Any other value keeps the previous flip and shift. The start point is
	 * the current position, so a swing begun mid-move starts from where the sprite is.
	 */
	private void beginMove(final byte act) {
		animState = 2;
		progress = 100;
		targetHole = act;
		switch(act) {
		case 0:
		case 3:
		case 6:
			flip = 0;
			bobOffset = 23;
			break;
		case 1:
		case 4:
		case 7:
			flip = 0;
			bobOffset = 23;
			break;
		case 2:
		case 5:
		case 8:
			flip = 1;
			bobOffset = -23;
			break;
		}
		
		startX = posX;
		startY = posY;
		targetX = world.holeX(act);
		targetY = world.holeY(act);
		travelDist = (float) Trajectory.distance(startX, startY, targetX, targetY);
		deltaX = targetX - startX;
		deltaY = targetY - startY;
	}
	
	/**
	 * Delays add up; while waiting, an arrived swing stays in state 4.
	 */
	public final void addWait(final int delay) {
		waiting = true;
		waitTime += delay;
	}
	
	private int computeDrawX(Image img, int centerX) {
		return centerX - (img.getWidth() >> 1) + bobOffset;
	}
	
	/**
	 * Places the image so its centre is 53 pixels above centerY.
	 */
	private static int computeDrawY(Image img, int centerY) {
		return centerY - (img.getHeight() >> 1) - 53;
	}
	
	/**
	 * Anchor 20 is TOP|LEFT and transform 2 is a horizontal mirror. Nothing is drawn when there
	 * are no frames or in state 1.
	 */
	public final void render(final Graphics g) {
		switch(animState) {
		case 0:
			Image icon;
			if(frames == null || (icon = frames[0][0]) == null) return;
			drawX = computeDrawX(icon, posX);
			drawY = computeDrawY(icon, posY);
			g.drawImage(icon, drawX, drawY, 20);
			break;
			
		case DIAG2:
		case 3:
		case 4:
		case 5:
			byte flipIdx = 0;
			flipIdx = (byte) Math.abs(flipIdx);
			Image img;
			if(frames == null || (img = frames[HammerGame.clampIndex(flipIdx, 1)][HammerGame.clampIndex(frameIndex, 2)]) == null) return;
			drawX = computeDrawX(img, posX);
			drawY = computeDrawY(img, posY);
			int transform = 0;
			if(flip == 1) transform = 2;
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, drawX, drawY, 20);
			break;
		}
	}
	
	/**
	 * Remaining wait, reduced by category on each update.
	 */
	public int waitTime;
	public boolean waiting;
	
	/**
	 * Start and target of the current move; beginMove sets them.
	 */
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private int posX;
	private int posY;
	private float travelDist;
	private int deltaX;
	private int deltaY;
	/**
	 * Horizontal draw shift: plus or minus 23 during a swing, 0 after reset.
	 */
	private int bobOffset;
	private int drawX;
	private int drawY;
}
