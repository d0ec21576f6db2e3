import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet
{
	public GameCanvas world;
	public GameTickTask frameTask;
	public Timer timer;
	public Display display;

	// app and input state
	public boolean paused = true;
	public boolean [] keyPressed;
	public byte state = -1;
	public Font font;
	public int stateTicks;

	// sprites used by the current state
	public TextLayout [] sprites = new TextLayout [16];

	// menu vars in current state
	public byte [] menuData;
	public int menuLength;
	public int awaitingKey;
	public int slideIn;
	public int slideOut;
	public int selectColumn;
	public int scrollPos;
	public int selectedSlot;
	public int scrollTarget;
	public int selectedY;
	public int animTick;

	// stuff for the menu's background animation
	public byte [] tileFront;
	public byte [] tileBack;
	public int runnerTick;
	public int runnerType;
	public int vibrateTicks = -1;
	public Image logoImage;
	public Image frameImage;

	// resource data loaded as needed
	public int bankIndex = -1;
	public byte [] bankData = null;
	/**
	 * Start and end offset pairs for each bank, with the end exclusive: bank 0 covers 0..19942,
	 * bank 1 covers 19942..47880 and bank 2 covers 47880..69901. readBytes picks the bank by these
	 * ranges.
	 */
	public static final int [] bankOffsets = new int [] {0, 19942, 19942, 47880, 47880, 69901};
	public byte [] textData;
	public short [] textOffsets;
	public byte [] mapLayout;
	
	// other state vars
	public boolean drawing;
	public boolean busy;
	public boolean dirtyMenu;
	// saveFlags bits: 2 = music off, 4 = vibration off, 8 = extra menu entry selectable
	public byte saveFlags;
	public byte [] keyBindings = new byte [7];
	public byte levelsCleared;
	public short [] levelHealth = new short [14];
	public byte [] levelAmmoKind = new byte [14];
	public byte [] levelAmmo = new byte [14];
	public byte [] levelInventory = new byte [14 * 32];
	public int bestTime;


	/**
	 * background music player
	 */
	public Player player;
	public int loadProgress;

	/**
	 * cached MIDI data of the music track
	 */
	public byte [] midiData;
	// offset and length of the music in the resource data
	public int [] musicOffsets = new int [] {46792, 1088};
	
	// characters shown for each key index
	public String keyChars = "0123456789#*";


	public GameMIDlet ()
	{
		System.gc();

		// set up keys, font, and game view
		keyPressed = new boolean [19];
		for (int i = 0; i < keyPressed.length; i++)
			keyPressed [i] = false;
		// Proportional face, plain style, small size.
		font = Font.getFont (0x40, 0, 8);
		world = new GameCanvas (this);
		display = Display.getDisplay (this);

		// frameTask must exist before setState, which resets its elapsedMillis.
		frameTask = new GameTickTask (this);
		// Line 0 must be loaded before state 0, whose loading screen lays out text line 0.
		loadText (0);

		// start up with the loading screen
		setState (0);

		// start the game tick
		timer = new Timer ();
		// The 100 ms period gives 10 updates per second, so stateTicks counts tenths of a second.
		timer.schedule (frameTask, 0, 100);
	}


	/**
	 * loads the text data: only the first line on the first load, the rest afterwards
	 */
	public final void loadText (final int mode)
	{
		System.gc();
		if (mode == 0)
		{
			// The buffers are allocated on the first load only. Mode 1 fills the same arrays.
			textData = new byte [0x2800];
			textOffsets = new short [0x9F];
		}

		// Mode 0 reads only line 0, which the loading screen shows. Mode 1 re-reads the stream
		// from its start, so line 0 is rewritten with the same bytes and the offsets stay
		// consistent.
		final int length = mode == 0 ? 1 : 0x9E;

		try
		{
			final InputStream in = getClass ().getResourceAsStream ("/text");
			final DataInputStream stream = new DataInputStream (in);

			for (int i = 0; i < length; i++)
			{
				// for each line of text
				final char [] line = stream.readUTF().toCharArray();

				// store the chars as bytes
				for (int j = 0; j < line.length; j++)
					textData [textOffsets [i] + j] = (byte) line [j];
				// Offsets are cumulative and textOffsets [0] stays 0. Line i spans textOffsets [i]
				// up to textOffsets [i + 1], so a 5-char first line gives textOffsets [1] = 5.
				textOffsets [i + 1] = (short) (textOffsets [i] + line.length);

				// on the full load, update the load screen every 16 lines, starting at 80%
				if (mode > 0 && (i & 0x0F) == 1)
					showLoadScreen (0x50 + 0x0F * i / length);
			}

			in.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		System.gc();
	}


	/**
	 * shows the loading screen with the given progress and waits until it has been drawn
	 */
	public final void showLoadScreen (final int progress)
	{
		final byte oldState = state;
		// paint draws the loading screen only in state 0. The old state comes back once the frame
		// is out.
		state = 0;
		// paint waits while drawing or busy is set. Clearing drawing lets the next paint through,
		// and setting it again at the end holds paint off until the next call.
		drawing = false;
		try
		{
			while (busy)
				Thread.sleep (5);
		}
		catch (final InterruptedException e)
		{
		}

		final TextLayout screen = new TextLayout (this);
		screen.layoutTextRange (0, 0, 132);
		screen.color = 0xFFFFFF;

		loadProgress = progress;
		sprites [0] = screen;
		world.repaint();

		// wait until the loading screen has been drawn
		try
		{
			// paint nulls sprites [0] after drawing the loading screen, so this blocks the caller
			// until that frame has been painted.
			while (sprites [0] != null)
				Thread.sleep (5);
		}
		catch (final InterruptedException e)
		{
		}

		drawing = true;
		state = oldState;
	}


	/**
	 * advance the menu's background tiles by another column
	 */
	public final void scrollTiles ()
	{
		// Tiles are stored row by row, 7 columns by 6 rows, at index row * 7 + column.
		final int columns = 7;
		final int rows = 6;

		// scroll left
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns - 1; j++)
			{
				tileFront [i * columns + j] = tileFront [i * columns + j + 1];
				tileBack [i * columns + j] = tileBack [i * columns + j + 1];
			}

		// spawn on the right
		for (int i = 0; i < rows; i++)
		{
			// one of two tiles at random
			tileFront [(i + 1) * columns - 1] = (byte) (world.randomInt (2) == 0 ? 0x20 : 0x21);
			// -1 marks an empty back layer, which paint skips.
			tileBack [(i + 1) * columns - 1] = -1;

			// 1 in 16 chance of another tile
			if (world.randomInt (0x10) == 0)
				tileFront [(i + 1) * columns - 1] = (byte) (0x29 + world.randomInt (2));
		}
	}


	/**
	 * swap the "/r" resource bank that's currently in memory
	 */
	public final void loadBank (final int index)
	{
		// don't load twice
		if (index == bankIndex)
			return;
		// bankIndex names the requested bank from here on, even if the read below throws.
		bankIndex = index;

		// free the current bank
		bankData = null;
		System.gc();

		// The size is end minus start, e.g. 27938 bytes for bank 1.
		bankData = new byte [bankOffsets [bankIndex * 2 + 1] - bankOffsets [bankIndex * 2]];
		try
		{
			System.gc();
			final InputStream in = getClass ().getResourceAsStream ("/r" + index);
			// A plain read may stop at any chunk; readFully waits for the whole bank.
			new DataInputStream (in).readFully (bankData);
			in.close();
			System.gc();
		}
		catch (final Exception e)
		{
		}
	}


	/**
	 * start a music track, or stop the old one
	 */
	public final void playMusic (final int [] offsets)
	{
		// A null argument or the music-off bit (2) stops and releases the player.
		if (offsets != null && (saveFlags & 2) == 0)
		{
			// load and start the player
			try
			{
				if (player == null)
				{
					// load the MIDI data only once
					if (midiData == null)
						midiData = readBytes (offsets [0], offsets [1]);
					player = Manager.createPlayer (new ByteArrayInputStream (midiData), "audio/midi");
					player.realize();
					player.prefetch();
					// A loop count of -1 repeats the track until it is stopped.
					player.setLoopCount (-1);
				}
				// A call while the track is playing changes nothing. The volume is set to 100 on
				// each start.
				if (player.getState() != Player.STARTED)
				{
					((VolumeControl) ((Controllable) player).getControl ("VolumeControl")).setLevel (100);
					player.start();
				}
			}
			catch (final Exception e)
			{
			}
		}
		else
			// stop (and delete) the old player
			try
			{
				if (player != null)
				{
					player.stop();
					player.deallocate();
					player.close();
					player = null;
					System.gc();
				}
			}
			catch (final Exception e)
			{
			}
	}


	/**
	 * serialize the save data and commit it to the RMS
	 */
	public final void saveGame ()
	{
		// only save when the canvas exists and the first two key bindings differ
		if (world == null || keyBindings [0] == keyBindings [1])
			return;

		// delete the old record
		try
		{
			// Deleting and recreating the store keeps the save as its only record, which the
			// loader fetches as record 1.
			RecordStore.deleteRecordStore ("TombRaider3");
		}
		catch (final Exception e)
		{
		}
		System.gc();

		try
		{
			// generate a save buffer
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Record layout, read back in the same order by update's state 0: version 0, flags, 7
			// key bindings, levelsCleared, 14 big-endian healths, 14 ammo kinds, 14 ammo counts, 14 * 32
			// slots, a 2-byte best time, then the collected flags. That is 516 bytes before the
			// flags.
			stream.write (0);
			stream.write (saveFlags);
			stream.write (keyBindings, 0, 7);
			stream.write (levelsCleared);
			for (int i = 0; i < 14; i++)
			{
				// write (int) keeps only the low 8 bits, so the high byte is written first.
				stream.write (levelHealth [i] >> 8);
				stream.write (levelHealth [i]);
			}
			stream.write (levelAmmoKind, 0, 14);
			stream.write (levelAmmo, 0, 14);
			stream.write (levelInventory, 0, 14 * 32);
			// Only the low 16 bits of bestTime are stored, so 70000 reloads as 4464.
			stream.write (bestTime >> 8);
			stream.write (bestTime);
			stream.write (world.collectedFlags);
			stream.close();

			// commit to RMS
			final byte [] bytes = stream.toByteArray();
			final RecordStore store = RecordStore.openRecordStore ("TombRaider3", true);
			try
			{
				store.addRecord (bytes, 0, bytes.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (final Exception e)
		{
		}

		// each save resets the tick task's timer
		frameTask.elapsedMillis = 0;
	}


	/**
	 * 
	 * @return index of the last key that was pressed, after clearing all keys
	 */
	public final int pollKey ()
	{
		int keyPolled = -1;
		// The highest pressed index wins.
		for (int i = 0; i < keyPressed.length; i++)
		{
			if (keyPressed [i])
				keyPolled = i;
			keyPressed [i] = false;
		}
		return keyPolled;
	}


	/**
	 * start up after a pause
	 */
	public final void startApp ()
	{
		// extra calls while running are a no-op
		if (!paused)
			return;

		if (display.getCurrent() != world)
		{
			world.ignoreHide = true;
			display.setCurrent (world);
		}
		paused = false;

		// reset dead keys
		for (int i = 0; i < keyPressed.length; i++)
			keyPressed [i] = false;

		// resume the music in states that have it
		if (state >= 5 && state != 0x13 && state != 0x14 && state != 0x1B)
			playMusic (musicOffsets);
	}


	/**
	 * handle interruptions like calls and alarms
	 */
	public final void pauseApp ()
	{
		if (paused)
			return;
		paused = true;

		// reset dead keys
		for (int i = 0; i < keyPressed.length; i++)
			keyPressed [i] = false;

		// open the pause menu if you were playing
		if (state == 0x13)
			setState (0x14);

		// turn off the music
		if (player != null)
			playMusic (null);
	}


	/**
	 * free everything to stop the game
	 */
	public final void destroyApp (final boolean unconditional)
	{
		// save the game
		saveGame();

		// pauseApp stops the music, and cancelling the timer ends the update calls before the
		// MIDlet is destroyed.
		pauseApp();
		timer.cancel();
		notifyDestroyed();
	}


	/**
	 * initialize the new view and commit to render state
	 */
	public final void setState (final int newState)
	{
		final byte oldState = state;

		// dispose of old sprites
		for (int i = 0; i < 16; i++)
			sprites [i] = null;
		System.gc();

		// reset all keys
		pollKey();

		// save changed key bindings when leaving their menu
		if (dirtyMenu && newState != 0x0E && state == 0x0E)
		{
			saveGame();
			dirtyMenu = false;
		}

		stateTicks = 0;

		// reset the tick task's timer
		frameTask.elapsedMillis = 0;

		switch (newState)
		{
			// loading screen
			case 0:
				sprites [0] = new TextLayout (this);
				sprites [0].layoutTextRange (0, 0, 132);
				sprites [0].color = 0xFFFFFF;
				break;

			// splash images
			case 2:
				sprites [0] = new TextLayout (this);
				sprites [0].setImage (loadImage (19942, 296));
				break;

			case 3:
				sprites [0] = new TextLayout (this);
				sprites [0].setImage (loadImage (20238, 396));
				break;

			case 4:
				sprites [0] = new TextLayout (this);
				sprites [0].setImage (loadImage (20634, 765));
				break;

			// title screen
			case 5:
				sprites [0] = new TextLayout (this);

				System.gc();
				sprites [0].setImage (loadImage (22207, 1595));
				break;

			case 6:
				menuData = readBytes (46561, 18);

				// this menu entry is only selectable with save flag 8
				menuData [5] = (byte) ((saveFlags & 8) != 0 ? 5 : 6);
				layoutMenu();
				break;

			case 7:
				world.stageIndex = 0;
				menuData = readBytes (46579, 9);
				layoutMenu();

				// without a scrollbar, scroll past the first item
				if (sprites [0] == null)
				{
					scrollPos += sprites [2].getLayoutHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 8:
				menuData = readBytes (46669, 12);
				layoutMenu();
				break;
			
			// level map
			case 9:
			case 10:
			{
				showLoadScreen (2);
				// 122 - 22 by 222 - 22, i.e. a 100 by 200 pixel map.
				final Image image = createBlankImage (122 - 22, 222 - 22);
				final Graphics graphics = image.getGraphics();
				
				showLoadScreen (20);
				graphics.setColor (0xCCCCCC);
				graphics.fillRect (0, 0, 122 - 22, 222 - 22);
	
				final int boxW = font.stringWidth ("18") + 4;
				final int boxH = font.getHeight() + 4;
				graphics.setFont (font);
	
				// rough random border around each level box
				for (int i = 0; i < 15; i++)
				{
					// Level i uses six bytes of mapLayout. Bytes 0 and 1 place its box, bytes 2
					// and 3 give the direction where a path arrives, and bytes 4 and 5 the
					// direction where one leaves. The box is at x = 4 + 92 * b / 256 and y = 12 +
					// 176 * b / 256, so b = 128 gives x 50 and y 100.
					final int cx = 4 + (92 * (mapLayout [i * 6] & 255) >> 8);
					final int cy = 12 + (176 * (mapLayout [i * 6 + 1] & 255) >> 8);
					for (int j = 0; j < 4; j++)
					{
						for (int k = -(boxW >> 1) - j - 2; k <= (boxW >> 1) + j + 2; k++)
						{
							if (world.randomInt (j + 2) == 1)
							{
								graphics.setColor (world.randomInt (2) == 1 ? 0xAAAAAA : 0xBBBBBB);
								graphics.drawLine (cx + k, cy - (boxH >> 1) - j - 2, cx + k, cy - (boxH >> 1) - j
										- 2);
							}
							if (world.randomInt (j + 2) == 1)
							{
								graphics.setColor (world.randomInt (5) == 1 ? 0xAAAAAA : 0xBBBBBB);
								graphics.drawLine (cx + k, cy + (boxH >> 1) + j + 2, cx + k, cy + (boxH >> 1) + j
										+ 2);
							}
						}
						for (int k = -(boxH >> 1) - j - 2; k <= (boxH >> 1) + j + 2; k++)
						{
							if (world.randomInt (j + 2) == 1)
							{
								graphics.setColor (world.randomInt (3) == 1 ? 0xAAAAAA : 0xBBBBBB);
								graphics.drawLine (cx - (boxW >> 1) - j - 2, cy + k, cx - (boxW >> 1) - j - 2, cy
										+ k);
							}
							if (world.randomInt (j + 2) == 1)
							{
								graphics.setColor (world.randomInt (4) == 1 ? 0xAAAAAA : 0xBBBBBB);
								graphics.drawLine (cx + (boxW >> 1) + j + 2, cy + k, cx + (boxW >> 1) + j + 2, cy
										+ k);
							}
						}
					}
				}
	
				showLoadScreen (50);
	
				// dashed paths between the levels
				for (int i = 0; i < 14; i++)
				{
					final int x1 = 4 + (92 * (mapLayout [i * 6] & 255) >> 8) + (boxW >> 1)
							* mapLayout [i * 6 + 4];
					final int y1 = 12 + (176 * (mapLayout [i * 6 + 1] & 255) >> 8) + (boxW >> 1)
							* mapLayout [i * 6 + 5];
					final int x2 = 4 + (92 * (mapLayout [i * 6 + 6] & 255) >> 8) + (boxH >> 1)
							* mapLayout [i * 6 + 8];
					final int y2 = 12 + (176 * (mapLayout [i * 6 + 7] & 255) >> 8) + (boxH >> 1)
							* mapLayout [i * 6 + 9];
					final int dx = x1 > x2 ? x1 - x2 : x2 - x1;
					final int dy = y1 > y2 ? y1 - y2 : y2 - y1;
					// Roughly half the distance: the larger delta plus half the smaller, halved. A
					// dx of 40 and a dy of 20 give 25 steps.
					final int steps = dx > dy ? dx + (dy >> 1) >> 1 : dy + (dx >> 1) >> 1;
					graphics.setColor (i < levelsCleared ? 0xFF0000 : 0xEE7755);
					int lastX = -1;
					int lastY = -1;
	
					for (int j = 0; j < steps; j++)
					{
						// The first quarter follows the leaving direction and the last quarter the
						// arriving one, while the middle half blends at 2 per step. With 25 steps,
						// weight is 0 below j = 6 and 25 above j = 18, and j = 12 gives 12.
						final int weight = j < steps >> 2 ? 0 : j > (3 * steps) >> 2 ? steps
								: (j - (steps >> 2)) << 1;
						final int nx = x1 + (j * mapLayout [i * 6 + 4] << 1)
								+ (x2 - x1 + ((steps - 1 - j) * mapLayout [i * 6 + 8] - j
										* mapLayout [i * 6 + 4] << 1)) * weight / steps;
						final int ny = y1 + (j * mapLayout [i * 6 + 5] << 1)
								+ (y2 - y1 + ((steps - 1 - j) * mapLayout [i * 6 + 9] - j
										* mapLayout [i * 6 + 5] << 1)) * weight / steps;
	
						// draw every other segment
						if ((j & 1) == 1)
							graphics.drawLine (lastX, lastY, nx, ny);
						else
						{
							lastX = nx;
							lastY = ny;
						}
					}
	
					// Plots a single dot at the last even point.
					graphics.drawLine (lastX, lastY, lastX, lastY);
				}
	
				showLoadScreen (70);
	
				// clear boxes behind levels and draw the level numbers
				for (int i = 0; i < 15; i++)
				{
					final int cx = 4 + (92 * (mapLayout [i * 6] & 255) >> 8);
					final int cy = 12 + (176 * (mapLayout [i * 6 + 1] & 255) >> 8);
					graphics.setColor (0xCCCCCC);
					graphics.fillRect (cx - (boxW >> 1) - 1, cy - (boxH >> 1) - 1, boxW + 2, boxH + 2);
					// Levels up to levelsCleared can be played and get a raised frame. Later ones
					// get a sunken frame.
					if (i <= levelsCleared)
					{
						for (int j = 0; j < 2; j++)
						{
							graphics.setColor (0xEEEEEE);
							graphics.drawLine (cx - (boxW >> 1) - j, cy - (boxH >> 1) - j, cx + (boxW >> 1) + j, cy
									- (boxH >> 1) - j);
							graphics.drawLine (cx - (boxW >> 1) - j, cy - (boxH >> 1) - j, cx - (boxW >> 1) - j, cy
									+ (boxH >> 1) + j);
							graphics.setColor (0xAAAAAA);
							graphics.drawLine (cx - (boxW >> 1) - j, cy + (boxH >> 1) + j, cx + (boxW >> 1) + j, cy
									+ (boxH >> 1) + j);
							graphics.drawLine (cx + (boxW >> 1) + j, cy - (boxH >> 1) - j, cx + (boxW >> 1) + j, cy
									+ (boxH >> 1) + j);
						}
					}
					else
					{
						graphics.setColor (0xEEEEEE);
						graphics.drawLine (cx - (boxW >> 1) + 1, cy + (boxH >> 1), cx + (boxW >> 1) - 1, cy
								+ (boxH >> 1));
						graphics.drawLine (cx + (boxW >> 1), cy - (boxH >> 1) + 1, cx + (boxW >> 1), cy + (boxH >> 1)
								- 1);
						graphics.setColor (0xAAAAAA);
						graphics.drawLine (cx - (boxW >> 1) + 1, cy - (boxH >> 1), cx + (boxW >> 1) - 1, cy
								- (boxH >> 1));
						graphics.drawLine (cx - (boxW >> 1), cy - (boxH >> 1) + 1, cx - (boxW >> 1), cy + (boxH >> 1)
								- 1);
					}
					graphics.setColor (i < levelsCleared ? 0x000000 : 0xAAAAAA);
					graphics.drawString (String.valueOf (i + 1), cx, cy - (boxH >> 1) + 2, Graphics.TOP
							| Graphics.HCENTER);
				}
	
				showLoadScreen (100);
	
				// This is created after the last showLoadScreen, which reuses sprites [0].
				sprites [0] = new TextLayout (this);
				sprites [0].layoutMode = 10;
				sprites [0].width = 106;
				sprites [0].height = 144;
				sprites [0].scrollFraction = 16;
				scrollPos = 0;
				// Each level is 256 scroll units. With all 15 cleared, the target is capped at the
				// last level, index 14.
				scrollTarget = ((levelsCleared == 15 ? 14 : levelsCleared) << 8);
				// A nonzero slideIn lets any key cut the first scroll short in update.
				slideIn = 1;
				sprites [1] = new TextLayout (this);
				sprites [1].setImage (image);
	
				sprites [3] = new TextLayout (this);
				sprites [3].layoutTextRange (61, 0, 116);
				sprites [3].color = 0xFFFFFF;
				sprites [0].height = sprites [0].height + 16 - sprites [3].getLayoutHeight() - 4;
				break;
			}

			case 11:
				menuData = readBytes (46687, 12);

				sprites [3] = new TextLayout (this);

				// show the stored time if there is one
				if (bestTime == 0)
					sprites [3].layoutTextRange (42, 4, 112 + 4);
				else
				{
					world.formatTime (bestTime);
					sprites [3].layoutText (new String (world.timerChars), 4, 112 + 4);
				}

				layoutMenu();

				if (sprites [0] == null)
				{
					scrollPos += sprites [2].getLayoutHeight() + sprites [3].getLayoutHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 12:
				menuData = readBytes (46780, 12);
				layoutMenu();
				break;
			
			// settings
			case 0x0D:
				menuData = readBytes (46588, 9);

				// music and vibration labels with their current setting
				int row = 0;
				// Bit 2 picks line 23 or 22, which goes into template line 10. The vibration label
				// below uses bit 4 and template line 11.
				int textIndex = (saveFlags & 2) != 0 ? 23 : 22;
				byte [] raw = new byte [textOffsets [textIndex + 1] - textOffsets [textIndex]];
				System.arraycopy (textData, textOffsets [textIndex], raw, 0, raw.length);
				raw = substituteTemplate (textData, textOffsets [10], textOffsets [10 + 1], raw);
				// layoutMenu reuses these sprites and leaves them alone for entries whose text
				// index is -1.
				sprites [row + 2] = new TextLayout (this);
				sprites [row + 2].layoutText (new String (raw, 0, raw.length), 5, 112);
				row++;

				textIndex = (saveFlags & 4) != 0 ? 23 : 22;
				raw = new byte [textOffsets [textIndex + 1] - textOffsets [textIndex]];
				System.arraycopy (textData, textOffsets [textIndex], raw, 0, raw.length);
				raw = substituteTemplate (textData, textOffsets [11], textOffsets [11 + 1], raw);
				sprites [row + 2] = new TextLayout (this);
				sprites [row + 2].layoutText (new String (raw, 0, raw.length), 5, 112);
				row++;

				layoutMenu();
				break;

			// key bindings
			case 0x0E:
				// Ten entries. The seven key slots fill sprites 2 to 8.
				menuData = readBytes (46639, 30);

				// set up the seven key slots
				for (int i = 0; i < 7; i++)
				{
					sprites [i + 2] = new TextLayout (this);
					setSlotText (i, false);
				}
				layoutMenu();
				break;
			
			// about
			case 0x0F:
				menuData = readBytes (46597, 15);

				// game name
				row = 0;
				raw = getAppProperty ("MIDlet-Name").getBytes();
				raw = substituteTemplate (textData, textOffsets [55], textOffsets [55 + 1], raw);
				sprites [row + 2] = new TextLayout (this);
				sprites [row + 2].layoutText (new String (raw, 0, raw.length), 4, 112);
				row++;

				// vendor
				raw = getAppProperty ("MIDlet-Vendor").getBytes();
				raw = substituteTemplate (textData, textOffsets [56], textOffsets [56 + 1], raw);
				sprites [row + 2] = new TextLayout (this);
				sprites [row + 2].layoutText (new String (raw, 0, raw.length), 4, 112);
				row++;

				// version number
				raw = getAppProperty ("MIDlet-Version").getBytes();
				raw = substituteTemplate (textData, textOffsets [57], textOffsets [57 + 1], raw);
				sprites [row + 2] = new TextLayout (this);
				sprites [row + 2].layoutText (new String (raw, 0, raw.length), 4, 112);
				row++;

				layoutMenu();
				break;

			case 16:
				menuData = readBytes (46612, 9);
				layoutMenu();
				break;
			
			case 0x11:
				menuData = readBytes (46621, 9);
				layoutMenu();
				break;
			
			case 0x12:
				menuData = readBytes (46630, 9);
				layoutMenu();
				break;
			
			// gameplay
			case 0x13:
				showLoadScreen (2);
				world.loadAssets (2);
				showLoadScreen (75);
				playMusic (null);
				showLoadScreen (100);
				runnerType = -1;
				world.loadLevel();
				world.updateCamera();
				break;

			// pause menu
			case 0x14:
				menuData = readBytes (46681, 6);
				layoutMenu();
				slideIn = 0;
				break;

			case 0x15:
				menuData = readBytes (46759, 12);
				layoutMenu();

				if (sprites [0] == null)
				{
					scrollPos += sprites [2].getLayoutHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 0x16:
				menuData = readBytes (46771, 9);
				layoutMenu();
				break;

			// item list
			case 0x17:
				world.selectedSlot = 0;
				world.itemName = null;
				world.dialog = new TextLayout (this);
				world.dialog.layoutMode = 10;
				world.dialog.width = 0x60;
				world.dialog.height = 38 + font.getHeight() * 3;
				world.dialog.scrollFraction = 16;
				int count = 0;
				for (int i = 0; i < 11; i++)
					if ((world.collectedFlags [i >> 3] & 1 << (i & 7)) != 0)
						world.inventory [count++] = (byte) i;
				for (; count < 32; count++)
					world.inventory [count] = -1;

				sprites [0] = new TextLayout (this);
				sprites [0].layoutTextRange (54, 0, 116);
				sprites [0].color = 0xFFFFFF;
				break;

			// menus showing the elapsed time
			case 0x18:
			case 0x19:
				if (newState == 0x18)
					menuData = readBytes (46711, 12);
				else
					menuData = readBytes (46699, 12);
				sprites [3] = new TextLayout (this);
				world.formatTime (world.elapsedTicks);
				sprites [3].layoutText (new String (world.timerChars), 4, 112 + 4);
				layoutMenu();
				break;

			case 0x1A:
				menuData = readBytes (46723, 9);
				layoutMenu();

				if (sprites [0] == null)
				{
					scrollPos += sprites [2].getLayoutHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 0x1B:
				menuData = readBytes (46732, 9);
				layoutMenu();

				if (sprites [0] == null)
				{
					scrollPos += sprites [2].getLayoutHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 0x1C:
				menuData = readBytes (46747, 12);
				sprites [2] = new TextLayout (this);
				sprites [2].setImage (loadImage (43236, 2274));
				layoutMenu();
				break;

			case 0x1D:
				menuData = readBytes (46741, 6);
				layoutMenu();
				break;

			// ending animation
			case 0x1E:
			{
				// 5 by 5 cells of 24 pixels. The columns are drawn from x = -12, so the cells are
				// offset by half a tile.
				final Image image = createBlankImage (5 * 24, 5 * 24);
				final Graphics graphics = image.getGraphics();

				for (int i = 0; i < 6; i++)
				{
					for (int j = 0; j < 5; j++)
					{
						int tile;
						if ((j == 0 || j == 4) || i == 5 || (i == 4 && j == 1))
							tile = 0x10;
						else
							tile = 0x20 + ((i + j) & 1);

						graphics.setClip (i * 24 - 12, j * 24, 24, 24);
						graphics.drawImage (world.tileSheets [tile >> 4], i * 24 - 12 - (tile & 3) * 24, j * 24
								- ((tile & 0x0C) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
					}
				}
				graphics.setClip (60, 72, 24, 24);
				graphics.drawImage (world.tileSheets [0], 36, 48, Graphics.TOP | Graphics.LEFT);
				graphics.setClip (0, 0, 5 * 24, 5 * 24);
				graphics.setColor (0x112233);
				graphics.drawLine (0, 23, 3 * 28, 23);
				graphics.drawLine (3 * 28, 23, 3 * 28, 47);
				graphics.drawLine (3 * 28, 47, 3 * 36, 47);
				graphics.drawLine (3 * 36, 48, 3 * 36, 96);
				graphics.drawLine (3 * 36, 96, 0, 96);

				sprites [0] = new TextLayout (this);
				sprites [0].setImage (image);
				sprites [1] = new TextLayout (this);
				sprites [1].setImage (loadImage (42327, 248));
				sprites [2] = new TextLayout (this);
				sprites [2].setImage (loadImage (42575, 178));
				sprites [4] = new TextLayout (this);
				sprites [4].setImage (loadImage (42753, 272));
				sprites [5] = new TextLayout (this);
				sprites [5].setImage (loadImage (43025, 211));
				break;
			}

			default:
				break;
		}


		// commit the new state
		state = (byte) newState;

		// select appropriate music (if any)
		if (state >= 5 && state != 0x13 && state != 0x14 && state != 0x1B)
			playMusic (musicOffsets);
		else
			playMusic (null);
	}


	/**
	 * sets the label of a key slot, with an underscore while it is being edited
	 */
	public final void setSlotText (final int slot, final boolean selected)
	{
		byte [] raw = new byte [1];
		// 0x5F is '_'. Otherwise this is the key character of the slot's binding, which must be 0
		// to 11.
		raw [0] = selected ? (byte) 0x5F : (byte) keyChars.charAt (keyBindings [slot]);
		// Template lines 13 to 19 hold the labels of the seven slots.
		raw = substituteTemplate (textData, textOffsets [13 + slot], textOffsets [13 + slot + 1], raw);
		sprites [slot + 2].layoutText (new String (raw, 0, raw.length), 5, 112 + 4);
	}


	/**
	 * create the item sprites that are defined in the loaded menu
	 */
	public final void layoutMenu ()
	{
		int spriteIndex = 0;
		// menuData holds 3-byte entries. The first byte is a text index, where -1 keeps the
		// sprite's current layout. The second is the target state, where -1 makes handleInput
		// return the entry's index. The third holds flags: the low nibble is the layout mode, with
		// 5 meaning selectable, and the high nibble 0x10 shares a row with the next entry while
		// 0x20 draws in the right column. At most 14 entries fit, since items start at sprites
		// [2].
		for (int i = 0; i < menuData.length; i += 3)
		{
			// reuse sprites that were already created
			if (sprites [spriteIndex + 2] == null)
				sprites [spriteIndex + 2] = new TextLayout (this);

			switch (menuData [i + 2] & 0x0F)
			{
				case 4:
					if (menuData [i] != -1)
						sprites [spriteIndex + 2].layoutTextRange (menuData [i],
								menuData [i + 2] & 0x0F, 112 + 4);
					break;

				case 5:
					if (menuData [i] != -1)
						sprites [spriteIndex + 2]
								.layoutTextRange (menuData [i], menuData [i + 2] & 0x0F,
										((menuData [i + 2] & 0xF0) == 0 ? 112 + 4 : 56) - 4);
					break;

				case 6:
					if (menuData [i] != -1)
						sprites [spriteIndex + 2].layoutTextRange (menuData [i],
								menuData [i + 2] & 0x0F, 112);
					break;
			}

			spriteIndex++;
		}

		// Starts at 4 and adds each row's height plus 4. Entries marked 0x10 add nothing because
		// they share the next row.
		menuLength = 4;
		spriteIndex = 0;
		for (int i = 0; i < menuData.length; i += 3)
		{
			if ((menuData [i + 2] & 0xF0) != 0x10)
				menuLength += sprites [spriteIndex + 2].getLayoutHeight() + 4;
			spriteIndex++;
		}

		// set up the scrollbar when the menu is long
		if (menuLength > 135)
		{
			sprites [0] = new TextLayout (this);
			sprites [0].layoutMode = 7;
			sprites [0].height = 135;
			sprites [1] = new TextLayout (this);
			sprites [1].layoutMode = 8;
			// The thumb shrinks as the menu grows. A menuLength of 200 gives 16470 / 200 = 82,
			// times 3 shifted right by 2 gives 61, plus 5 gives 66.
			sprites [1].height = (16470 / menuLength * 3 >> 2) + 5;
		}

		// reset scroll state
		scrollPos = 0;
		scrollTarget = 0;
		selectedSlot = -1;
		selectColumn = 0;
		awaitingKey = 0;
		// 16 starts the slide-in, which handleInput counts down by 2 per tick.
		slideIn = 16;
		slideOut = 0;
	}


	/**
	 * render the frame to the graphics clipped to (0,0,width,height)
	 */
	public final void paint (final Graphics graphics)
	{
		if (paused)
			return;

		// wait for other drawing to complete
		while (drawing || busy)
			try
			{
				Thread.sleep (5);
			}
			catch (final Exception e)
			{
			}

		// busy guards the shared sprites and scroll state while this frame draws.
		busy = true;

		graphics.setClip (0, 0, 132, 176);

		// advance the random generator
		world.randomInt (2);

		switch (state)
		{
			// loading screen
			case 0:
				// draw the text and progress bar once per request
				if (sprites [0] != null)
				{
					graphics.setColor (0x000000);
					graphics.fillRect (0, 0, 132, 176);
					sprites [0].draw (graphics, (132 - sprites [0].width) >> 1,
							(176 - sprites [0].getLayoutHeight() - 20) >> 1);
					graphics.drawRect (26, (176 + sprites [0].getLayoutHeight() - 16) >> 1, 80, 16);
					// The bar is 77 * progress / 100 pixels wide, i.e. 38 at 50.
					graphics.fillRect (28, ((176 + sprites [0].getLayoutHeight() - 16) >> 1) + 2,
							(80 - 3) * loadProgress / 100, 16 - 3);
					// Clearing this tells showLoadScreen the frame is out. Later paints in state 0
					// draw nothing.
					sprites [0] = null;
				}
				break;

			// splash images
			case 1:
			case 2:
			case 3:
			case 4:
				graphics.setColor (state == 4 ? 0xFFFFFF : state == 2 ? 0x663388 : 0x000000);
				graphics.fillRect (0, 0, 132, 176);
				sprites [0].draw (graphics, (132 - sprites [0].width) >> 1,
						(176 - sprites [0].getLayoutHeight()) >> 1);
				break;

			// title screen
			case 5:
				graphics.setColor (0x000000);
				graphics.fillRect (0, 0, 132, 176);

				graphics.drawImage (logoImage, (132 - logoImage.getWidth()) >> 1,
						(176 - logoImage.getHeight() - sprites [0].getLayoutHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);
				sprites [0].draw (graphics, (132 - sprites [0].width) >> 1,
						(176 + logoImage.getHeight() - sprites [0].getLayoutHeight()) >> 1);
				break;

			// level map
			case 9:
			case 10:
			{
				graphics.setColor (0x000000);
				graphics.fillRect (0, 0, 132, 176);

				sprites [0].draw (graphics, 0, 16);

				final int panelH = sprites [3].getLayoutHeight();
				final int lineH = (font.getHeight() << 1);

				int scrollY;
				// Rounds to the nearest level, so scrollPos 384 gives slot 2.
				final int slot = (scrollPos + 128) >> 8;
				final int slotX = 4 + (92 * (mapLayout [slot * 6] & 255) >> 8);
				final int slotY = 12 + (176 * (mapLayout [slot * 6 + 1] & 255) >> 8);
				final int areaH = (176 - (16 + panelH + 4) - 4) - 4 - lineH;
				// While scrolling, the view moves from level scrollPos >> 8 toward the next level
				// by the low 8 bits. Byte 7 is the next level's y.
				if (scrollPos == scrollTarget)
					scrollY = slotY - (areaH >> 1);
				else
				{
					// interpolate between levels (256 per level)
					final int from = scrollPos >> 8;
					final int fromY = 12 + (176 * (mapLayout [from * 6 + 1] & 255) >> 8);
					scrollY = fromY
							+ ((12 + (176 * (mapLayout [from * 6 + 7] & 255) >> 8) - fromY) * (scrollPos & 255) >> 8)
							- (areaH >> 1);
				}

				// Keeps the view inside the 200-pixel map image.
				if (scrollY < 0)
					scrollY = 0;
				else if (scrollY > (222 - 22) - areaH)
					scrollY = (222 - 22) - areaH;

				graphics.setClip (16, 18, 100, areaH);
				sprites [1].draw (graphics, 16, 18 - scrollY);

				final int writeW = font.stringWidth ("18") + 4;
				final int writeH = font.getHeight() + 4;
				final int blink = stateTicks & 7;

				// blinking frame around the current level
				graphics.setColor (4144959 * (blink > 4 ? 8 - blink : blink));
				graphics.drawRect (16 + slotX - (writeW >> 1) - 1, 17 - scrollY + slotY - (writeH >> 1),
						writeW + 2, writeH + 2);

				// The label is built lazily. update nulls it when the slot changes and every 20
				// ticks, so the label flips between name and code every 20 animTicks.
				if (sprites [2] == null)
				{
					sprites [2] = new TextLayout (this);
					int shown = slot;
					// cleared levels alternate between their name and a code
					if (animTick % 40 >= 20 && slot < levelsCleared)
					{
						// For slot 0: 1 * 39 * 5152 / 100 = 2009. Digits are shown as hundreds,
						// ones, tens, thousands, which gives "(MP0902)".
						final int code = (shown + 1) * (shown + 39) * 5152 / 100;
						sprites [2].layoutText ("(MP" + code / 100 % 10 + "" + code % 10 + ""
								+ code / 10 % 10 + "" + code / 1000 % 10 + ")", 0, 100);
					}
					else
						sprites [2].layoutTextRange (83 + shown, 0, 100);
					// Levels beyond levelsCleared are grey.
					sprites [2].color = slot > levelsCleared ? 0xAAAAAA : 0x000000;
				}

				graphics.setClip (0, 0, 132, 176);
				graphics.setColor (0xBBBBBB);
				graphics.drawLine (12, 22 + areaH, 120, 22 + areaH);
				sprites [2]
						.draw (
								graphics,
								16,
								22
										+ areaH
										+ (((176 - (16 + panelH + 4) - 4) - 4 - areaH - sprites [2].getLayoutHeight()) >> 1));

				graphics.setColor (0x000000);
				graphics.fillRect (0, 176 - sprites [3].getLayoutHeight(), 132,
						sprites [3].getLayoutHeight());
				sprites [3].draw (graphics, (132 - sprites [3].width) >> 1, 176
						- sprites [3].getLayoutHeight());
				
				break;
			}

			// gameplay
			case 0x13:
				world.renderFrame (graphics);
				break;

			// item list
			case 0x17:
				graphics.setColor (0x000000);
				graphics.fillRect (0, 0, 132, 176);

				world.drawInventoryMenu (graphics, false);
				sprites [0].draw (graphics, (132 - sprites [0].width) >> 1, 176 - sprites [0].getLayoutHeight());
				break;

			// ending animation
			case 0x1E:
			{
				graphics.setColor (0x000000);
				graphics.fillRect (0, 0, 132, 176);
				sprites [0].draw (graphics, 6, 28);

				// position, animation and frame of the walking figure
				int walkX;
				int anim;
				int frameTick;
				if (stateTicks < 30)
				{
					// Timeline: the figure walks in at 2.5 pixels per tick until tick 30 (x from
					// -21 to 51) and stands until 390. It then steps to 66, plays animation 54 for
					// 4 ticks and stands until 640 before walking off left. Ticks 648 and 656 show
					// animation 3, when sprites 4 and 5 appear.
					walkX = (stateTicks * 10 >> 2) - 21;
					anim = 10;
					frameTick = stateTicks;
				}
				else if (stateTicks < 390)
				{
					walkX = 54;
					anim = 0;
					frameTick = 0;
				}
				else if (stateTicks < 394)
				{
					walkX = (stateTicks - 390) * 3 + 54;
					anim = 10;
					frameTick = stateTicks - 390;
				}
				else if (stateTicks < 398)
				{
					walkX = 66;
					anim = 54;
					frameTick = stateTicks - 394;
				}
				else if (stateTicks < 640)
				{
					walkX = 66;
					anim = 0;
					frameTick = 0;
				}
				else
				{
					walkX = 66 - ((stateTicks - 640) * 10 >> 2);
					if (stateTicks != 648 && stateTicks != 656)
					{
						anim = 11;
						frameTick = stateTicks;
					}
					else
					{
						anim = 3;
						frameTick = 0;
					}
				}
				// animTable holds 6 bytes per pair of animations. Bytes 4 and 5 are the frame
				// width and height.
				final byte figureW = world.animTable [(anim >> 1) * 6 + 4];
				final byte figureH = world.animTable [(anim >> 1) * 6 + 5];
				graphics.setClip (6 - (figureW >> 1) + walkX, 124 - figureH, figureW, figureH);
				world.drawPlayerSprite (graphics, anim, frameTick, 6 - (figureW >> 1) + walkX, 124 - figureH,
						figureW, figureH);
				graphics.setClip (0, 0, 132, 176);
				graphics.fillRect (0, 0, 6, 176);

				// frame around the scene
				for (int i = 0; i < 3; i++)
				{
					graphics.drawLine (6, 28 + (6 >> i), 126, 28 + (6 >> i));
					graphics.drawLine (6 + (6 >> i), 28, 6 + (6 >> i), 148);
					graphics.drawLine (6, 147 - (6 >> i), 126, 147 - (6 >> i));
					graphics.drawLine (125 - (6 >> i), 28, 125 - (6 >> i), 148);
				}

				final int tint = stateTicks < 640 ? 0x55AA88 : stateTicks < 680 ? 0x559988 : 0x558877;
				// The lid closes one pixel per tick from tick 680 to 700 and stays at 20.
				final int lidY = stateTicks < 680 ? 0 : stateTicks < 700 ? stateTicks - 680 : 20;
				if (lidY > 1)
				{
					graphics.setColor (0x668899);
					graphics.fillRect (92, 86, 20, lidY - 1);
					graphics.setColor (0x557788);
					graphics.drawLine (92, 91, 111, 91);
					graphics.drawLine (92, 99, 111, 99);
					graphics.drawLine (99, 91, 99, 99);
				}

				graphics.setColor (0x224433);
				graphics.drawLine (91, 85 + lidY, 112, 85 + lidY);
				graphics.drawLine (91, 87, 91, 107);
				graphics.drawLine (112, 87, 112, 107);

				graphics.setColor (0x408060 + (tint & 0xF8F8F8) * 6 >> 3);
				graphics.fillRect (92, 86 + lidY, 20, 23 - lidY);

				graphics.setColor (0x204030 + (tint & 0xF8F8F8) * 7 >> 3);
				graphics.fillRect (94, 86 + lidY, 16, 23 - lidY);

				graphics.setColor (tint);
				graphics.fillRect (97, 87 + lidY, 10, 21 - lidY);

				if (stateTicks < 680)
				{
					graphics.setColor ((tint & 0xFCFCFC) * 10 >> 3);

					for (int i = 0; i < 4; i++)
					{
						final int x = 90 + 7 + (i & 1) * 4;
						final int y = 108 - (stateTicks % 6 + (i >> 1) * 6 - (i & 1) * 2) * 2;
						graphics.drawLine (x, y, x, y);
					}
				}

				final int faceX = 90 + 7 + (stateTicks < 398 ? stateTicks >> 1 & 1 : 0);
				final int faceY = 76 + 15 + lidY * 13 / 20;
				sprites [2].draw (graphics, faceX, faceY);

				if (stateTicks < 680)
				{
					graphics.setColor (0x408060 + (tint & 0xFCFCFC) * 6 >> 3);

					for (int i = 0; i < 4; i++)
					{
						final int x = 99 + (i & 1) * 6;
						final int y = 110 - (stateTicks % 6 + (i >> 1) * 6 + (i & 1) * 2) * 2;
						graphics.drawLine (x - 1, y, x - 1, y);
						graphics.drawLine (x + 1, y, x + 1, y);
						graphics.drawLine (x, y - 1, x, y - 1);
						graphics.drawLine (x, y + 1, x, y + 1);
					}
				}

				sprites [1].draw (graphics, 90, 76);

				if (stateTicks < 680)
				{
					for (int i = 0; i < 6; i++)
						if ((i + (stateTicks >> 1)) % 3 == 0)
						{
							graphics.setColor (0xFF0000);
							graphics.drawLine (90 + 4 + i * 3, 113, 90 + 4 + i * 3, 113);
						}
				}

				if (stateTicks > 648)
					sprites [4].draw (graphics, 42, 104);
				if (stateTicks > 656)
					sprites [5].draw (graphics, 25, 108);

				if (sprites [3] != null)
					sprites [3].draw (graphics, 0, 0);

				break;
			}

			// exit
			case 0x1F:
				break;

			// menus
			default:
			{
				final int menuMaxY = 135;
				// Without a scrollbar, items shift 4 pixels right.
				final int bar = sprites [0] == null ? 4 : 0;
				final int menuX = 4 + bar;
				final int menuY = 29;

				// Keeps scrollPos within 0 to menuLength - 1.
				if (scrollPos < 0)
					scrollPos = 0;
				else if (scrollPos >= menuLength)
					scrollPos = menuLength - 1;

				int itemsY = 0;
				if (menuLength > menuMaxY)
				{
					// Maps scrollPos linearly onto the hidden height. sprites [menuData.length / 3
					// + 1] is the last entry's sprite, and its height is left out of the range.
					itemsY = (menuLength - menuMaxY) * scrollPos
							/ (menuLength - sprites [menuData.length / 3 + 1].getLayoutHeight() - 11);
					if (itemsY > menuLength - menuMaxY)
						itemsY = menuLength - menuMaxY;
					itemsY = menuY - itemsY;
				}
				else
					itemsY = menuY + (menuMaxY - menuLength >> 1);

				// animTick grows by 2 per tick. The tiles move 2 pixels per tick, and scrollTiles
				// shifts the grid each time 24 pixels have passed.
				final int tileX = animTick % 24;

				int spriteX;
				int tx = 0;
				int tile = 0;
				int ty = 20;

				// scrolling background tiles
				for (int i = 0; i < 6; i++)
				{
					tx = -tileX;
					for (int j = 0; j < 7; j++)
					{
						graphics.setClip (tx, ty, 24, 24);
						// Tile codes: the high nibble picks the sheet, bits 0-1 the column and
						// bits 2-3 the row of the 24-pixel cell. 0x21 is sheet 2, column 1, row 0.
						graphics.drawImage (world.tileSheets [tileFront [tile] >> 4], tx
								- (tileFront [tile] & 3) * 24,
								ty - ((tileFront [tile] & 0x0C) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
						if (tileBack [tile] != -1)
							graphics.drawImage (world.tileSheets [tileBack [tile] >> 4], tx
									- (tileBack [tile] & 3) * 24,
									ty - ((tileBack [tile] & 0x0C) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
						tile++;
						tx += 24;
					}
					ty += 24;
				}

				// floor strip
				for (int i = -tileX; i < 132; i += 24)
				{
					graphics.setClip (i, 164, 24, 12);
					graphics.drawImage (world.tileSheets [1], i, 164, Graphics.TOP | Graphics.LEFT);
				}

				graphics.setClip (0, 0, 132, 176);
				graphics.setColor (0x112233);
				graphics.drawLine (0, 164, 132, 164);
				graphics.setClip (0, menuY, 132, menuMaxY);

				// slide the menu's items in and out
				int flag = -1;
				selectedSlot = -1;
				int spriteIndex = 0;
				int nextY = 4;

				for (int i = 0; i < menuData.length; i += 3)
				{
					int velocity = 0;
					// slideIn counts 16 down to 0 for the slide-in, and slideOut counts 2 up to
					// 16 for the slide-out. Each row's offset depends on its y, so lower rows
					// start moving later.
					if (slideIn != 0)
						velocity = (nextY + itemsY - menuY) * 132 / 135 - ((8 - slideIn) * 132 >> 3);
					else if (slideOut != 0)
						velocity = (164 - nextY - itemsY) * 132 / 135 - ((8 - slideOut) * 132 >> 3);

					if (velocity < 0)
						velocity = 0;
					int offsetX = velocity * flag;
					if ((menuData [i + 2] & 0xF0) != 0x10)
						flag = -flag;

					// right column items
					if ((menuData [i + 2] & 0xF0) == 0x20)
						offsetX += 64;
					sprites [spriteIndex + 2].draw (graphics, menuX + offsetX
							+ (sprites [spriteIndex + 2].layoutMode == 1 ? (112 - sprites [spriteIndex + 2].width)
									>> 1
									: 0), nextY + itemsY);

					// select the last selectable item above the scroll position in the chosen column
					if (((scrollPos >= nextY) || (selectedSlot == -1))
							&& (menuData [i + 2] & 0x0F) == 5)
					{
						final int rowPos = menuData [i + 2] & 0xF0;
						if ((selectColumn == 1 && rowPos != 0x20) || (selectColumn == 0 && rowPos != 0x10))
						{
							selectedSlot = spriteIndex;
							selectedY = nextY;
						}
					}

					if ((menuData [i + 2] & 0xF0) != 0x10)
						nextY += sprites [spriteIndex + 2].getLayoutHeight() + 4;
					spriteIndex++;
				}

				// set the selected item
				spriteIndex = 0;
				for (int i = 0; i < menuData.length; i += 3)
				{
					sprites [spriteIndex + 2].selected = selectedSlot == spriteIndex;
					spriteIndex++;
				}

				// scrollbar
				if (sprites [0] != null)
				{
					// The scrollbar slides off with the items, by up to 8 pixels.
					final int menuScroll = (slideIn + slideOut) * 8 >> 4;
					sprites [0].draw (graphics, 124 + menuScroll, menuY);

					final int barMax = menuMaxY - 4 - 4 - sprites [1].getLayoutHeight();
					int slide = scrollPos * barMax
							/ (menuLength - sprites [menuData.length / 3 + 1].getLayoutHeight()
									- 8 - 3);
					if (slide > barMax)
						slide = barMax;

					sprites [1].draw (graphics, 124 + menuScroll, menuY + 4 + slide);
				}

				graphics.setClip (0, 0, 132, 176);
				graphics.setColor (0x000000);
				graphics.fillRect (0, 0, 132, logoImage.getHeight());
				graphics.drawImage (logoImage, (132 - logoImage.getWidth()) >> 1, 3,
						Graphics.TOP | Graphics.LEFT);

				// a figure runs along the floor now and then
				if (runnerType != -1)
				{
					final int spriteType = 0x0B;
					// About 4.4 pixels per tick: 2 plus 12 / 5.
					spriteX = (132 - (runnerTick << 1) - (runnerTick * 128 * 24 >> 8) / 5);
					final byte runnerW = world.animTable [(spriteType >> 1) * 6 + 4];
					final byte runnerH = world.animTable [(spriteType >> 1) * 6 + 5];
					graphics.setClip (spriteX, 164 - runnerH, runnerW, runnerH);
					world.drawPlayerSprite (graphics, spriteType, runnerTick, spriteX, 164 - runnerH, runnerW,
							runnerH);

					// stop once it has left the screen
					if (spriteX < -runnerW)
						runnerType = -1;
				}
				
				break;
			}
		}

		graphics.setClip (0, 0, 132, 176);

		graphics.setColor (0xFFFF00);
		busy = false;

		// vibrate unless vibration is switched off
		if ((saveFlags & 4) == 0 && vibrateTicks != -1)
		{
			// A 400 ms vibration starts on the first frame after vibrateTicks is set to 0 and is
			// stopped once the counter passes 4.
			if (vibrateTicks++ == 0)
				display.vibrate (400);
			else if (vibrateTicks > 4)
			{
				display.vibrate (0);
				vibrateTicks = -1;
			}
		}
	}


	/**
	 * update game logic and resource loading (10 frames per second)
	 */
	public final void update ()
	{
		if (paused)
			return;
		stateTicks++;

		// the unlock code typed in keyPressed runs here, once its white frame is out
		if (world.cheatUnlockLevels && !world.cheatMessagePending)
		{
			world.cheatUnlockLevels = false;
			initGame();
		}

		switch (state)
		{
			// loading screen
			case 0:
				// Waiting 2 ticks gives the first loading screen time to paint.
				if (stateTicks >= 2)
				{
					showLoadScreen (2);
					world.loadAssets (1);

					showLoadScreen (75);

					// read from the RMS
					boolean loaded = false;
					try
					{
						RecordStore store = RecordStore.openRecordStore ("TombRaider3", false);
						final ByteArrayInputStream stream = new ByteArrayInputStream (store.getRecord (1));
						store.closeRecordStore();
						// Only a version-0 save is read. The field order must match saveGame.
						if (stream.read() == 0)
						{
							saveFlags = (byte) stream.read();
							stream.read (keyBindings);
							levelsCleared = (byte) stream.read();
							for (int i = 0; i < 14; i++)
								levelHealth [i] = (short) (((stream.read() & 255) << 8) | (stream.read() & 255));
							stream.read (levelAmmoKind);
							stream.read (levelAmmo);
							stream.read (levelInventory);
							bestTime = ((stream.read() & 255) << 8) | (stream.read() & 255);
							stream.read (world.collectedFlags);
							loaded = true;
						}
						stream.close();
					}
					catch (final Exception e)
					{
					}

					// reset the tick task's timer
					frameTask.elapsedMillis = 0;

					// no save found: default key bindings and collected flags
					if (!loaded)
					{
						// Default key bindings, 7 bytes.
						keyBindings = readBytes (46392, 7);
						// Bits 0 and 1, so items 0 and 1 start collected.
						world.collectedFlags [0] = 3;
					}

					loadText (1);

					logoImage = loadImage (21399, 808);
					tileFront = new byte [7 * 6];
					tileBack = new byte [7 * 6];

					// scroll 7 times to fill the screen
					for (int i = 0; i < 7; i++)
						scrollTiles();

					frameImage = loadImage (42183, 144);
					// 6 bytes for each of the 15 levels.
					mapLayout = readBytes (46399, 15 * 6);

					showLoadScreen (100);

					setState (2);
				}
				break;

			// splash images and title screen
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// states time out by themselves or on a key press
				if (stateTicks > 30 || pollKey() != -1)
					setState (state + 1);
				break;

			case 7:
				final int sel = handleInput();
				if (sel == 1)
				{
					world.stageIndex = 0;
					world.training = true;

					// Redirects entry 1's target to gameplay (19) before the slide-out.
					menuData [sel * 3 + 1] = 19;
					slideOut = 2;
				}
				break;

			// level map
			case 9:
			case 10:
				if (slideIn == 0 && scrollTarget == scrollPos)
				{
					// The checks on scrollPos keep the map between level 0 and level 14.
					if (scrollPos != 0
							&& (keyPressed [0x0E] || keyPressed [0x0C]
									|| keyPressed [keyBindings [2]] || keyPressed [keyBindings [0]]))
						scrollTarget -= 256;
					else if (scrollPos != 14 * 256
							&& (keyPressed [0x0F] || keyPressed [0x0D]
									|| keyPressed [keyBindings [3]] || keyPressed [keyBindings [1]]))
						scrollTarget += 256;

					// select the level
					else if (scrollPos <= (levelsCleared << 8)
							&& (keyPressed [0x10] || keyPressed [keyBindings [4]]))
					{
						// Levels up to the first uncleared one can be chosen. stageIndex is
						// 1-based, and 0 is the separate run started from menus 7 and 11.
						world.stageIndex = (scrollPos >> 8) + 1;
						// restore the state stored at the end of the previous level
						if (world.stageIndex != 1)
						{
							// The state saved on finishing level stageIndex - 1 is kept at index
							// stageIndex - 2.
							System.arraycopy (levelInventory, (world.stageIndex - 2) * 32, world.inventory,
									0, 32);
							world.health = levelHealth [world.stageIndex - 2];
							world.ammoCount = levelAmmo [world.stageIndex - 2];
							world.ammoKind = levelAmmoKind [world.stageIndex - 2];
						}
						world.training = false;

						world.replaying = (state == 10);

						// Replaying an older level from state 9 goes through menu 26 first. State
						// 10 and the newest level start play directly.
						setState ((!world.replaying && world.stageIndex != (levelsCleared + 1)) ? 26
								: 19);
					}
				}
				// abort a scroll
				else if (slideIn != 0 && pollKey() != -1)
				{
					// Ends the scroll and forces the label to be rebuilt.
					scrollPos = scrollTarget;
					sprites [2] = null;
				}

				if (state == 9 || state == 10)
				{
					if (scrollTarget != scrollPos)
					{
						final int lastPos = scrollPos;
						// 64 per tick, so 4 ticks per level.
						scrollPos += scrollTarget > scrollPos ? 64 : -64;
						if (scrollPos + 128 >> 8 != lastPos + 128 >> 8)
						{
							sprites [2] = null;
							animTick = 0;
						}
					}
					else
					{
						slideIn = 0;

						// rebuild the level label every 20 ticks
						animTick++;
						if (animTick % 20 == 0)
						{
							sprites [2] = null;
						}
					}

					if (keyPressed [keyBindings [6]])
						setState (8);
				}
				break;

			case 0x0B:
				if (handleInput() != -1)
				{
					world.stageIndex = 0;
					world.training = false;
					setState (19);
				}
				break;

			// settings
			case 0x0D:
				int row = 0;
				int choice = handleInput();

				if (choice != -1)
				{
					// toggle the music flag
					if (choice == row++)
					{
						if ((saveFlags & 2) != 0)
							saveFlags &= ~0x02;
						else
							saveFlags |= 2;

						menuData [choice * 3 + 1] = 0x0D;
						slideOut = 2;
						saveGame();
					}

					// toggle the vibration flag
					if (choice == row++)
					{
						if ((saveFlags & 4) != 0)
							saveFlags &= ~0x04;
						else
							saveFlags |= 4;

						menuData [choice * 3 + 1] = 0x0D;
						slideOut = 2;
						saveGame();
					}

					row++;
				}
				break;

			// key bindings
			case 0x0E:
				// waiting for a key for the selected slot
				if (awaitingKey == 1)
				{
					int keyValue = -1;

					// Only keys 0 to 11 can be bound, and keyChars has one character for each.
					for (int i = 0; i < 0x0C; i++)
						if (keyPressed [i])
							keyValue = i;
					if (keyValue != -1)
					{
						// a slot already using this key gets the old key of the selected slot
						for (int i = 0; i < 7; i++)
							if (i != selectedSlot && keyBindings [i] == keyValue)
							{
								// Swapping keeps all seven bindings distinct.
								keyBindings [i] = keyBindings [selectedSlot];

								// update label
								setSlotText (i, false);
							}

						keyBindings [selectedSlot] = (byte) keyValue;
						setSlotText (selectedSlot, false);
						awaitingKey = 0;

						// clear keys
						pollKey();
						dirtyMenu = true;
					}
				}
				else
				{
					choice = handleInput();
					if (choice != -1)
					{
						if (choice == 8)
						{
							// keep scroll pos when resetting
							final int savedPos = scrollPos;
							final int savedTarget = scrollTarget;

							// default key bindings
							keyBindings = readBytes (46392, 7);
							dirtyMenu = true;
							// Rebuilds the labels. layoutMenu resets scrolling, so it is restored
							// afterwards.
							setState (state);
							scrollPos = savedPos;
							scrollTarget = savedTarget;
						}
						else
						{
							setSlotText (selectedSlot, true);
							awaitingKey = 1;

							// clear stray keys
							pollKey();
						}
					}
				}
				break;

			// gameplay
			case 0x13:
				world.updateGame();

				// A transitionPhase of 0x14 or more ends the run.
				if (world.transitionPhase >= 0x14)
				{
					final boolean alive = world.health > 0;

					if (alive)
					{
						// In stage 0, a bestTime of 0 means there is none yet. An
						// equal or slower time goes to 0x19, and a better one is stored and goes
						// to 0x18.
						if (world.stageIndex == 0)
						{
							if (world.training)
							{
								saveFlags |= 8;
								setState (8);
							}
							else if (bestTime != 0 && world.elapsedTicks >= bestTime)
								setState (0x19);
							else
							{
								// store the new best time
								bestTime = world.elapsedTicks;
								saveGame();

								setState (0x18);
							}
						}
						else
						{
							// the level's required item, if any, must be in the inventory
							boolean hasItem = true;
							if (world.pendingItem != -1)
							{
								hasItem = false;
								for (int i = 0; i < 32; i++)
									if (world.inventory [i] == world.pendingItem)
										hasItem = true;
							}

							if (hasItem)
							{
								if (world.replaying)
								{
									setState (0x0A);
									scrollPos = (world.stageIndex - 1) << 8;
									scrollTarget = scrollPos;
								}
								// all levels done
								else if (++levelsCleared == 15)
									setState (30);
								// level complete
								else
								{
									// store the state for the next level
									System.arraycopy (world.inventory, 0, levelInventory,
											(world.stageIndex - 1) * 32, 32);
									// Slot stageIndex - 1 is what the next level restores.
									levelHealth [world.stageIndex - 1] = (short) world.health;
									levelAmmo [world.stageIndex - 1] = (byte) world.ammoCount;
									levelAmmoKind [world.stageIndex - 1] = (byte) world.ammoKind;

									setState (0x09);
									// levelsCleared now equals stageIndex. The map starts on the
									// finished level and scrolls to the next one, the target
									// setState chose.
									scrollPos = ((levelsCleared - 1) << 8);
								}
							}
							else
								setState (0x1B);
						}
					}
					// failed level
					else
						setState (world.training && world.stageIndex == 0 ? 6 : 29);

					// Saved after every run end, failures included.
					saveGame();
					break;
				}
				if (keyPressed [keyBindings [6]])
					setState (20);
				break;

			// pause menu
			case 20:
				// A result of 0 resumes by setting state directly, so the level is not reloaded.
				if (handleInput() == 0)
				{
					// resume play
					state = 0x13;
					// clear keys
					pollKey();
				}
				break;

			// item list
			case 0x17:
				if (world.handleInventoryNav())
				{
					world.dialog = null;
					setState (6);
				}
				break;

			case 0x1A:
				choice = handleInput();
				if (choice == 2)
				{
					// Rolls progress back, so finishing this level raises levelsCleared to
					// stageIndex again.
					levelsCleared = (byte) (world.stageIndex - 1);
					saveGame();
					setState (0x13);
					break;
				}
				if (choice == 1)
				{
					setState (0x09);
					scrollPos = (world.stageIndex - 1) << 8;
					scrollTarget = scrollPos;
				}
				break;

			case 0x1B:
			case 0x1D:
				choice = handleInput();
				if (state == 0x1B && choice == 1)
				{
					// resume the level
					world.transitionPhase = 0;
					world.transitionTimer = 0;
					state = 0x13;
					break;
				}
				if (choice != -1)
				{
					// restore the state stored at the end of the previous level
					if (world.stageIndex > 1)
					{
						System.arraycopy (levelInventory, (world.stageIndex - 2) * 32, world.inventory, 0, 32);
						world.health = levelHealth [world.stageIndex - 2];
						world.ammoCount = levelAmmo [world.stageIndex - 2];
						world.ammoKind = levelAmmoKind [world.stageIndex - 2];
					}
					menuData [choice * 3 + 1] = 19;
					slideOut = 2;
				}
				break;

			// ending animation
			case 0x1E:
				if (stateTicks == 30)
				{
					sprites [3] = new TextLayout (this);
					sprites [3].layoutTextRange (76, 3, 96);
					break;
				}
				if (stateTicks == 150)
				{
					sprites [3] = new TextLayout (this);
					sprites [3].layoutTextRange (77, 2, 100);
					break;
				}
				if (stateTicks == 270)
				{
					sprites [3] = new TextLayout (this);
					sprites [3].layoutTextRange (78, 2, 100);
					break;
				}
				if (stateTicks == 400)
				{
					sprites [3] = new TextLayout (this);
					sprites [3].layoutTextRange (79, 3, 96);
					break;
				}
				if (stateTicks == 520)
				{
					sprites [3] = new TextLayout (this);
					sprites [3].layoutTextRange (80, 2, 100);
					break;
				}
				// Each text is dropped 5 ticks before the next appears: at 145, 265, 385, 515 and
				// 635.
				if (stateTicks != 145 && stateTicks != 265 && stateTicks != 385 && stateTicks != 515
						&& stateTicks != 635)
				{
					// fade the current text in over 120 ticks
					if (sprites [3] != null)
					{
						// shownTicks counts ticks since the text appeared, so scrollFraction reaches
						// 256 after 120 ticks.
						sprites [3].scrollFraction = (++sprites [3].shownTicks << 8) / 120;
						break;
					}
					// Only reached with no text showing. State 28 follows once the last text is
					// gone and 72 seconds have passed.
					if (stateTicks > 720)
						setState (28);
					break;
				}
				sprites [3] = null;
				break;

			// exit
			case 0x1F:
				destroyApp (true);
				break;

			default:
				handleInput();
				break;
		}
	}


	/**
	 * @return the selected index (0+) if any
	 */
	public final int handleInput ()
	{
		int result = -1;

		// a figure starts running along the floor now and then
		if (runnerType != -1)
			runnerTick++;
		else if (world.randomInt (0x40) == 0x20)
		{
			runnerTick = 0;
			runnerType = world.randomInt (4);
		}

		// scroll the background tiles
		animTick += 2;
		if ((animTick % 24) < 2)
			scrollTiles();

		// update sliding in and out
		if (slideIn != 0)
			slideIn -= 2;
		else if (slideOut != 0)
		{
			slideOut += 2;
			// At 16 the slide-out is complete and the selected entry's target state starts. update
			// may rewrite that target first.
			if (slideOut == 16)
				setState (menuData [selectedSlot * 3 + 1]);
		}
		else
		{
			// make a selection
			if ((keyPressed [keyBindings [4]] || keyPressed [0x10] || keyPressed [0x12])
					&& selectedSlot != -1)
			{
				// items with a target state slide out, others are returned
				if (menuData [selectedSlot * 3 + 1] != -1)
					slideOut = 2;
				else
					result = selectedSlot;
				return result;
			}

			// up and down change the selection
			int direction = 0;
			if (keyPressed [keyBindings [0]] || keyPressed [0x0C])
				direction--;
			if (keyPressed [keyBindings [1]] || keyPressed [0x0D])
				direction++;

			if (direction != 0)
			{
				// The search runs only when the menu is short or the selection is on screen, and
				// it gives up 88 pixels away.
				boolean found = false;
				// look for the next selectable item near the current one
				if (menuLength < 135
						|| (selectedSlot != -1 && (scrollPos >= selectedY - 16 && scrollPos <= selectedY
								+ sprites [selectedSlot + 2].getLayoutHeight() + 16 + 4)))
				{
					int tryY = selectedY;
					int trySlot = selectedSlot;

					while (trySlot >= 0 && trySlot < menuData.length / 3 && !found
							&& tryY > selectedY - 88 && tryY < selectedY + 88)
					{
						if (direction == -1)
						{
							// Moving up, right-column entries add no height, since they share a
							// row with the entry before them. Moving down, entries marked 0x10 add
							// none.
							if ((menuData [trySlot * 3 + 2] & 0xF0) != 0x20)
								tryY -= sprites [trySlot + 2].getLayoutHeight() + 4;
						}
						else if ((menuData [trySlot * 3 + 2] & 0xF0) != 0x10)
							tryY += sprites [trySlot + 2].getLayoutHeight() + 4;

						trySlot += direction;
						if (trySlot >= 0 && trySlot < menuData.length / 3 && !found
								&& tryY > selectedY - 88 && tryY < selectedY + 88)
							found = (menuData [trySlot * 3 + 2] & 0x0F) == 0x05 && tryY != selectedY;
					}

					if (found)
						scrollTarget = tryY;
				}

				// otherwise just scroll
				if (!found)
					scrollTarget = scrollPos + 12 * direction;
			}

			// Long menus scroll at most 12 per tick. Short ones jump at once and clear the keys,
			// so one press moves one step.
			if (menuLength > 135)
			{
				// scroll at most 12 per tick
				if (scrollTarget > scrollPos)
				{
					if (scrollTarget > scrollPos + 12)
						scrollPos += 12;
					else
						scrollPos = scrollTarget;
				}
				else if (scrollTarget < scrollPos)
				{
					if (scrollTarget < scrollPos - 12)
						scrollPos -= 12;
					else
						scrollPos = scrollTarget;
				}
			}
			else if (scrollTarget != scrollPos)
			{
				scrollPos = scrollTarget;
				pollKey();
			}

			// select the right column
			if (keyPressed [keyBindings [2]] || keyPressed [0x0E])
				selectColumn = 1;
			// select the left column
			if (keyPressed [keyBindings [3]] || keyPressed [0x0F])
				selectColumn = 0;
		}

		// -1 when nothing was chosen or the chosen entry has a target state.
		return result;
	}


	/**
	 * create an image from a block of the resource data
	 */
	public final Image loadImage (final int offset, final int length)
	{
		return Image.createImage (readBytes (offset, length), 0, length);
	}


	/**
	 * read a block of data from the resource banks, loading the bank that holds it
	 */
	public final byte [] readBytes (final int offset, final int length)
	{
		final byte [] result = new byte [length];

		// Only a change of bank triggers a reload, and the previous bank is dropped, so at most
		// one bank is held at a time.
		for (int i = 0; i < bankOffsets.length; i += 2)
			if (offset >= bankOffsets [i] && offset < bankOffsets [i + 1] && bankIndex != i / 2)
				loadBank (i / 2);
		// The whole block must lie inside one bank. The copy starts at offset minus that bank's
		// start, so offset 22207 reads from byte 2265 of bank 1, and a block that crosses a bank
		// end throws.
		System.arraycopy (bankData, offset - bankOffsets [bankIndex * 2], result, 0, length);

		return result;
	}


	/**
	 * reads a block of shorts from the resource file
	 */
	public final short [] readShorts (final int offset, final int length)
	{
		final byte [] data = readBytes (offset, length);
		final short [] result = new short [length >> 1];
		// The length is in bytes and must be even. Bytes 0x01 0x02 give 258.
		for (int i = 0; i < length; i += 2)
		{
			// read big-endian
			result [i >> 1] = (short) (((data [i] & 0xFF) << 8) + (data [i + 1] & 0xFF));
		}
		return result;
	}


	/**
	 * reads a block of ints from the resource file
	 */
	public final int [] readInts (final int offset, final int length)
	{
		final byte [] data = readBytes (offset, length);
		final int [] result = new int [length >> 2];
		// The length is in bytes and must be a multiple of 4.
		for (int i = 0; i < length; i += 4)
			// read big-endian
			result [i >> 2] = ((data [i] & 0xFF) << 24) + ((data [i + 1] & 0xFF) << 16)
					+ ((data [i + 2] & 0xFF) << 8) + (data [i + 3] & 0xFF);
		return result;
	}
	
	
	/**
	 * create a blank mutable image and collect garbage
	 */
	public final Image createBlankImage (final int width, final int height)
	{
		final Image image = Image.createImage (width, height);
		System.gc();
		return image;
	}


	/**
	 * return a range of bytes with each "%N" replaced by the given bytes
	 */
	public final byte [] substituteTemplate (final byte [] data, final int offset, final int endOffset,
			final byte [] replacement)
	{
		final int length = endOffset - offset;
		// The range must hold exactly one "%N". Two template bytes go out and the replacement goes
		// in, so an 8-byte range with a 3-byte replacement gives 9 bytes.
		final byte [] result = new byte [length - 2 + replacement.length];
		int outOffset = 0;
		int i;
		for (i = 0; i < length; i++)
		{
			// The i != length - 1 check keeps a trailing '%' from reading past the range.
			if (i != length - 1 && data [offset + i] == '%' && data [offset + i + 1] == 'N')
			{
				// found a replacement
				System.arraycopy (replacement, 0, result, outOffset, replacement.length);
				outOffset += replacement.length;
				i++;
			}
			else
				// simple copy
				result [outOffset++] = data [offset + i];
		}

		return result;
	}


	/**
	 * replace each "%K" followed by a digit with the character of that key binding
	 */
	public final char [] expandKeys (final char [] text)
	{
		char [] current = text;
		for (int i = 0; i < current.length; i++)
			if (i < current.length - 2 && current [i] == '%' && current [i + 1] == 'K')
			{
				// Each "%K" plus its digit (3 chars) becomes one char, so the array shrinks by 2
				// per match. "%K4" turns into the character of key binding 4.
				final char [] expanded = new char [current.length - 2];
				if (i != 0)
					System.arraycopy (current, 0, expanded, 0, i);
				// look up the key binding
				expanded [i] = keyChars.charAt (keyBindings [current [i + 2] - '0']);
				if (i != current.length - 3)
					System.arraycopy (current, i + 3, expanded, i + 1, current.length - i - 3);
				current = expanded;
			}

		return current;
	}


	/**
	 * unlock all levels with default stored state
	 */
	public final void initGame ()
	{
		// Fills every level from levelsCleared to 13 with starting state: health 1024, ammo kind -1,
		// ammo 0, and slots 0 to 8 holding items 2 to 10. levelsCleared ends at 14, so all 15
		// levels can be chosen on the map.
		while (levelsCleared < 14)
		{
			levelHealth [levelsCleared] = 1024;
			levelAmmoKind [levelsCleared] = -1;
			levelAmmo [levelsCleared] = 0;
			for (int j = 0; j < 32; j++)
				if (2 + j < 11)
					levelInventory [levelsCleared * 32 + j] = (byte) (2 + j);
			levelsCleared++;
		}

		// Bit 8 makes the extra main-menu entry selectable, and setState rebuilds the current view
		// with it.
		saveFlags |= 8;
		setState (state);
		saveGame();
	}
}
