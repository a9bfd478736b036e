/*
 * Builds the game's binary resources from the text tables: main takes the data and output
 * directories from its arguments, and each builder reads one table through lines and hands its
 * bytes to write. strings, info and grid each give one file; sprites groups the rows of
 * sprites.txt into library files, and sprite packs each row's modules, frames, animations and
 * palettes around an indexed PNG that png builds. Both png and the palette block go through chunk
 * for PNG chunk bytes with their CRC32, while w16, w32 and bytes lay out little-endian and
 * single-byte fields. Two blank menu pictures and 11 one-note tracks are written as well.
 */
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resources from the text tables in src/main/data.
 * Usage: java MakeResources.java <data dir> <output dir>
 */
public class MakeResources {

	// the font's characters (CricketCanvas charMap) and space; table texts may also use | ^ ~
	static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:?!#$*+-/,:;_[].\u00a3\u00a9@' ";
	/**
	 * A frame item reads WxH, then signed X and Y offsets, then an optional #colour index and an
	 * optional *repeat count. For example, 8x12+0-4#2*3 is an 8 by 12 box in palette index 2, used
	 * by three frames at offset (0,-4). Both offsets need a sign.
	 */
	static final Pattern FRAME = Pattern.compile("(\\d+)x(\\d+)([+-]\\d+)([+-]\\d+)(?:#(\\d+))?(?:\\*(\\d+))?");
	/**
	 * An animation item reads count:frame, then an optional signed X and Y shift per step, an
	 * optional ~fold step and an optional *repeat count. For example, 5:2+1+0~2 shows frame 2 five
	 * times, shifted right by 0, 1, 2, 1, 0.
	 */
	static final Pattern ANIM = Pattern.compile("(\\d+):(\\d+)(?:([+-]\\d+)([+-]\\d+))?(?:~(\\d+))?(?:\\*(\\d+))?");

	/**
	 * main sets both before any builder runs; lines reads from src and write stores under out.
	 */
	static Path src, out;

	public static void main(String[] args) throws Exception {
		src = Path.of(args[0]);
		out = Path.of(args[1]);
		Files.createDirectories(out);
		for (String s : new String[] {"strings0", "menu0", "aboutmaster0"})
			write("/" + s + ".str", strings(s + ".txt"));
		write("/info", info());
		write("/grid.grid", grid());
		sprites();
		// Every pixel is index 0, and the palette holds a single entry with no tRNS chunk, so the
		// whole 128 by 160 picture is that one opaque colour.
		write("/menu_bg.png", png(128, 160, new byte[128 * 160], new byte[] {0x20, 0x30, 0x60}, null));
		write("/splash.png", png(128, 160, new byte[128 * 160], new byte[] {0x10, 0x50, 0x20}, null));
		// one short note each; the tracks only differ in pitch
		for (int n = 0; n <= 10; n++)
			write("/" + n, bytes(0x4D,0x54,0x68,0x64, 0,0,0,6, 0,0, 0,1, 0,0x60, 0x4D,0x54,0x72,0x6B, 0,0,0,12,
					0, 0x90,60 + n,0x40, 0x60, 0x80,60 + n,0x40, 0, 0xFF,0x2F,0));
	}

	/** Data lines of a source file: comments and blank lines dropped. */
	static List<String> lines(String name) throws Exception {
		List<String> l = new ArrayList<>();
		// ISO-8859-1 maps each byte to one char, so £ and © keep their single-byte codes when they
		// are written back. A line is a comment only if its first character is #; an indented #
		// line stays data.
		for (String s : Files.readAllLines(src.resolve(name), StandardCharsets.ISO_8859_1))
			if (!s.isBlank() && !s.startsWith("#")) l.add(s);
		return l;
	}

	static void write(String name, byte[] data) throws Exception {
		Files.write(out.resolve(name.substring(1)), data);
	}

	static String text(String s, String allowed, String where) {
		for (char c : s.toCharArray())
			if (allowed.indexOf(c) < 0) throw new IllegalArgumentException(where + ": '" + c + "' is not in the font");
		return s;
	}

	/** Lines "index text": u16 count, then u16 length + ISO-8859-1 bytes per entry. */
	static byte[] strings(String name) throws Exception {
		List<String> l = lines(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		w16(b, l.size());
		for (int i = 0; i < l.size(); i++) {
			String[] f = l.get(i).split(" ", 2);
			// Entries must be numbered 0, 1, 2 in file order, so a line starting with 3 must be
			// the fourth data line. A line holding only its index stores a string of length 0.
			if (Integer.parseInt(f[0]) != i) throw new IllegalArgumentException(name + ": expected entry " + i);
			byte[] t = text(f.length > 1 ? f[1] : "", CHARS + "|^~", name + " " + i).getBytes(StandardCharsets.ISO_8859_1);
			w16(b, t.length);
			b.write(t);
		}
		return b.toByteArray();
	}

	/** 16 team-name lengths, 176 player-name lengths, then per team: name, 11 x (name, attr). */
	static byte[] info() throws Exception {
		ByteArrayOutputStream lens = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		List<String> teams = new ArrayList<>();
		List<String> players = new ArrayList<>();
		int keepers = 0;
		for (String s : lines("info.txt")) {
			if (s.startsWith("TEAM ")) {
				teams.add(text(s.substring(5), CHARS, "info.txt"));
				body.write(s.substring(5).getBytes(StandardCharsets.ISO_8859_1));
				continue;
			}
			String[] f = s.trim().split("\\s+", 3);
			// hand is 0 for R and 1 for L; style is 0, 1 or 2 for MED, SPIN or FAST, and -1 is
			// accepted only for '-'.
			int hand = "RL".indexOf(f[0]), style = Arrays.asList("MED", "SPIN", "FAST").indexOf(f[1]);
			if (hand < 0 || (style < 0 && !f[1].equals("-"))) throw new IllegalArgumentException("info.txt: " + s);
			players.add(text(f[2], CHARS, "info.txt"));
			body.write(f[2].getBytes(StandardCharsets.ISO_8859_1));
			// The attribute byte holds the hand in the low nibble and the style in the high
			// nibble, with 15 for a non-bowler. For example, L FAST gives 1 | 2<<4 = 0x21, and R -
			// gives 0xF0.
			body.write(hand | (style < 0 ? 0xF : style) << 4);
			// the bowler menu needs exactly 10 bowlers and 1 non-bowler per team
			if (style < 0) keepers++;
			// This runs when a team's 11th player has been read, and the running count of '-'
			// players must then equal the number of teams so far.
			if (players.size() == 11 * teams.size() && keepers != teams.size())
				throw new IllegalArgumentException("info.txt: " + teams.get(teams.size() - 1) + " needs exactly one '-' player");
		}
		if (teams.size() != 16 || players.size() != 176) throw new IllegalArgumentException("info.txt: need 16 teams of 11");
		for (String s : teams) lens.write(s.length());
		for (String s : players) lens.write(s.length());
		// Each name length is one byte, so the 192 length bytes come first and the team and player
		// body follows them.
		body.writeTo(lens);
		return lens.toByteArray();
	}

	/** Per zone: bias, n, n codes ((type-1)<<4 | dist<<2 | pow). */
	static byte[] grid() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String s : lines("grid.txt")) {
			String[] f = s.trim().split("\\s+");
			b.write(Integer.parseInt(f[0]));
			b.write(f.length - 1);
			for (int i = 1; i < f.length; i++) {
				String[] t = f[i].split("/");
				// Each t/d/p code packs (t-1)<<4 | d<<2 | p, because - binds tighter than <<. For
				// example, 2/1/3 gives 16 | 4 | 3 = 23. Each zone starts with its bias and its
				// code count, one byte each.
				b.write(Integer.parseInt(t[0]) - 1 << 4 | Integer.parseInt(t[1]) << 2 | Integer.parseInt(t[2]));
			}
		}
		return b.toByteArray();
	}

	/** Libraries: u16 count, count x u32 LE offsets (first 0), then the entries back to back. */
	static void sprites() throws Exception {
		Map<String, List<byte[]>> libs = new LinkedHashMap<>();
		for (String s : lines("sprites.txt")) {
			String[] f = s.trim().split("\\s+");
			List<byte[]> l = libs.computeIfAbsent(f[0], k -> new ArrayList<>());
			// Within a library, entry numbers must run 0, 1, 2, but rows of different libraries
			// may interleave. The LinkedHashMap writes the libraries in the order they first
			// appear.
			if (Integer.parseInt(f[1]) != l.size()) throw new IllegalArgumentException("sprites.txt: entry order " + s);
			l.add(sprite(f[2], f[3], f[4]));
		}
		for (Map.Entry<String, List<byte[]>> e : libs.entrySet()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			List<byte[]> l = e.getValue();
			// The count is one more than the number of entries, because the offset table ends with
			// the total size. For example, entries of 10 and 20 bytes give count 3 and offsets 0,
			// 10, 30.
			w16(b, l.size() + 1);
			int off = 0;
			w32(b, off);
			for (byte[] d : l) w32(b, off += d.length);
			for (byte[] d : l) b.write(d);
			write(e.getKey(), b.toByteArray());
		}
	}

	/** One sprite blob (layout as read by Sprite.load). */
	static byte[] sprite(String colours, String frames, String anims) throws Exception {
		List<int[]> mod = new ArrayList<>(), fm = new ArrayList<>(), fr = new ArrayList<>();
		List<int[]> af = new ArrayList<>(), an = new ArrayList<>(), boxes = new ArrayList<>();
		Map<String, Integer> moduleOf = new HashMap<>();
		// x is the running width of the strip image, and each new box is placed at its right edge;
		// h is the tallest box, and at least 1.
		int x = 0, h = 1;
		for (String item : frames.split(",")) {
			if (item.equals("glyphs")) {
				// 57 glyph modules on one 5x7 box with a 1 px gap; fmodule i uses module i
				boxes.add(new int[] {x, 5, 7, 1});
				fr.add(new int[] {57, fm.size(), 0, 0, 6, 7});
				for (int i = 0; i < 57; i++) {
					// All 57 glyph modules share the same column x, and only module 40 gets zero
					// width.
					mod.add(new int[] {x, 0, i == 40 ? 0 : 6, 7});
					fm.add(new int[] {i, 0, 0});
				}
				x += 6;
				h = Math.max(h, 7);
				continue;
			}
			Matcher m = FRAME.matcher(item);
			if (!m.matches()) throw new IllegalArgumentException("sprites.txt: frame " + item);
			int w = num(m, 1, 0), mh = num(m, 2, 0), ox = num(m, 3, 0), oy = num(m, 4, 0), c = num(m, 5, 1);
			// Modules are shared by size and colour, so a second item with the same WxH#C adds
			// only frames and no new box.
			Integer k = moduleOf.get(w + "x" + mh + "#" + c);
			if (k == null) {
				moduleOf.put(w + "x" + mh + "#" + c, k = mod.size());
				mod.add(new int[] {x, 0, w, mh});
				boxes.add(new int[] {x, w, mh, c});
				x += w;
				h = Math.max(h, mh);
			}
			// three fmodules per frame, as some calls address fmodules 0..2 of a frame
			for (int n = num(m, 6, 1); n > 0; n--) {
				fr.add(new int[] {3, fm.size(), ox, oy, w, mh});
				for (int i = 0; i < 3; i++) fm.add(new int[] {k, ox, oy});
			}
		}
		if (!anims.equals("-")) for (String item : anims.split(",")) {
			Matcher m = ANIM.matcher(item);
			if (!m.matches() || num(m, 2, 0) >= fr.size()) throw new IllegalArgumentException("sprites.txt: anim " + item);
			int n = num(m, 1, 0), f = num(m, 2, 0), dx = num(m, 3, 0), dy = num(m, 4, 0), fold = num(m, 5, 255);
			for (int r = num(m, 6, 1); r > 0; r--) {
				an.add(new int[] {n, af.size()});
				for (int j = 0; j < n; j++) {
					// p climbs with j up to fold and then falls back. With fold 2 and count 5, p
					// runs 0, 1, 2, 1, 0; the default fold of 255 keeps p equal to j.
					int p = j <= fold ? j : 2 * fold - j;
					af.add(new int[] {f, 1, dx * p, dy * p});
				}
			}
		}

		// palettes: index 0 transparent, then one colour per column item
		String[] items = colours.split(",");
		String[][] cols = new String[items.length][];
		int pals = 1;
		for (int i = 0; i < items.length; i++) {
			// A colour item is a list of hex variants separated by slashes, one variant per
			// palette, or the word team for the 16 generated colours.
			cols[i] = items[i].equals("team") ? team() : items[i].split("/");
			pals = Math.max(pals, cols[i].length);
		}
		// Palette entry 0 stays zero with alpha 0, so item i takes index i+1 and n counts every
		// entry.
		int n = items.length + 1;
		byte[][] plte = new byte[pals][3 * n], trns = new byte[pals][n];
		for (int p = 0; p < pals; p++)
			for (int i = 0; i < items.length; i++) {
				// Items with fewer variants cycle: in palette 2, a two-variant item uses its first
				// variant again.
				int rgb = Integer.parseInt(cols[i][p % cols[i].length], 16);
				plte[p][3 + 3 * i] = (byte) (rgb >> 16);
				plte[p][4 + 3 * i] = (byte) (rgb >> 8);
				plte[p][5 + 3 * i] = (byte) rgb;
				trns[p][1 + i] = (byte) 255;
			}
		byte[] pix = new byte[x * h];
		// Each box fills its colour index from the top row down. Below a shorter box the pixels
		// stay 0, which is transparent.
		for (int[] b : boxes)
			for (int yy = 0; yy < b[2]; yy++)
				Arrays.fill(pix, yy * x + b[0], yy * x + b[0] + b[1], (byte) b[3]);
		byte[] png = png(x, h, pix, plte[0], trns[0]);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[6]);
		w16(b, mod.size());
		for (int[] v : mod) {
			// Module fields are single bytes, so every module must start within the first 255
			// pixels of the strip.
			if (v[0] > 255 || v[2] > 255 || v[3] > 255) throw new IllegalArgumentException("sprites.txt: image too wide");
			b.write(bytes(v[0], v[1], v[2], v[3]));
		}
		w16(b, fm.size());
		for (int[] v : fm) b.write(bytes(v[0], v[1], v[2], 0));
		w16(b, fr.size());
		// Frames are stored in two passes: first each frame's fmodule count and 16-bit start, then
		// each frame's offset and size.
		for (int[] v : fr) { b.write(bytes(v[0], 0)); w16(b, v[1]); }
		for (int[] v : fr) b.write(bytes(v[2], v[3], v[4], v[5]));
		w16(b, af.size());
		for (int[] v : af) b.write(bytes(v[0], v[1], v[2], v[3], 0));
		w16(b, an.size());
		for (int[] v : an) { b.write(bytes(v[0], 0)); w16(b, v[1]); }
		if (png.length > 32767) throw new IllegalArgumentException("sprites.txt: PNG too big");
		w16(b, png.length);
		b.write(png);
		b.write(bytes(pals, n));
		// per palette: PLTE data + CRC, tRNS data + CRC (the chunks without length and type)
		for (int p = 0; p < pals; p++) {
			byte[] c1 = chunk("PLTE", plte[p]), c2 = chunk("tRNS", trns[p]);
			b.write(c1, 8, c1.length - 8);
			b.write(c2, 8, c2.length - 8);
		}
		return b.toByteArray();
	}

	/** 16 kit colours, one per team id. */
	static String[] team() {
		String[] t = new String[16];
		for (int i = 0; i < 16; i++)
			t[i] = Integer.toHexString(Color.HSBtoRGB(i / 16f, 0.75f, 0.95f) & 0xFFFFFF);
		return t;
	}

	static int num(Matcher m, int group, int def) {
		return m.group(group) == null ? def : Integer.parseInt(m.group(group));
	}

	/** Indexed 8-bit PNG: IHDR, PLTE, tRNS (if given), IDAT, IEND. */
	static byte[] png(int w, int h, byte[] pix, byte[] plte, byte[] trns) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bytes(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'));
		// Width and height are written big-endian, followed by bit depth 8, colour type 3 for
		// indexed colour, and default compression, filter and interlace.
		b.write(chunk("IHDR", bytes(w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, 3, 0, 0, 0)));
		b.write(chunk("PLTE", plte));
		if (trns != null) b.write(chunk("tRNS", trns));
		// Each row gets a leading filter byte left at 0, meaning no filter, so a 128-pixel-wide
		// image uses 129 bytes per row.
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) System.arraycopy(pix, y * w, raw, y * (w + 1) + 1, w);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// Closing the stream at the end of the try finishes the zlib data before z is read.
		try (DeflaterOutputStream o = new DeflaterOutputStream(z, new Deflater(9))) {
			o.write(raw);
		}
		b.write(chunk("IDAT", z.toByteArray()));
		b.write(chunk("IEND", new byte[0]));
		return b.toByteArray();
	}

	/** PNG chunk: length, type, data, CRC32 of type + data, big-endian. */
	static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		b.writeBytes(bytes(n >> 24, n >> 16, n >> 8, n));
		b.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
		b.writeBytes(data);
		b.writeBytes(bytes((int) (c >> 24), (int) (c >> 16), (int) (c >> 8), (int) c));
		return b.toByteArray();
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		// Only the low 8 bits of each value are kept, so 256 becomes 0 and -1 becomes 0xFF.
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	static void w16(ByteArrayOutputStream b, int v) {
		b.writeBytes(bytes(v, v >> 8));
	}

	static void w32(ByteArrayOutputStream b, int v) {
		b.writeBytes(bytes(v, v >> 8, v >> 16, v >> 24));
	}
}
