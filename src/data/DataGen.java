import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: writes the game's data files /text, /r0, /r1 and /r2 from text.txt beside this file
 * and the tables below, each block at the offset the game reads, given beside it. Images are
 * blank placeholders, one flat colour each. Run by the build as
 * "java src/data/DataGen.java src/data target/classes".
 */
public class DataGen
{
	// start and end of the three banks
	public static final int [] bankOffsets = new int [] {0, 19942, 19942, 47880, 47880, 69901};

	public static byte [] data = new byte [69901];

	// next free byte in each bank's free area, and its end
	public static int [] freeStart = new int [] {0, 23974, 47880};
	public static int [] freeEnd = new int [] {19411, 40344, 69517};


	public static void main (final String [] args) throws Exception
	{
		final List<String> lines = Files.readAllLines (Paths.get (args [0], "text.txt"), StandardCharsets.ISO_8859_1);
		if (lines.size () != 158)
			throw new IllegalStateException ("text.txt needs 158 lines, has " + lines.size ());
		Files.createDirectories (Paths.get (args [1]));
		final ByteArrayOutputStream text = new ByteArrayOutputStream ();
		final DataOutputStream stream = new DataOutputStream (text);
		for (final String line : lines)
			stream.writeUTF (line);
		if (text.size () - 2 * 158 > 10240)
			throw new IllegalStateException ("text.txt holds more than 10240 chars");
		write (args [1] + "/text", text.toByteArray (), 0, text.size ());

		writeImages ();
		writeTables ();
		writeMenus ();
		writeStages ();

		for (int i = 0; i < 3; i++)
			write (args [1] + "/r" + i, data, bankOffsets [i * 2], bankOffsets [i * 2 + 1] - bankOffsets [i * 2]);
	}


	public static void write (final String name, final byte [] bytes, final int offset, final int length)
			throws Exception
	{
		final FileOutputStream out = new FileOutputStream (name);
		out.write (bytes, offset, length);
		out.close ();
	}


	/**
	 * the fixed-slot images and the image tables
	 */
	public static void writeImages ()
	{
		// fixed slots: offset, length, width, height, colour
		final int [] slots = new int []
		{
			19411, 99, 8, 16, 0xFFF0A0,		// light, stage 15
			19942, 296, 64, 32, 0xFFFFFF,	// splash 2
			20238, 396, 64, 32, 0x808080,	// splash 3
			20634, 765, 64, 32, 0x000080,	// splash 4
			21399, 808, 100, 22, 0xC09030,	// logo
			22207, 1595, 120, 60, 0x806040,	// title picture
			23802, 172, 60, 8, 0x604020,	// HUD frame, above the health bar
			40344, 299, 48, 12, 0x101820,	// fog
			40643, 526, 132, 20, 0x404040,	// banner under mode 2 dialogs
			41169, 122, 8, 6, 0xFFFFFF,		// target icon
			41291, 119, 6, 4, 0xFFFF80,		// muzzle flash, right
			41410, 118, 6, 4, 0xFFFF80,		// muzzle flash, left
			41528, 132, 6, 6, 0x806040,		// dialog corners
			41660, 131, 6, 6, 0x806040,
			41791, 132, 6, 6, 0x806040,
			41923, 133, 6, 6, 0x806040,
			42056, 127, 62, 4, 0x806040,	// dialog bottom ornament
			42183, 144, 10, 4, 0x998877,	// edge pattern of mode 3 and 10 frames
			42327, 248, 24, 12, 0x668899,	// ending pictures
			42575, 178, 8, 8, 0xE0C0A0,
			42753, 272, 16, 16, 0xC0A060,
			43025, 211, 16, 12, 0x907050,
			43236, 2274, 100, 60, 0x806040,	// menu 28 picture
		};
		for (int i = 0; i < slots.length; i += 5)
			put (slots [i], slots [i + 1], png (slots [i + 2], slots [i + 3], slots [i + 4]));

		// player strips: one pair (facing right, facing left) per frame size and count, bottom-aligned
		final int player = 0xE08020;
		final int [] pair = new int [2];
		for (int i = 0; i < strips.length; i += 3)
		{
			place (0, png (strips [i] * strips [i + 1], strips [i + 2], player), pair);
			putInts (19510 + i / 3 * 16, new int [] {pair [0], pair [1], pair [0], pair [1]});
		}
		// the spare bottom strips and all top strips, which no state uses, share one image
		place (0, png (16, 24, player), pair);
		for (int i = strips.length / 3 * 2; i < 26; i++)
			putInts (19510 + i * 8, pair);
		for (int i = 0; i < 16; i++)
			putInts (19718 + i * 8, pair);

		// NPC strips: kind k, row r at 6k + 2r (kind 1 facing left at 6k + 2r + 1); kind 0 never
		// faces a strip of its own
		for (int kind = 0; kind < 2; kind++)
			for (int row = 0; row < 3; row++)
			{
				place (0, png (16 * enemyDefs [kind * 7 + 4 + row], 24, kind == 0 ? 0xC02020 : 0xA020A0), pair);
				putInts (19846 + (kind * 6 + row * 2) * 8, pair);
				if (kind == 1)
					putInts (19846 + (kind * 6 + row * 2 + 1) * 8, pair);
			}

		// tile sheets: 0 wall behind, 1 stone (solid), 2 menu background, 3 climbable wall,
		// 4 movable block, 5 door, 6 and 7 more walls behind
		final int [] sheetColours = new int [] {0x4A3A2A, 0x808080, 0x7088A8, 0x20A040, 0xC0A060, 0x6040A0, 0x305030, 0x503020};
		for (int i = 0; i < 8; i++)
		{
			place (i < 4 ? 0 : 1, png (96, 96, sheetColours [i]), pair);
			putInts (45510 + i * 8, pair);
		}

		// item icons 0-10 (icon 2 is never loaded)
		final int [] itemColours = new int [] {0xFF8080, 0xFF2020, 0x808000, 0xFFFF00, 0xCD7F32, 0xC0C0C0, 0xFFD700, 0x707070, 0x80FFFF, 0x00C0C0, 0xF0E0B0};
		for (int i = 0; i < 11; i++)
		{
			place (0, png (10, 10, itemColours [i]), pair);
			putInts (46144 + i * 8, pair);
		}

		// objectDefs: one image per object kind (offset, length, flags); objectSizes gives 0 x 0 for none
		for (int i = 0; i < 12; i++)
		{
			pair [0] = pair [1] = 0;
			if (objectSizes [i * 3] != 0)
				place (1, png (objectSizes [i * 3], objectSizes [i * 3 + 1], objectSizes [i * 3 + 2]), pair);
			putInts (46232 + i * 12, new int [] {pair [0], pair [1], objectFlags [i]});
		}
	}


	/**
	 * frame count, frame width and frame height of each player strip pair
	 */
	public static final int [] strips = new int []
	{
		1, 16, 24,		// 0: one frame
		1, 16, 14,		// 1: ducking
		3, 16, 24,		// 2
		8, 16, 24,		// 3: walking
		10, 16, 24,		// 4: running
		4, 16, 24,		// 5
		6, 16, 24,		// 6
		2, 16, 24,		// 7
		5, 16, 24,		// 8
		6, 24, 10,		// 9: dying
	};

	/**
	 * animTable: per state pair, the strip pair from above and the last frame (the first is 0)
	 */
	public static final int [] states = new int []
	{
		0, 0,	// 0 stand
		1, 0,	// 2 duck
		2, 2,	// 4 draw the weapon
		2, 2,	// 6 put it away
		0, 0,	// 8 stand with the weapon
		3, 7,	// 10 walk, one step a stride
		3, 7,	// 12 walk with the weapon
		4, 9,	// 14 run, two steps a stride
		4, 9,	// 16 run with the weapon
		5, 3,	// 18 climb onto a ledge (four frames)
		0, 0,	// 20 hang
		5, 3,	// 22 pull up from hanging
		5, 3,	// 24 lower to hang
		5, 3,	// 26 drop from hanging
		6, 5,	// 28 push
		6, 5,	// 30 pull
		0, 0,	// 32 ready to push
		0, 0,	// 34 holding a block
		7, 1,	// 36 take off
		8, 4,	// 38 jump, lands on frame 4
		0, 0,	// 40 fall
		5, 3,	// 42 climb the wall up, 32 a frame
		5, 3,	// 44 climb the wall down
		0, 0,	// 46 on the wall
		1, 0,	// 48 duck with the weapon
		5, 3,	// 50 pick up
		9, 5,	// 52 die
		5, 3,	// 54 use
		0, 0,	// 56 short fall
		5, 3,	// 58 jump up (four frames)
		0, 0,	// 60
	};

	/**
	 * enemyDefs: per NPC kind, hit points, damage, speed, cooldown, frames of rows 0, 1, 2; kind 0
	 * shoots (its damage is the projectile's), kind 1 strikes
	 */
	public static final int [] enemyDefs = new int []
	{
		3, 100, 24, 20, 4, 4, 3,
		3, 80, 32, 10, 4, 4, 4,
	};

	/**
	 * object kinds: 0 lever, 1 target to shoot, 2 receptacle, 3 pressure plate, 4 NPC projectile,
	 * 5 floor spikes, 6 ceiling spikes, 7 blade, 8 beam, 9 conveyor, 10 statue, 11 dart
	 */
	public static final int [] objectFlags = new int []
	{
		0x0001, 0x0003, 0x0110, 0x0008, 0x0040, 0x0020, 0x0800, 0x0080, 0x2000, 0x1000, 0x0100, 0x0004,
	};

	public static final int [] objectSizes = new int []
	{
		0, 0, 0,
		24, 24, 0xE04040,
		12, 12, 0x40E0E0,
		0, 0, 0,
		0, 0, 0,
		48, 24, 0xD0D0D0,
		48, 24, 0xB0B0B0,
		24, 4, 0xE0E0FF,
		0, 0, 0,
		24, 8, 0x606030,
		16, 24, 0x909070,
		0, 0, 0,
	};


	/**
	 * animTable, tileFlags, key bindings, the level map, enemyDefs and the condition rules
	 */
	public static void writeTables ()
	{
		for (int i = 0; i < 31; i++)
		{
			final int strip = states [i * 2] * 3;
			final int [] row = new int [] {strip / 3 * 2, -1, 0, states [i * 2 + 1], strips [strip + 1], strips [strip + 2]};
			for (int j = 0; j < 6; j++)
				data [45574 + i * 6 + j] = (byte) row [j];
		}

		// tileFlags by sheet: 1 solid, 2 movable block, 4 / 8 climbable facing left / right,
		// 0x40 door, 0x80 background shows through
		final int [] sheetFlags = new int [] {0, 1, 0, 8, 3, 0xC0, 0, 0};
		for (int t = 0; t < 128; t++)
		{
			int flags = sheetFlags [t >> 4];
			// the right half of the climbable sheet faces left
			if (t >> 4 == 3 && (t & 8) != 0)
				flags = 4;
			data [45760 + t * 2] = (byte) (flags >> 8);
			data [45760 + t * 2 + 1] = (byte) flags;
		}

		// default keys, indexes of "0123456789#*": up 2, down 8, left 4, right 6, fire 5, action *, back #
		put (46392, 7, new byte [] {2, 8, 4, 6, 5, 11, 10});

		// the 15 levels snake down the map, three to a row: x, y, arriving dx, dy, leaving dx, dy
		for (int i = 0; i < 15; i++)
		{
			final int row = i / 3;
			final int column = (row & 1) == 0 ? i % 3 : 2 - i % 3;
			final int dir = (row & 1) == 0 ? 1 : -1;
			final int [] level = new int [] {40 + 88 * column, 16 + 56 * row,
					i % 3 == 0 ? 0 : -dir, i % 3 == 0 ? -1 : 0,
					i % 3 == 2 ? 0 : dir, i % 3 == 2 ? 1 : 0};
			for (int j = 0; j < 6; j++)
				data [46399 + i * 6 + j] = (byte) level [j];
		}

		for (int i = 0; i < 14; i++)
			data [46489 + i] = (byte) enemyDefs [i];

		// condition rules, infix: tests stand between symbols; (n, n symbols, result)
		final String rules = "1&11" + "1&00" + "0&10" + "0&00" + "1|11" + "1|01" + "0|11" + "0|00"
				+ "!10" + "!01" + "(1)1" + "(0)0";
		int pos = 46503;
		for (int i = 0; i < rules.length (); )
		{
			final int n = rules.charAt (i) == '!' ? 2 : 3;
			data [pos++] = (byte) n;
			for (int j = 0; j <= n; j++)
				data [pos++] = (byte) rules.charAt (i + j);
			i += n + 1;
		}
		if (pos != 46561)
			throw new IllegalStateException ("condition rules take " + (pos - 46503) + " bytes, not 58");
	}


	/**
	 * the 22 menus: per entry, text line (-1 keeps the sprite), target state (-1 returns the
	 * entry), flags (4 text, 5 selectable)
	 */
	public static void writeMenus ()
	{
		final int [][] menus = new int [][]
		{
			// 6 main menu: training, campaign (needs save flag 8), extras, options, info, exit
			{46561, 1, 7, 5, 2, 8, 6, 3, 12, 5, 4, 16, 5, 5, 17, 5, 6, 21, 5},
			// 7 training
			{46579, 8, -1, 4, 9, -1, 5, 7, 6, 5},
			// 13 settings: music, vibration
			{46588, -1, -1, 5, -1, -1, 5, 7, 16, 5},
			// 15 about: name, vendor, version
			{46597, -1, -1, 4, -1, -1, 4, -1, -1, 4, 81, -1, 4, 7, 17, 5},
			// 16 options
			{46612, 28, 13, 5, 29, 14, 5, 7, 6, 5},
			// 17 info
			{46621, 30, 15, 5, 31, 18, 5, 7, 6, 5},
			// 18 help
			{46630, 41, -1, 4, 44, 22, 5, 7, 17, 5},
			// 14 key bindings: seven slots, a hint, reset, back
			{46639, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5,
					33, -1, 4, 32, -1, 5, 7, 16, 5},
			// 8 campaign
			{46669, 26, -1, 4, 25, 9, 5, 24, 10, 5, 7, 6, 5},
			// 20 pause: resume, leave
			{46681, 34, -1, 5, 35, 6, 5},
			// 11 time trial: best time, start, back
			{46687, 27, -1, 4, -1, -1, 4, 12, -1, 5, 7, 12, 5},
			// 25 no new best time
			{46699, 46, -1, 4, -1, -1, 4, 20, 11, 5, 47, 6, 5},
			// 24 new best time
			{46711, 45, -1, 4, -1, -1, 4, 20, 11, 5, 47, 6, 5},
			// 26 replay an older level: back to the map, replay
			{46723, 48, -1, 4, 52, -1, 5, 51, -1, 5},
			// 27 leaving without the level's item: resume, restart
			{46732, 53, -1, 4, 34, -1, 5, 58, -1, 5},
			// 29 level failed: retry, leave
			{46741, 60, -1, 5, 35, 6, 5},
			// 28 after the ending: picture, text, map, main menu
			{46747, -1, -1, 4, 75, -1, 4, 25, 9, 5, 47, 6, 5},
			// 21 quit
			{46759, 36, -1, 4, 73, -1, 4, 39, 31, 5, 40, 6, 5},
			// 22 more help
			{46771, 43, -1, 4, 74, -1, 4, 7, 18, 5},
			// 12 extras: time trial, item list, replay, back
			{46780, 20, 11, 5, 21, 23, 5, 24, 10, 5, 7, 6, 5},
		};
		int end = 46561;
		for (final int [] menu : menus)
		{
			if (menu [0] != end)
				throw new IllegalStateException ("menu at " + menu [0] + " does not follow the one before");
			for (int i = 1; i < menu.length; i++)
				data [end++] = (byte) menu [i];
		}

		// background music: a short MIDI tune, padded to its slot
		put (46792, 1088, midi ());
	}


	/**
	 * a one-track MIDI file: a few notes on a plain instrument, looped by the game
	 */
	public static byte [] midi ()
	{
		final ByteArrayOutputStream track = new ByteArrayOutputStream ();
		final int [] notes = new int [] {57, 60, 64, 62, 60, 57, 55, 57};
		track.write (new byte [] {0, (byte) 0xC0, 48}, 0, 3);
		for (final int note : notes)
		{
			track.write (new byte [] {0, (byte) 0x90, (byte) note, 80, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0}, 0, 9);
		}
		track.write (new byte [] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
		final ByteArrayOutputStream out = new ByteArrayOutputStream ();
		final DataOutputStream stream = new DataOutputStream (out);
		try
		{
			stream.writeBytes ("MThd");
			stream.writeInt (6);
			stream.writeShort (0);
			stream.writeShort (1);
			stream.writeShort (480);
			stream.writeBytes ("MTrk");
			stream.writeInt (track.size ());
			track.writeTo (stream);
		}
		catch (final Exception e)
		{
			throw new IllegalStateException (e);
		}
		return out.toByteArray ();
	}


	/**
	 * a PNG of one flat colour: 1-bit palette, all pixels index 0
	 */
	public static byte [] png (final int width, final int height, final int colour)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream ();
		out.write (new byte [] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		chunk (out, "IHDR", new byte [] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8),
				(byte) height, 1, 3, 0, 0, 0});
		chunk (out, "PLTE", new byte [] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
		final byte [] raw = new byte [((width + 7) / 8 + 1) * height];
		final Deflater deflater = new Deflater (9);
		deflater.setInput (raw);
		deflater.finish ();
		final byte [] packed = new byte [raw.length + 64];
		final int length = deflater.deflate (packed);
		final byte [] idat = new byte [length];
		System.arraycopy (packed, 0, idat, 0, length);
		chunk (out, "IDAT", idat);
		chunk (out, "IEND", new byte [0]);
		return out.toByteArray ();
	}


	public static void chunk (final ByteArrayOutputStream out, final String type, final byte [] body)
	{
		final byte [] typed = new byte [body.length + 4];
		System.arraycopy (type.getBytes (StandardCharsets.ISO_8859_1), 0, typed, 0, 4);
		System.arraycopy (body, 0, typed, 4, body.length);
		final CRC32 crc = new CRC32 ();
		crc.update (typed);
		writeInt (out, body.length);
		out.write (typed, 0, typed.length);
		writeInt (out, (int) crc.getValue ());
	}


	public static void writeInt (final ByteArrayOutputStream out, final int value)
	{
		out.write (value >> 24);
		out.write (value >> 16);
		out.write (value >> 8);
		out.write (value);
	}


	// the script being built: setup commands, trigger zones, conditions, actions and where each
	// action starts
	public static ByteArrayOutputStream setup, zones, conditions, actions;
	public static List<Integer> actionStarts;

	/**
	 * map cells: tile, background, cut quarters (-1 none); '#' stone, ' ' open, '_' half step
	 * (top half cut), 'H' climbable facing right, 'D' door, 'B' movable block
	 */
	public static final String cellChars = "# _HDB";
	public static final int [] cells = new int [] {0x10, -1, -1, -1, 0, -1, 0x11, 0, 2, 0x30, 0, -1, 0x50, 0, -1, 0x40, 0, -1};

	/**
	 * stage 0, training and time trial: each thing the engine handles, left to right, and a
	 * closed room (right) reached through the warp door, with the lever and the exit; the step
	 * beside the warp door bounds the guards' spans, so the way to it is out of their reach
	 */
	public static final String [] trainingMap = new String []
	{
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#                                                           ##########",
		"#        ### H##                                            ##       #",
		"#   _    ### H###  B            D#                          ##     D #",
		"############ H##########  H###########################################",
		"############ H##########  H###########################################",
		"########################  H###########################################",
		"######################################################################",
	};

	/**
	 * a campaign hall: start left, a crate, the exit door right
	 */
	public static final String [] hallMap = new String []
	{
		"################",
		"#              #",
		"#              #",
		"#              #",
		"#              #",
		"#   _     B  D #",
		"################",
		"################",
	};

	// object kinds, as in objectFlags
	public static final int LEVER = 0, SOCKET = 2, PLATE = 3, SPIKES = 5, CRUSHER = 6, BLADE = 7, BEAM = 8,
			CONVEYOR = 9, STATUE = 10;

	// world units: a tile is 256, the player stands on cell centres (128 k + 64)
	public static int tile (final int column)
	{
		return column * 256 + 64;
	}


	/**
	 * the 16 stage scripts and their packed map layers, and stageTextBase
	 */
	public static void writeStages () throws Exception
	{
		int line = 98;
		final int [] pair = new int [2];
		for (int stage = 0; stage < 16; stage++)
		{
			data [46376 + stage] = (byte) line;
			setup = new ByteArrayOutputStream ();
			zones = new ByteArrayOutputStream ();
			conditions = new ByteArrayOutputStream ();
			actions = new ByteArrayOutputStream ();
			actionStarts = new ArrayList<Integer> ();
			final String [] map = stage == 0 ? trainingMap : hallMap;
			// counts of actors, NPCs, pickups, switches, objects and timers
			final int [] counts;

			// the map (actor 0) from the packed layers, then the rest
			bytes (setup, 5, 0, map [0].length (), map.length, 0, 0, 0, 0, -1);
			if (stage == 0)
			{
				counts = new int [] {2, 2, 5, 4, 11, 2};
				training ();
				line += 2;
			}
			else
			{
				counts = new int [] {1, stage % 4 == 3 ? 1 : 0, 1, 0, 0, 0};
				// the first hall starts afresh; later ones keep what the last hall left
				if (stage == 1)
					bytes (setup, 13, 12, 100);
				// the fifth hall's gold key must leave with the player
				bytes (setup, 19, stage == 5 ? 6 : -1);
				bytes (setup, 11, 0);
				shorts (setup, tile (2), 6 * 256);
				bytes (setup, 1);
				bytes (setup, 16, 0, stage == 5 ? 6 : stage % 2);
				bytes (setup, 0);
				shorts (setup, tile (7), 6 * 256);
				if (counts [1] != 0)
				{
					bytes (setup, 29, 0, 1, 0);
					shorts (setup, tile (8), 6 * 256);
					bytes (setup, -1);
				}
				bytes (setup, 22, 0);
				zone (0, 13, 5, -1, 0, 0, 4);
				line++;
			}

			final byte [][] layers = new byte [3][map.length * map [0].length ()];
			for (int y = 0; y < map.length; y++)
				for (int x = 0; x < map [0].length (); x++)
				{
					final int cell = cellChars.indexOf (map [y].charAt (x)) * 3;
					for (int layer = 0; layer < 3; layer++)
						layers [layer][y * map [0].length () + x] = (byte) cells [cell + layer];
				}
			for (int layer = 0; layer < 3; layer++)
			{
				place (2, pack (layers [layer]), pair);
				putInts (69517 + (stage * 3 + layer) * 8, pair);
			}

			// header: actor count, action count, starts of zones, conditions and actions after the
			// header, then the counts
			final ByteArrayOutputStream script = new ByteArrayOutputStream ();
			bytes (script, counts [0], actionStarts.size ());
			shorts (script, setup.size (), setup.size () + zones.size (), setup.size () + zones.size () + conditions.size ());
			bytes (script, counts [1], counts [2], counts [3], counts [4], counts [5]);
			setup.writeTo (script);
			zones.writeTo (script);
			conditions.writeTo (script);
			actions.writeTo (script);
			for (final int start : actionStarts)
				shorts (script, start);
			place (2, script.toByteArray (), pair);
			putInts (46016 + stage * 8, pair);
		}
	}


	/**
	 * stage 0's setup, zones, conditions and actions
	 */
	public static void training ()
	{
		// start afresh: empty inventory, full health
		bytes (setup, 13, 12, 100, 19, -1);
		// actor 1, a one-tile platform over the gap at columns 24-26, on a looping path
		bytes (setup, 5, 1, 1, 1, 0x12, -1, -1);
		shorts (setup, 24 * 256, 10 * 256);
		bytes (setup, -1, 26, 1, 15, 1);
		shorts (setup, 24 * 256, 10 * 256);
		bytes (setup, 20);
		shorts (setup, 26 * 256, 10 * 256);
		bytes (setup, 20);
		shorts (setup, 24 * 256, 10 * 256);
		bytes (setup, 1);
		// the player, facing right
		bytes (setup, 11, 0);
		shorts (setup, tile (2), 2560);
		bytes (setup, 1);

		// pickups: small and large medkit, the bronze key, heavy rounds, and a crystal
		final int [] pickups = new int [] {0, 5, 1, 6, 4, 29, 3, 34, 8, 28};
		for (int i = 0; i < pickups.length; i += 2)
		{
			bytes (setup, 16, i / 2, pickups [i], 0);
			shorts (setup, tile (pickups [i + 1]), 2560);
		}

		// objects: index, kind, x, y, parameter, linked switch
		final int [] objects = new int []
		{
			LEVER, 65 * 256, 2560, 0, 0,
			SOCKET, tile (31), 2560, 0, -1,
			PLATE, tile (47), 2560, 0, 2,
			SPIKES, tile (47) + 64, 2560, 0, -1,
			BLADE, tile (51), 2560, 12, -1,
			BEAM, tile (53), 2560, 6, 3,
			BEAM, tile (53), 2560 - 768, 6, -1,
			CRUSHER, tile (54), 2560, 0, -1,
			CONVEYOR, tile (56), 2560 + 128, 2, -1,
			STATUE, tile (58), 2560, 0, 1,
			STATUE, tile (66), 2560, 0, -1,
		};
		for (int i = 0; i < objects.length; i += 5)
		{
			bytes (setup, 17, i / 5, objects [i], 0);
			shorts (setup, objects [i + 1], objects [i + 2]);
			bytes (setup, objects [i + 3], objects [i + 4]);
		}

		// NPCs: a striker (kind 1) and a shooter (kind 0), both facing left
		bytes (setup, 29, 0, 1, 0);
		shorts (setup, tile (38), 2560);
		bytes (setup, -1, 29, 1, 0, 0);
		shorts (setup, tile (44), 2560);
		bytes (setup, -1);

		// the blade's timer, and the opening dialog
		bytes (setup, 25, 0, 0, 30, 22, 0);

		// the exit door opens with the lever (switch 0); the warp door with the key in the socket
		// (switch 1) and leads into the closed room
		zone (0, 67, 9, -1, 0, 0, 2, 0);
		zone (0, 32, 9, 0, 63, 9, 2, 1);

		// lever: the camera shows the exit door for 20 ticks
		condition ('0', 2, 0);
		bytes (actions, 27);
		shorts (actions, 67 * 256 + 128, 9 * 256);
		bytes (actions, 20, 4);
		// the key in the socket: it is used up, and the hidden statue sets switch 1
		condition ('0', 6, 1, 4);
		bytes (actions, 15, 4, 28, 9, 1, 4);
		// the plate (switch 2) sets off the spikes
		condition ('2', 2, 2);
		bytes (actions, 28, 3, 1, 4);
		// the timers swing the blade out and back, 3 seconds each
		condition ('2', 3, 0);
		bytes (actions, 28, 4, 1, 25, 1, 0, 30, 4);
		condition ('2', 3, 1);
		bytes (actions, 28, 4, 0, 25, 0, 0, 30, 4);
		// crossing the beam (switch 3) drops the crusher
		condition ('2', 2, 3);
		bytes (actions, 28, 7, 1, 4);
		// taking the key (pickup 2)
		condition ('0', 7, 2);
		bytes (actions, 24, 1, 4);
	}


	/**
	 * a trigger zone: actor, tile x and y, target actor (-1 ends the level) and tile, condition
	 */
	public static void zone (final int... values)
	{
		bytes (zones, values [0], values [1], values [2], values [3], values [4], values [5], values.length - 6);
		for (int i = 6; i < values.length; i++)
			bytes (zones, values [i]);
	}


	/**
	 * a condition with its flag ('0' fires once) and the action written next
	 */
	public static void condition (final char flag, final int... tokens)
	{
		bytes (conditions, tokens.length);
		bytes (conditions, tokens);
		bytes (conditions, flag, actionStarts.size ());
		actionStarts.add (actions.size ());
	}


	public static void bytes (final ByteArrayOutputStream out, final int... values)
	{
		for (final int value : values)
			out.write (value);
	}


	public static void shorts (final ByteArrayOutputStream out, final int... values)
	{
		for (final int value : values)
		{
			out.write (value >> 8);
			out.write (value);
		}
	}


	/**
	 * run-length packing of a map layer: a value v is the byte v + 1, a run of n the bytes v - 127
	 * and n - 1
	 */
	public static byte [] pack (final byte [] layer)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream ();
		for (int i = 0; i < layer.length; )
		{
			int run = 1;
			while (i + run < layer.length && layer [i + run] == layer [i] && run < 256)
				run++;
			if (run > 2)
				bytes (out, layer [i] - 127, run - 1);
			else
				for (int j = 0; j < run; j++)
					bytes (out, layer [i] + 1);
			i += run;
		}
		return out.toByteArray ();
	}


	/**
	 * writes a block into its fixed slot, which it must fit; the rest of the slot stays zero
	 */
	public static void put (final int offset, final int length, final byte [] block)
	{
		if (block.length > length)
			throw new IllegalStateException ("block of " + block.length + " bytes does not fit its slot at " + offset);
		System.arraycopy (block, 0, data, offset, block.length);
	}


	/**
	 * writes a block into a bank's free area; pair gets its (offset, length)
	 */
	public static void place (final int bank, final byte [] block, final int [] pair)
	{
		if (freeStart [bank] + block.length > freeEnd [bank])
			throw new IllegalStateException ("bank " + bank + " is full");
		pair [0] = freeStart [bank];
		pair [1] = block.length;
		System.arraycopy (block, 0, data, freeStart [bank], block.length);
		freeStart [bank] += block.length;
	}


	/**
	 * writes big-endian ints
	 */
	public static void putInts (final int offset, final int [] values)
	{
		for (int i = 0; i < values.length; i++)
			for (int j = 0; j < 4; j++)
				data [offset + i * 4 + j] = (byte) (values [i] >> (24 - 8 * j));
	}
}
