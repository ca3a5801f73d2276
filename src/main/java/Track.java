/*
 * Holds one room's scene: up to 60 placed objects in parallel arrays, plus up to 8 points and 2
 * markers, and draws the objects and tests positions against them. place and add fill the arrays,
 * reset empties them, and draw paints the objects in index order while MainCanvas.engine.drawLayer
 * gets a call before the first object, after each one and after the last, so index order is also
 * paint order. Bit 0x1000 of a type marks a flipped variant; baseType strips it, and sizes for
 * flipped types come from the per-type templates with their axes swapped. isInside, isPassable,
 * findAt, isHit and isClear read the same arrays for hit tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track {
	/**
	 * Number of live entries in the object arrays; entries at or above it are stale and ignored by
	 * every loop.
	 */
	public int objectCount;
	public int[] xs;
	public int[] ys;
	public int[] colors;
	/**
	 * Object types; a value with bit 0x1000 set is the flipped form of baseType(value), and
	 * drawing tests this with types[i] > 4096.
	 */
	public int[] types;
	/**
	 * Set true on every insert and cleared by place only for templates with a positive
	 * templateBlocked entry; isPassable treats objects where it is false as solid.
	 */
	public boolean[] grounded;
	public byte[] templateBlocked;
	public short[] widths;
	public short[] heights;
	/**
	 * The three template arrays are indexed by baseType - 22, so type 22 reads entry 0 and type
	 * 131 reads entry 109.
	 */
	public byte[] templateWidths;
	public byte[] templateHeights;
	/**
	 * Point slots filled by place for type 97; the arrays hold 8 entries.
	 */
	public short[] pointXs;
	public short[] pointYs;
	public short pointCount;
	/**
	 * Marker slots filled by place for type 99; the arrays hold 2 entries.
	 */
	public short[] markerXs;
	public short[] markerYs;
	public short markerCount;

	// Leftover initialisers with no lasting effect.
	static {
		(new int[1])[0] = 53147;
		(new int[1])[0] = 4386779;
		(new int[1])[0] = 2192795;
	}

	/**
	 * Allocates fixed capacity: 60 objects, 110 templates, 8 points and 2 markers; the template
	 * arrays start zeroed apart from the first width entry.
	 */
	public Track() {
		this.xs = new int[60];
		this.ys = new int[60];
		this.types = new int[60];
		this.colors = new int[60];
		this.widths = new short[60];
		this.heights = new short[60];
		this.grounded = new boolean[60];
		this.templateWidths = new byte[110];
		this.templateHeights = new byte[110];
		this.templateBlocked = new byte[110];
		this.objectCount = 0;
		this.pointXs = new short[8];
		this.pointYs = new short[8];
		this.pointCount = 0;
		this.markerXs = new short[2];
		this.markerYs = new short[2];
		this.pointCount = 0;
		this.templateWidths[0] = -1;
	}

	/**
	 * Only the counters are cleared; array contents stay and are overwritten by later inserts.
	 */
	public final void reset() {
		this.objectCount = 0;
		this.pointCount = 0;
		this.markerCount = 0;
	}

	/**
	 * For the selected object, draws interFrames[8] with a bob only while the player state is 1 or
	 * 2, and nothing in other states; every other object gets the still interFrames[7]. Both are
	 * centred over the footprint, 60 pixels above its anchor.
	 */
	private void drawMarker(final Graphics graphics, final int index) {
		if (ConcertGame.player.selectedIndex > 0 && index == ConcertGame.player.selectedIndex) {
			// Steps through 0, 2, 4, 6, 8, 10 every 200 ms: at 1000 ms elapsed, 1000/200 = 5, 5 %
			// 6 = 5, times 2 gives 10.
			final int bob = (int)((System.currentTimeMillis() - ConcertGame.sceneStart) / 200L % 6L) * 2;
			if (ConcertGame.player.state == 1 || ConcertGame.player.state == 2) {
				// The footprint spans width + 2*height horizontally, so adding half of that
				// centres the image; for width 40 and height 10 the centre is 40 pixels right of
				// xs. Anchor 33 is HCENTER|BOTTOM.
				graphics.drawImage(ConcertGame.interFrames[8], this.xs[index] + (this.widths[index] + this.heights[index] * 2) / 2 - ConcertGame.cameraX, this.ys[index] - 60 - ConcertGame.cameraY + bob, 33);
            return;
			}
		}
		else {
			graphics.drawImage(ConcertGame.interFrames[7], this.xs[index] + (this.widths[index] + this.heights[index] * 2) / 2 - ConcertGame.cameraX, this.ys[index] - 60 - ConcertGame.cameraY, 33);
		}
	}

	/**
	 * Offsets are added to each object's stored position; the marker overlay ignores them and uses
	 * the camera position instead.
	 */
	public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
		// Layer -1 is painted before any object, so it sits behind the whole scene.
		MainCanvas.engine.drawLayer(graphics, -1);
		for (int i = 0; i < this.objectCount; ++i) {
			// Switches on the type with the flip bit cleared, so both orientations share a case;
			// unknown types draw nothing but still get their drawLayer call below.
			switch (this.types[i] & 0xFFFFEFFF) {
				case 1: {
					this.drawShape(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i], this.colors[i]);
					drawLeftEdge(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i]);
					break;
				}
				case 2: {
					drawSlopeLeft(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i], this.colors[i]);
					drawRightEdge(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i]);
					break;
				}
				case 3: {
					drawSlopeRight(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i], this.colors[i]);
					drawBottomEdge(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.widths[i], this.heights[i]);
					break;
				}
				case 53: {
					drawSprite(graphics, ConcertGame.roomFrames[10], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 54: {
					drawSprite(graphics, ConcertGame.roomFrames[9], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 76: {
					drawSprite(graphics, ConcertGame.roomFrames[55], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 90: {
					drawSprite(graphics, ConcertGame.roomFrames[54], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					this.drawMarker(graphics, i);
					break;
				}
				case 36:
				case 38: {
					// Picks frame 62 for type 36 and 64 for type 38.
					drawSprite(graphics, ConcertGame.roomFrames[62 + baseType(this.types[i]) - 36], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 40:
				case 41: {
					drawSprite(graphics, ConcertGame.roomFrames[64], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 43:
				case 44: {
					// Picks frame 38 for type 43 and 39 for type 44.
					drawSprite(graphics, ConcertGame.roomFrames[38 + baseType(this.types[i]) - 43], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 46: {
					drawSprite(graphics, ConcertGame.roomFrames[35], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 47: {
					drawSprite(graphics, ConcertGame.roomFrames[53], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 60: {
					drawSprite(graphics, ConcertGame.roomFrames[49], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 32: {
					drawSprite(graphics, ConcertGame.roomFrames[58], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 31: {
					drawSprite(graphics, ConcertGame.roomFrames[59], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 58: {
					drawSprite(graphics, ConcertGame.roomFrames[24], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 28: {
					drawSprite(graphics, ConcertGame.roomFrames[48], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 26: {
					drawSprite(graphics, ConcertGame.roomFrames[47], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 34: {
					drawSprite(graphics, ConcertGame.roomFrames[40], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					// Only the unflipped form gets the extra frame-42 overlay, shown during every
					// other 230 ms period.
					if (this.types[i] < 4096 && (System.currentTimeMillis() - ConcertGame.sceneStart) / 230L % 2L == 0L) {
						ConcertGame.drawImageIfPresent(graphics, ConcertGame.roomFrames[42], this.xs[i] + 1 + offsetX, this.ys[i] - 3 + offsetY, 36);
                    break;
					}
					break;
				}
				case 35: {
					drawSprite(graphics, ConcertGame.roomFrames[41], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 33: {
					// Always drawn unflipped and moved down by the template height of type 33
					// (template entry 11).
					ConcertGame.drawImageIfPresent(graphics, ConcertGame.roomFrames[43], this.xs[i] + offsetX, this.ys[i] + offsetY + this.templateHeights[baseType(this.types[i]) - 20 - 2], 36);
					this.drawMarker(graphics, i);
					break;
				}
				case 30: {
					drawSprite(graphics, ConcertGame.roomFrames[46], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					this.drawMarker(graphics, i);
					break;
				}
				case 57: {
					// Here the marker is drawn before the sprite, so the sprite paints over it,
					// unlike the cases that call drawMarker afterwards.
					this.drawMarker(graphics, i);
					drawSprite(graphics, ConcertGame.roomFrames[61], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 52: {
					this.drawMarker(graphics, i);
					drawSprite(graphics, ConcertGame.roomFrames[57], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 100: {
					drawBlock(graphics, this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 81: {
					drawSprite(graphics, ConcertGame.roomFrames[17], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 85: {
					drawSprite(graphics, ConcertGame.roomFrames[19], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 86: {
					drawSprite(graphics, ConcertGame.roomFrames[20], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 68: {
					drawSprite(graphics, ConcertGame.roomFrames[21], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					this.drawMarker(graphics, i);
					break;
				}
				case 87: {
					drawSprite(graphics, ConcertGame.roomFrames[14], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 88: {
					drawSprite(graphics, ConcertGame.roomFrames[15], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 89: {
					drawSprite(graphics, ConcertGame.roomFrames[16], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 91: {
					drawSprite(graphics, ConcertGame.roomFrames[13], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 63:
				case 64:
				case 65:
				case 66: {
					drawSprite(graphics, ConcertGame.roomFrames[23], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					// The overlay is never drawn flipped; it sits 14 pixels higher and 4 or 6
					// pixels further left depending on the base orientation.
					if (this.types[i] > 4096) {
						drawSprite(graphics, ConcertGame.roomFrames[44], this.xs[i] + offsetX - 4, this.ys[i] + offsetY - 14, false);
                        break;
					}
					drawSprite(graphics, ConcertGame.roomFrames[45], this.xs[i] + offsetX - 6, this.ys[i] + offsetY - 14, false);
					break;
				}
				case 74: {
					drawSprite(graphics, ConcertGame.roomFrames[56], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 69: {
					drawSprite(graphics, ConcertGame.roomFrames[51], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 70: {
					drawSprite(graphics, ConcertGame.roomFrames[52], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 55: {
					drawSprite(graphics, ConcertGame.roomFrames[33], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 56: {
					drawSprite(graphics, ConcertGame.roomFrames[34], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 96: {
					drawSprite(graphics, ConcertGame.roomFrames[8], this.xs[i] + offsetX, this.ys[i] + offsetY, this.types[i] > 4096);
					break;
				}
				case 95: {
					this.drawSign(graphics, i, this.xs[i] + offsetX, this.ys[i] + offsetY);
					this.drawMarker(graphics, i);
					break;
				}
				case 98: {
					// Cycles interFrames 0, 1, 2, changing every 170 ms.
					final int frame = (int)((System.currentTimeMillis() - ConcertGame.sceneStart) / 170L) % 3;
					ConcertGame.drawImageIfPresent(graphics, ConcertGame.interFrames[0 + frame], this.xs[i] + offsetX, this.ys[i] + offsetY, 36);
					break;
				}
			}
			// Sets the colour to 0xFFFF00 before the engine's layer for this index, so that layer
			// lies above object i and below object i+1.
			graphics.setColor(16776960);
			MainCanvas.engine.drawLayer(graphics, i);
		}
		// Final layer after the last object, on top of everything the loop drew.
		MainCanvas.engine.drawLayer(graphics, this.objectCount);
	}

	/**
	 * Frames 30, 28 and 27 are always drawn; frames 25 and 32 are added only for the unflipped
	 * sign.
	 */
	private void drawSign(final Graphics graphics, final int index, final int x, final int y) {
		final boolean flipped = this.types[index] > 4096;
		drawSprite(graphics, ConcertGame.roomFrames[30], x, y, flipped);
		drawSprite(graphics, ConcertGame.roomFrames[28], x + 2, y - 11, flipped);
		drawSprite(graphics, ConcertGame.roomFrames[27], x + 14, y - 11, flipped);
		if (!flipped) {
			drawSprite(graphics, ConcertGame.roomFrames[25], x + 8, y - 16, flipped);
		}
		if (!flipped) {
			drawSprite(graphics, ConcertGame.roomFrames[32], x, y - 10, flipped);
		}
	}

	/**
	 * Both branches use anchor 36, BOTTOM|LEFT, so (x, y) is the image's lower-left corner;
	 * flipped images go through drawImageRegion instead.
	 */
	private static void drawSprite(final Graphics graphics, final Image image, final int x, final int y, final boolean flipped) {
		if (!flipped) {
			ConcertGame.drawImageIfPresent(graphics, image, x, y, 36);
            return;
		}
		ConcertGame.drawImageRegion(graphics, image, x, y, 36);
	}

	// Sign of the cross product: true when the second vector lies on the negative side of the first.
	private static boolean isLeftOf(final int dx1, final int dy1, final int dx2, final int dy2) {
		if (dx1 * dy2 - dy1 * dx2 < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowest index among solid objects whose footprint contains the point, or -1 when
	 * none does.
	 */
	public final int findAt(final int x, final int y) {
		for (int i = 0; i < this.objectCount; ++i) {
			if (!this.isPassable(i) && this.isInside(i, x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same test as findAt, reporting only whether any solid object contains the point.
	 */
	public final boolean isHit(final int x, final int y) {
		for (int i = 0; i < this.objectCount; ++i) {
			if (!this.isPassable(i) && this.isInside(i, x, y)) {
				return true;
			}
		}
		return false;
	}

	// Tests the point against the four edges of the object's isometric footprint.
	public final boolean isInside(final int index, final int x, final int y) {
		final int left = this.xs[index];
		int bottom = this.ys[index];
		// Objects that are not grounded have their footprint raised by their height, so the test
		// runs on the top face.
		if (!this.grounded[index]) {
			bottom -= this.heights[index];
		}
		// Odd widths lose a pixel here, so the far corner sits at most one pixel short of left +
		// 2*height + width.
		final int halfWidth = this.widths[index] / 2;
		final int depth = this.heights[index] * 2;
		// Walks the corners in order: A = (left, bottom), B = A + (2h, h), C = B + (2*hw, -hw), D
		// = C - (2h, h). With width 20, height 10 at (0, 100) that is A(0,100), B(20,110),
		// C(40,100), D(20,90), and (20,100) gives -200 on all four edges, so it is inside. A point
		// exactly on an edge gives 0 and counts as outside.
		if (isLeftOf(depth, depth / 2, x - left, y - bottom)) {
			final int rightX = left + depth;
			final int rightY = bottom + depth / 2;
			if (isLeftOf(2 * halfWidth, -halfWidth, x - rightX, y - rightY)) {
				final int farX = rightX + 2 * halfWidth;
				final int farY = rightY - halfWidth;
				if (isLeftOf(-depth, -depth / 2, x - farX, y - farY)) {
					if (isLeftOf(-halfWidth * 2, halfWidth, x - (farX - depth), y - (farY - depth / 2))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only objects with a type of 20 or more, flipped types included, that were flagged by
	 * templateBlocked are solid; everything added by add is passable.
	 */
	public final boolean isPassable(final int index) {
		if (this.types[index] >= 20 && !this.grounded[index]) {
			return false;
		}
		return true;
	}

	/**
	 * Passable objects never block. For a solid object wider than it is tall, a point right of xs
	 * and above ys - height is clear unless it is also right of xs + width and below ys - width/2
	 * + height; a point outside that first region is blocked.
	 */
	public final boolean isClear(final int index, final int x, final int y) {
		if (this.isPassable(index)) {
			return true;
		}
		if (this.widths[index] > this.heights[index]) {
			if (x > this.xs[index] && y < this.ys[index] - this.heights[index]) {
				if (x > this.xs[index] + this.widths[index] && y > this.ys[index] - this.widths[index] / 2 + this.heights[index]) {
					return false;
				}
				return true;
			}
		}
		else if (x > this.xs[index] && y < this.ys[index] - this.widths[index] / 2) {
			// In this narrow branch the point is already right of xs and above ys - width/2, so it
			// is clear only while y is above ys as well.
			if (y < this.ys[index]) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Stores an explicitly sized and coloured shape, used for the flat and slope types drawn in
	 * cases 1 to 3; its grounded flag stays true, so it is passable.
	 */
	public final void add(final int type, final int x, final int y, final int width, final int height, final int color) {
		this.xs[this.objectCount] = x;
		this.ys[this.objectCount] = y;
		this.widths[this.objectCount] = (short)width;
		this.heights[this.objectCount] = (short)height;
		this.types[this.objectCount] = type;
		this.colors[this.objectCount] = color;
		this.grounded[this.objectCount] = true;
		++this.objectCount;
	}

	/**
	 * Clears only bit 0x1000; for example 4096 + 36 = 4132 maps to 36.
	 */
	public static int baseType(final int type) {
		return type & 0xFFFFEFFF;
	}

	/**
	 * Types 97 and 99 go to the point and marker lists instead of the object arrays.
	 */
	public final void place(final int type, final int x, final int y) {
		if (type == 97) {
			this.pointXs[this.pointCount] = (short)x;
			this.pointYs[this.pointCount] = (short)y;
			++this.pointCount;
		}
		else if (type == 99) {
			this.markerXs[this.markerCount] = (short)x;
			this.markerYs[this.markerCount] = (short)y;
			++this.markerCount;
		}
		else {
			// A full object table drops the new object without any signal.
			if (this.objectCount == 60) {
				return;
			}
			this.xs[this.objectCount] = x;
			this.ys[this.objectCount] = y;
			this.types[this.objectCount] = type;
			this.grounded[this.objectCount] = true;
			// Only types above 20 use templates; lower types get zero size and are drawn purely
			// from their type.
			if (baseType(type) > 20) {
				if (type < 4096) {
					this.widths[this.objectCount] = this.templateWidths[baseType(type) - 20 - 2];
					this.heights[this.objectCount] = this.templateHeights[baseType(type) - 20 - 2];
				}
				else {
					// A flipped object swaps axes: a template of width 20 and height 6 becomes
					// width 12 and height 10, so the footprint turns a quarter while width keeps
					// its 2:1 scale.
					this.widths[this.objectCount] = (short)(this.templateHeights[baseType(type) - 20 - 2] * 2);
					this.heights[this.objectCount] = (short)(this.templateWidths[baseType(type) - 20 - 2] / 2);
				}
				// A positive templateBlocked entry makes the object solid through isPassable and
				// raises its hit footprint in isInside.
				if (this.templateBlocked[baseType(type) - 20 - 2] > 0) {
					this.grounded[this.objectCount] = false;
				}
			}
			else {
				this.widths[this.objectCount] = 0;
				this.heights[this.objectCount] = 0;
			}
			++this.objectCount;
		}
	}

	/**
	 * Colours 160 to 166 choose tile frames 76 to 82 laid on a grid of width/20 by height/10
	 * cells; each step in i moves right 20 and up 10, each step in j moves right 20 and down 10.
	 * Any other value is used as an RGB colour for a solid fill.
	 */
	private void drawShape(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		if (color >= 160 && color <= 166) {
			final int tile = 76 + color - 160;
			for (int i = 0; i < width / 20; ++i) {
				for (int j = 0; j < height / 10; ++j) {
					ConcertGame.drawImageIfPresent(graphics, ConcertGame.roomFrames[tile], x + i * 20 + j * 20, y - i * 10 + j * 10 + 10, 36);
				}
			}
		}
		else {
			graphics.setColor(65535);
			graphics.setColor(color);
			// Fills the footprint with horizontal spans in three bands; each row moves each end by
			// 2 pixels to follow the 2:1 edges, and spans are never longer than min(2*width,
			// 4*height).
			if (width >= height * 2) {
				final int min = Math.min(2 * width, 4 * height);
				final int offset = width / 2 - height;
				for (int k = 0; k < height; ++k) {
					drawClippedLine(graphics, x + offset * 2 + k * 2, y + height - width / 2 - k, x + offset * 2 + (min - k * 2), y + height - width / 2 - k);
				}
				for (int l = 0; l < offset; ++l) {
					drawClippedLine(graphics, x + l * 2, y - l, x + l * 2 + min, y - l);
				}
				for (int row = 0; row < height; ++row) {
					drawClippedLine(graphics, x + row * 2, y + row, x + min - row * 2, y + row);
				}
			}
			else {
				// The same three-band fill for footprints deeper than they are wide, with the
				// middle band sized from 2*height - width.
				final int min2 = Math.min(2 * width, 4 * height);
				final int offset2 = (2 * height - width) / 2;
				for (int top = 0; top < width / 2; ++top) {
					drawClippedLine(graphics, x + top * 2, y - top, x + (min2 - top * 2), y - top);
				}
				for (int middle = 0; middle < offset2; ++middle) {
					drawClippedLine(graphics, x + middle * 2, y + middle, x + middle * 2 + min2, y + middle);
				}
				for (int lower = 0; lower < width / 2; ++lower) {
					drawClippedLine(graphics, x + offset2 * 2 + lower * 2, y + lower + offset2, x + offset2 * 2 + (min2 - lower * 2), y + lower + offset2);
				}
			}
		}
	}

	// Clips horizontal and vertical lines to the 176x208 screen.
	private static void drawClippedLine(final Graphics graphics, int x1, final int y1, int x2, final int y2) {
		// Horizontal lines with y outside 0..208 are skipped, the rest clamped to x 0..176, so
		// (-5,10)-(30,10) draws from 0 to 30. This assumes x1 is not greater than x2.
		if (y2 == y1) {
			if (y1 < 0 || y1 > 208) {
				return;
			}
			if (x1 < 0) {
				if (x2 < 0) {
					return;
				}
				x1 = 0;
			}
			if (x2 > 176) {
				if (x1 > 176) {
					return;
				}
				x2 = 176;
			}
		}
		// Vertical lines off the sides are skipped; lines that are neither horizontal nor vertical
		// pass through unclipped.
		if (x2 == x1) {
			if (x1 < 0 || x1 > 176) {
				return;
			}
		}
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Rises to the right: each 20-pixel tile sits 10 pixels higher, and the solid form draws one
	 * vertical line per column of the given height whose base climbs one pixel every two columns.
	 */
	private void drawSlopeLeft(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		if (color >= 176 && color <= 181) {
			// Colours 176 to 181 choose frames 65, 67, ..., 75; drawSlopeRight uses the odd frame
			// just after each.
			final int tile = 65 + (color - 176) * 2;
			for (int i = 0; i < width / 20; ++i) {
				ConcertGame.drawImageIfPresent(graphics, ConcertGame.roomFrames[tile], x + i * 20, y - i * 10, 36);
			}
		}
		else {
			graphics.setColor(color);
			for (int j = 0; j < width; ++j) {
				drawClippedLine(graphics, x + j, y - j / 2, x + j, y - j / 2 - height);
			}
		}
	}

	/**
	 * Mirror of drawSlopeLeft that falls to the right: each tile or column base moves down instead
	 * of up.
	 */
	private void drawSlopeRight(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		if (color >= 176 && color <= 181) {
			final int tile = 65 + (color - 176) * 2 + 1;
			for (int i = 0; i < width / 20; ++i) {
				ConcertGame.drawImageIfPresent(graphics, ConcertGame.roomFrames[tile], x + i * 20, y + i * 10 + 10, 36);
			}
		}
		else {
			graphics.setColor(color);
			for (int j = 0; j < width; ++j) {
				drawClippedLine(graphics, x + j, y + j / 2, x + j, y + j / 2 - height);
			}
		}
	}

	/**
	 * Lines the near edges with frame 0: one tile per 20 pixels along the depth edge (height 30
	 * gives 3), then flipped tiles along the width edge, end caps with anchors TOP|RIGHT, and
	 * frame 6 at the corner anchored TOP|HCENTER.
	 */
	private static void drawLeftEdge(final Graphics graphics, final int x, final int y, final int width, final int height) {
		for (int i = 0; i < 2 * height / 20; ++i) {
			graphics.drawImage(ConcertGame.roomFrames[0], x + i * 20 - 1, y + i * 10, 20);
        }
		graphics.drawImage(ConcertGame.roomFrames[0], x + 2 * height, y + height - 9, 24);
		for (int j = 0; j < width / 20; ++j) {
			ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[0], x + j * 20 + 2 * height + 1, y + height - j * 10 - 10, 20);
		}
		ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[0], x + width + height * 2 + 1, y + height - width / 2, 24);
		graphics.drawImage(ConcertGame.roomFrames[6], x + 2 * height, y + height - 2, 17);
	}

	/**
	 * Traces the raised top with frame 4 every 16 pixels, then stacks frame 3 down the left side
	 * every 12 pixels and caps the base with frame 1.
	 */
	private static void drawRightEdge(final Graphics graphics, final int x, final int y, final int width, final int height) {
		for (int i = 0; i < width / 16; ++i) {
			graphics.drawImage(ConcertGame.roomFrames[4], x + i * 16 - 6, y - i * 8 - height, 36);
		}
		graphics.drawImage(ConcertGame.roomFrames[4], x + width - 2, y - width / 2 - height - 1, 24);
		for (int j = 0; j < height / 11; ++j) {
			graphics.drawImage(ConcertGame.roomFrames[3], x - 6, y - height + j * 12 - 2, 20);
		}
		graphics.drawImage(ConcertGame.roomFrames[1], x - 6, y - 2, 20);
	}

	/**
	 * Like drawRightEdge but on the falling side and drawn through drawImageRegion, with frame 2
	 * anchored HCENTER|BOTTOM at the start.
	 */
	private static void drawBottomEdge(final Graphics graphics, final int x, final int y, final int width, final int height) {
		for (int i = 0; i < width / 16; ++i) {
			ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[4], x + i * 16, y + i * 8 - height + 7, 36);
		}
		ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[4], x + width + 6, y + width / 2 - height - 1, 40);
		for (int j = 0; j < (height + 1) / 11; ++j) {
			ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[3], x + width, y + width / 2 - height + j * 12 - 3, 20);
		}
		ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[1], x + width, y + width / 2 - 2, 20);
		ConcertGame.drawImageRegion(graphics, ConcertGame.roomFrames[2], x, y - height + 2, 33);
	}

	/**
	 * Compares base types, so flipped objects match too, and returns the first match in index
	 * order or -1.
	 */
	public final int findObjectOfType(final int x, final int y, final int type) {
		for (int i = 0; i < this.objectCount; ++i) {
			if (baseType(this.types[i]) == type) {
				if (type == 96) {
					// Type 96 uses a circular test: Fabrika.len of the offset from (xs+10, ys-8)
					// must be under 40. Other types use a square reaching 14 pixels each way
					// around (xs+7, ys+20).
					if (Fabrika.len(x - (this.xs[i] + 10), y - (this.ys[i] - 8)) < 40) {
						return i;
					}
				}
				else if (Fabrika.abs(x - (this.xs[i] + 7)) < 15 && Fabrika.abs(y - (this.ys[i] + 20)) < 15) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Outlines a 20 by 52 panel in the background colour; its top and bottom edges rise 10 pixels
	 * to the right when unflipped and fall 10 when flipped.
	 */
	private static void drawBlock(final Graphics graphics, final int x, final int y, final boolean flipped) {
		graphics.setColor(ConcertGame.backgroundColor());
		if (!flipped) {
			graphics.drawLine(x, y, x + 20, y - 10);
			graphics.drawLine(x, y, x, y - 52);
			graphics.drawLine(x, y - 52, x + 20, y - 52 - 10);
			graphics.drawLine(x + 20, y - 52 - 10, x + 20, y - 10);
		}
		else {
			graphics.drawLine(x, y, x + 20, y + 10);
			graphics.drawLine(x, y, x, y - 52);
			graphics.drawLine(x, y - 52, x + 20, y - 52 + 10);
			graphics.drawLine(x + 20, y - 52 + 10, x + 20, y + 10);
		}
	}
}
