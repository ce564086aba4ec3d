package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's helper: fixed point maths (4096 = 1.0, angles in radians x 4096, 25735 = 2 pi),
 * random numbers, a pool of int[3] vectors, colour blends, resources, text banks and languages,
 * and the objects the screens draw with: fonts, sprite packs, animated sprites, menu pages and
 * tinted road strips.
 *
 * Resource layouts (DataInputStream, big-endian):
 * - text file: u16 n, then n u16 bank offsets (offset[0] = 0, offset[n-1] = entry count),
 *   then every entry as a UTF string in id order; bank b holds the entries offset[b] to
 *   offset[b+1]-1, and text id (b << 16 | i) is entry i.
 * - font data (first name given to registerFonts): three bytes face, style, size, drawn with
 *   Font.getFont(face, style, size); the second name is not read.
 * - sprite pack (.uspac): u16 n, then the n shorts of the pack table t:
 *   t[0] frame count, t[1] animation count, t[2] index of the animation records;
 *   from t[3] 7 shorts per frame: offX, offY, w, h (bounds from the draw point), 0,
 *   index of its first module, module count;
 *   4 shorts per module: image index in the pack's image list (-1 = a point), x, y
 *   (from the draw point), MIDP transform;
 *   2 shorts per animation at t[2]: index of its frame id list, frame count; a list holds one
 *   frame id per short. The images are the pack's comma-separated PNG names in order.
 */
public class FixedMath {
	public static int language;
	public static char[][] languageNames;
	public static char[] languageSuffixes;
	public static char[][][] textBanks;
	public static int[] bankOffsets;
	public static int rootGuess; // last arcsine found by asinFixed(x, true); -1 = none
	public static int[][] vectorPool; // free vectors, the last free one at vectorPoolLast
	public static int vectorPoolLast;
	public static int variant;
	static Random random = new Random();
	private static Hashtable fonts = new Hashtable(); // font id -> font data name
	public static long[] sqrtTable; // sqrt(i) * 65536 for i = 0..256
	public static FixedMath[] cache = new FixedMath[3]; // packs kept between screens
	public static int tallScreenHeight = 320; // screens this high show the item picture column

	/**
	 * Page: [0] header (see getFlags), [1] item lines, [2] item values, [3] item actions,
	 * [4]/[5] primary/secondary label, [6] title lines. Sprite: [0] state, [1] flags.
	 * Pack: [0] the table. Multi-part pack: the parts.
	 */
	public Object[] data;
	public Image image; // tinted strip
	private Image[] images; // pack images
	private int scale = 4096; // pack part scale
	private int near; // multi-part pack: depth drawn with part 0
	private FixedMath spritePack; // sprite: its pack
	private Font font;

	private FixedMath() {
	}

	/** A menu page; the flag is not used. */
	public FixedMath(boolean unused) {
		int[] header = new int[12];
		header[5] = -1;
		header[6] = -1;
		data = new Object[] {header, null, null, null, null, null, null, null};
	}

	/** A font registered by registerFonts; the flag is not used. */
	public FixedMath(int id, boolean unused) {
		try {
			DataInputStream in = openStream((String) fonts.get(new Integer(id)));
			font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
			in.close();
		} catch (Exception e) {
			font = Font.getDefaultFont();
		}
	}

	/** An animated sprite on one of two packs (the other is null), starting the animation. */
	public FixedMath(FixedMath pack, FixedMath parts, int anim, boolean loop) {
		spritePack = pack != null ? pack : parts;
		data = new Object[] {new int[12], new boolean[3]};
		setAnimation(anim, loop ? 1 : 0, 0, false);
	}

	/**
	 * A pack in count parts for drawing at depth: part r holds the pack scaled by
	 * scale / (1 + r * step / 4096) and is drawn from depth near * (r + 1).
	 */
	public FixedMath(String pack, String imageNames, int near, int scale, int step, int count) {
		FixedMath whole = load(pack, imageNames);
		this.near = near;
		data = new Object[count];
		for (int r = 0; r < count; r++) {
			FixedMath scaled = new FixedMath();
			scaled.data = new Object[] {whole.data[0]};
			scaled.scale = mulDiv(scale, 4096, 4096 + r * step);
			scaled.images = new Image[whole.images.length];
			for (int i = 0; i < scaled.images.length; i++) {
				Image im = whole.images[i];
				scaled.images[i] = resize(im, mulFixed(im.getWidth(), scaled.scale), mulFixed(im.getHeight(), scaled.scale), 0, 0, true);
			}
			data[r] = scaled;
		}
	}

	/** A PNG scaled by scaleX and scaleY (12-bit fixed point, 4096 = its own size), tinted toward fog by alpha (4096 = all). */
	public FixedMath(byte[] png, int scaleX, int scaleY, int fog, int alpha, boolean processAlpha) {
		Image src = Image.createImage(png, 0, png.length);
		image = resize(src, src.getWidth() * scaleX >> 12, src.getHeight() * scaleY >> 12, fog, alpha, processAlpha);
	}

	// ---- numbers

	public static int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	public static int divFixed(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	/** a * b / c. */
	public static int mulDiv(int a, int b, int c) {
		return (int) ((long) a * b / c);
	}

	/** The value going from a at x0 to b at x1, at x. */
	public static int interpolate(int a, int b, int x0, int x, int x1) {
		return x1 == x0 ? a : a + (int) ((long) (b - a) * (x - x0) / (x1 - x0));
	}

	/** Each colour channel interpolated from rgb0 at x0 to rgb1 at x1. */
	public static int mixColor(int rgb0, int rgb1, int x0, int x, int x1) {
		int rgb = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			rgb |= (interpolate(rgb0 >> shift & 255, rgb1 >> shift & 255, x0, x, x1) & 255) << shift;
		}
		return rgb;
	}

	/** Sine. */
	public static int sinFixed(int angle) {
		return (int) Math.floor(Math.sin(angle / 4096.0) * 4096 + 0.5);
	}

	public static int cosFixed(int angle) {
		return (int) Math.floor(Math.cos(angle / 4096.0) * 4096 + 0.5);
	}

	/** Arcsine in -6433..6433; cached searches start from rootGuess and update it. */
	public static int asinFixed(int x, boolean cached) {
		int lo = -6434;
		int hi = 6434;
		if (cached && rootGuess != -1) {
			if (Math.sin(rootGuess / 4096.0) * 4096 <= x) {
				lo = rootGuess;
			} else {
				hi = rootGuess;
			}
		}
		while (hi - lo > 1) {
			int mid = (lo + hi) >> 1;
			if (Math.sin(mid / 4096.0) * 4096 <= x) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		if (cached) {
			rootGuess = lo;
		}
		return lo;
	}

	/** Square root of x, both in 4.12, refined from the last root (seed -1 = none). */
	public static int sqrtFixed(long x, int seed) {
		if (x <= 0) {
			return 0;
		}
		long n = x << 12;
		long root = seed > 0 ? seed : 1;
		long last;
		while (seed <= 0 && root * root < n) {
			root <<= 1;
		}
		do {
			last = root;
			root = (root + n / root) >> 1;
		} while (root - last > 1 || last - root > 1);
		return (int) root;
	}

	/** lo <= result < hi. */
	public static int random(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	public static boolean rectsOverlap(int x1, int y1, int hw1, int hh1, int x2, int y2, int hw2, int hh2) {
		return Math.abs(x1 - x2) < hw1 + hw2 && Math.abs(y1 - y2) < hh1 + hh2;
	}

	/** Prop types that block; the prop-type tables are not in this code, so none does. */
	public static boolean isBlocked(int type) {
		return false;
	}

	/** The paired prop type minus 25; the prop-type tables are not in this code, so none. */
	public static int indexFor(int type) {
		return 0;
	}

	// ---- vectors

	public static int[] allocVec() {
		return vectorPool[vectorPoolLast--];
	}

	public static void recycle(int[] v) {
		vectorPool[++vectorPoolLast] = v;
	}

	public static int[] vec3(int x, int y, int z) {
		int[] v = allocVec();
		v[0] = x;
		v[1] = y;
		v[2] = z;
		return v;
	}

	public static int[] copyVector(int[] v) {
		return vec3(v[0], v[1], v[2]);
	}

	public static void copyInto(int[] src, int[] dst) {
		System.arraycopy(src, 0, dst, 0, src.length);
	}

	public static int[] addVec(int[] a, int[] b, int[] out) {
		for (int i = 0; i < 3; i++) {
			out[i] = a[i] + b[i];
		}
		return out;
	}

	public static int[] subVec(int[] a, int[] b, int[] out) {
		for (int i = 0; i < 3; i++) {
			out[i] = a[i] - b[i];
		}
		return out;
	}

	public static int[] scaleVecInto(int[] v, int s, int[] out) {
		for (int i = 0; i < 3; i++) {
			out[i] = mulFixed(v[i], s);
		}
		return out;
	}

	/** v turned by angle about the y axis (z toward x). */
	public static void yawInto(int[] v, int angle, int[] out) {
		int c = cosFixed(angle);
		int s = sinFixed(angle);
		int x = v[0];
		int z = v[2];
		out[0] = mulFixed(x, c) + mulFixed(z, s);
		out[1] = v[1];
		out[2] = mulFixed(z, c) - mulFixed(x, s);
	}

	/** v turned by angle about the x axis (y toward z). */
	public static void pitchInto(int[] v, int angle, int[] out) {
		int c = cosFixed(angle);
		int s = sinFixed(angle);
		int y = v[1];
		int z = v[2];
		out[0] = v[0];
		out[1] = mulFixed(y, c) - mulFixed(z, s);
		out[2] = mulFixed(y, s) + mulFixed(z, c);
	}

	// ---- resources

	/** The resource opened by exactly this name, or null when there is none. */
	public static DataInputStream openStream(String name) {
		InputStream in = FixedMath.class.getResourceAsStream(name);
		return in == null ? null : new DataInputStream(in);
	}

	/** The whole resource, or null when it cannot be read. */
	public static byte[] toBytes(String name) {
		try {
			DataInputStream in = openStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static Image loadImage(String name) {
		byte[] png = toBytes(name);
		return Image.createImage(png, 0, png.length);
	}

	/** A sprite pack with its comma-separated images, or null when it cannot be read. */
	public static FixedMath load(String pack, String imageNames) {
		try {
			FixedMath loaded = new FixedMath();
			DataInputStream in = openStream(pack);
			short[] table = new short[in.readUnsignedShort()];
			for (int i = 0; i < table.length; i++) {
				table[i] = in.readShort();
			}
			in.close();
			loaded.data = new Object[] {table};
			Vector list = new Vector();
			for (int start = 0, end; start <= imageNames.length(); start = end + 1) {
				end = imageNames.indexOf(',', start);
				if (end < 0) {
					end = imageNames.length();
				}
				list.addElement(loadImage(imageNames.substring(start, end)));
			}
			loaded.images = new Image[list.size()];
			list.copyInto(loaded.images);
			return loaded;
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether text bank slot is loaded (the menu asks for bank 0 before it offers to resume). */
	public static boolean isCached(int slot) {
		return isTextLoaded(slot);
	}

	/** Drops the cached packs but slot 0. */
	public static void clearTransientCaches() {
		for (int i = 1; i < cache.length; i++) {
			cache[i] = null;
		}
	}

	public static void registerFonts(int[] ids, String fontData, String glyphs) {
		for (int i = 0; i < ids.length; i++) {
			fonts.put(new Integer(ids[i]), fontData);
		}
	}

	/** Bank bank of the text file; sets bankOffsets. Null when it cannot be read. */
	public static char[][] loadText(String path, int bank) {
		try {
			DataInputStream in = openStream(path);
			int[] offsets = new int[in.readUnsignedShort()];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readUnsignedShort();
			}
			bankOffsets = offsets;
			for (int i = 0; i < offsets[bank]; i++) {
				in.readUTF();
			}
			char[][] text = new char[offsets[bank + 1] - offsets[bank]][];
			for (int i = 0; i < text.length; i++) {
				text[i] = in.readUTF().toCharArray();
			}
			in.close();
			return text;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isTextLoaded(int bank) {
		return textBanks != null && bank < textBanks.length && textBanks[bank] != null;
	}

	/** The text broken at '\n' and, for a width above 0, at the last space that fits. */
	public static char[][] splitLines(FixedMath font, char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == '\n') {
				addLine(lines, text, start, i);
				start = i + 1;
				space = -1;
			} else {
				if (text[i] == ' ') {
					space = i;
				}
				if (width > 0 && space > start && font.charsWidth(text, start, i + 1 - start) > width) {
					addLine(lines, text, start, space);
					start = space + 1;
					space = -1;
				}
			}
		}
		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	private static void addLine(Vector lines, char[] text, int start, int end) {
		char[] line = new char[end - start];
		System.arraycopy(text, start, line, 0, line.length);
		lines.addElement(line);
	}

	// ---- drawing

	public static int centerX(int[] rect) {
		return rect[0] + rect[2] / 2;
	}

	public static void setBounds(int[] rect, int x, int y, int w, int h) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/** src resampled to w x h, each pixel tinted toward tint by alpha (4096 = all). */
	private static Image resize(Image src, int w, int h, int tint, int alpha, boolean processAlpha) {
		w = Math.max(1, w);
		h = Math.max(1, h);
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] in = new int[sw * sh];
		int[] out = new int[w * h];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		for (int i = 0; i < out.length; i++) {
			int pixel = in[i / w * sh / h * sw + i % w * sw / w];
			out[i] = pixel & 0xff000000 | mixColor(pixel, tint, 0, alpha, 4096);
		}
		return Image.createRGBImage(out, w, h, processAlpha);
	}

	public void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// ---- fonts

	public int getHeight() {
		return font.getHeight();
	}

	public int charsWidth(char[] text, int offset, int length) {
		return font.charsWidth(text, offset, length);
	}

	public int stringWidth(char[] text) {
		return charsWidth(text, 0, text.length);
	}

	/** With no Graphics (a measuring pass of the menu layout) nothing is drawn. */
	public void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
		if (g == null) return;
		g.setFont(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			// text takes no VCENTER anchor: centre from the top instead
			y -= font.getHeight() / 2;
			anchor ^= Graphics.VCENTER | Graphics.TOP;
		}
		g.drawChars(text, offset, length, x, y, anchor);
	}

	public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
		drawChars(g, text, 0, text.length, x, y, anchor);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text.toCharArray(), x, y, anchor);
	}

	// ---- packs and sprites

	private FixedMath part(int depth) {
		int r = Math.min(depth / near - 1, data.length - 1);
		return (FixedMath) data[r < 0 ? 0 : r];
	}

	/** The pack table (for a multi-part pack, part 0's). */
	public short[] getTable() {
		if (spritePack != null) {
			return spritePack.getTable();
		}
		return near != 0 ? ((FixedMath) data[0]).getTable() : (short[]) data[0];
	}

	/** Index of the animation records in a pack table. */
	public static int offsetOf(short[] table) {
		return table[2];
	}

	private void paint(Graphics g, int frame, int x, int y, int depth) {
		if (spritePack != null) {
			spritePack.paint(g, frame, x, y, depth);
		} else if (near != 0) {
			part(depth).paint(g, frame, x, y, 0);
		} else {
			short[] table = (short[]) data[0];
			int module = table[3 + 7 * frame + 5];
			for (int end = module + 4 * table[3 + 7 * frame + 6]; module < end; module += 4) {
				if (table[module] >= 0) {
					Image im = images[table[module]];
					g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), table[module + 3], x + mulFixed(table[module + 1], scale),
							y + mulFixed(table[module + 2], scale), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/** Draws a pack frame; the third argument (-1 at every caller) is not used. */
	public void drawFrame(Graphics g, int frame, int unused, int x, int y) {
		paint(g, frame, x, y, 0);
	}

	/** Draws the sprite's frame at depth (0 = unscaled). */
	public void paintSprite(Graphics g, int x, int y, int depth) {
		paint(g, getFlags()[2], x, y, depth);
	}

	/** Draws frame 0 at depth; layers, param and alpha are not used. */
	public void draw(Graphics g, int x, int y, int depth, FixedMath[] layers, int param, int alpha) {
		paint(g, 0, x, y, depth);
	}

	/** {offX, offY, w, h} of a frame at depth (0 = unscaled), into out or a new array. */
	public int[] getFrameBounds(int frame, int[] out, int depth) {
		if (spritePack != null) {
			return spritePack.getFrameBounds(frame, out, depth);
		}
		if (near != 0) {
			return part(depth).getFrameBounds(frame, out, 0);
		}
		if (out == null) {
			out = new int[4];
		}
		short[] table = (short[]) data[0];
		for (int i = 0; i < 4; i++) {
			out[i] = mulFixed(table[3 + 7 * frame + i], scale);
		}
		return out;
	}

	/** {offX, offY, w, h} of a frame, into out or a new array. */
	public int[] getFrameRect(int frame, int[] out) {
		return getFrameBounds(frame, out, 0);
	}

	/**
	 * Starts animation anim (-1 = none) at frame; mode 1 loops, mode 0 stops on the last frame.
	 * With keep, an animation already playing goes on.
	 */
	public void setAnimation(int anim, int mode, int frame, boolean keep) {
		int[] state = getFlags();
		state[10] = mode;
		if (!keep || anim != state[9]) {
			state[9] = anim;
			seek(frame);
		}
	}

	public void restart() {
		seek(0);
	}

	/** One tick of the animation. */
	public void update() {
		int[] state = getFlags();
		if (state[9] >= 0) {
			short[] table = getTable();
			int count = table[offsetOf(table) + 2 * state[9] + 1];
			seek(state[11] + 1 < count ? state[11] + 1 : state[10] == 1 ? 0 : state[11]);
		}
	}

	private void seek(int frame) {
		int[] state = getFlags();
		boolean done = false;
		state[11] = frame;
		if (state[9] >= 0) {
			short[] table = getTable();
			int record = offsetOf(table) + 2 * state[9];
			state[2] = table[table[record] + frame];
			done = state[10] == 0 && frame == table[record + 1] - 1;
		}
		getStates()[2] = done;
	}

	/**
	 * The instance's int[]. Page header: [0] id, [1] type, [2] selected item, [3]/[4] primary/
	 * secondary label target, [5]/[6] periods in ms (-1 = off), [7] scroll line, [10] first
	 * item, [11] item limit (0 = all). Sprite state: [2] frame shown, [9] animation, [10] mode,
	 * [11] frame within the animation.
	 */
	public int[] getFlags() {
		return (int[]) data[0];
	}

	/** Sprite flags: [2] = a mode 0 animation is on its last frame. */
	public boolean[] getStates() {
		return (boolean[]) data[1];
	}

	// ---- menu pages

	public char[][][] getTextBlocks() {
		return (char[][][]) data[1];
	}

	public int getItemCount() {
		return getTextBlocks().length;
	}

	/** The first line of an item. */
	public int getItemFirstLine(int item) {
		int line = 0;
		for (int i = 0; i < item; i++) {
			line += getTextBlocks()[i].length;
		}
		return line;
	}

	public void setPrimaryLabel(char[] label, int target) {
		data[4] = label;
		getFlags()[3] = target;
	}

	public void setSecondaryLabel(char[] label, int target) {
		data[5] = label;
		getFlags()[4] = target;
	}

	public char[] getPrimaryText() {
		return (char[]) data[4];
	}

	public char[] getSecondaryText() {
		return (char[]) data[5];
	}

	/** The target of a label, -1 for any other object. */
	public int findIndex(Object label) {
		return label == data[4] ? getFlags()[3] : label == data[5] ? getFlags()[4] : -1;
	}

	public void select(int item) {
		getFlags()[2] = item;
	}

	/** The value given with the selected item when the page was built (the item's id). */
	public int getSelectedIndex() {
		return getItemValue(getFlags()[2]);
	}

	/** Items from first up to before last take the selection (last 0 = all). */
	public void setRange(int first, int last) {
		getFlags()[10] = first;
		getFlags()[11] = last;
	}

	/** Period in ms of the page's first timer (onPageTimer), -1 = off. */
	public void setDelay(int ms) {
		getFlags()[5] = ms;
	}

	/** Period in ms of the page's second timer (setMode), -1 = off. */
	public void setDuration(int ms) {
		getFlags()[6] = ms;
	}

	/** The value given with an item when the page was built. */
	public int getItemValue(int item) {
		return ((int[]) data[2])[item];
	}

	public char[][] getTitleLines() {
		return (char[][]) data[6];
	}

	public void setScrollIndex(int line) {
		getFlags()[7] = line;
	}

	/** Puts the selection in range and an unset scroll line (-1) on the selected item. */
	public void refresh() {
		int[] header = getFlags();
		if (header[2] < header[10]) {
			header[2] = header[10];
		}
		if (header[7] < 0) {
			header[7] = data[1] == null ? 0 : getItemFirstLine(header[2]);
		}
	}
}
