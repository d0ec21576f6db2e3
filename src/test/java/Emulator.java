import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator, as the README's start command does in
 * a window, and types on the phone's keys through the host's own key path.
 */
public class Emulator
{
	public static GameMIDlet start () throws Exception
	{
		Headless.main (new String [] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice",
				"132", "176", "--propertiesjad", "game.jad", "GameMIDlet"});
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet ();
	}

	/** starts the MIDlet and skips the splash screens up to the main menu */
	public static GameMIDlet toMainMenu () throws Exception
	{
		return skipToMenu (start ());
	}

	/** exits through the main menu's Exit and Yes, then starts the MIDlet again on the same record store */
	public static GameMIDlet restart (final GameMIDlet midlet) throws Exception
	{
		choose (midlet, 5);
		choose (midlet, 2);
		assertTrue (waitFor (() -> midlet.state == 31 && midlet.timer != null && midlet.paused, 5000));
		((Common) MIDletBridge.getMicroEmulator ()).initMIDlet (true);
		return skipToMenu ((GameMIDlet) MIDletBridge.getCurrentMIDlet ());
	}

	public static GameMIDlet skipToMenu (final GameMIDlet midlet) throws Exception
	{
		assertTrue (waitFor (() -> midlet.state >= 2, 20000));
		for (int i = 0; i < 10 && midlet.state < 6; i++)
			press (midlet, '5');
		ready (midlet, 6);
		return midlet;
	}

	/** in the main menu: types the unlock code and opens the map, which scrolls to the 15th level */
	public static void unlockAndOpenMap (final GameMIDlet midlet) throws Exception
	{
		type (midlet, "860620");
		ready (midlet, 6);
		choose (midlet, 1);
		choose (midlet, 1);
		assertTrue (waitFor (() -> midlet.state == 9 && midlet.scrollPos == 14 * 256 && midlet.slideIn == 0, 10000));
	}

	/** from the main menu, starts the training hall (stage 0 with training set) and closes its dialog */
	public static GameMIDlet training () throws Exception
	{
		final GameMIDlet midlet = toMainMenu ();
		choose (midlet, 0);
		choose (midlet, 1);
		assertTrue (waitFor (() -> midlet.state == 19 && midlet.world.dialog != null, 10000));
		dismiss (midlet);
		return midlet;
	}

	/** in the training hall: pulls the lever in the closed room, then goes out through the exit door */
	public static void finishTraining (final GameMIDlet midlet) throws Exception
	{
		put (midlet, 129, 2560, 0);
		press (midlet, '5');
		assertTrue (waitFor (() -> midlet.world.switchStates [0] == 1 && midlet.world.cameraLockTimer == -1, 5000));
		leave (midlet, 134);
	}

	/** stands in the door at the cell and goes through it with up */
	public static void leave (final GameMIDlet midlet, final int cell) throws Exception
	{
		put (midlet, cell, midlet.world.playerY, 0);
		press (midlet, '2');
		assertTrue (waitFor (() -> midlet.world.transitionPhase != 0, 3000));
	}

	/** closes the message box in play with a key, once it takes keys */
	public static void dismiss (final GameMIDlet midlet) throws Exception
	{
		assertTrue (waitFor (() -> midlet.world.dialog != null && midlet.world.dialog.shownTicks > 5, 5000));
		press (midlet, '5');
		assertTrue (waitFor (() -> midlet.world.dialog == null, 2000));
	}

	/** puts the player standing unarmed on map actor 0 at the centre of a half-tile cell, feet at y */
	public static void put (final GameMIDlet midlet, final int cell, final int y, final int facing)
	{
		synchronized (midlet.frameTask)
		{
			final GameCanvas world = midlet.world;
			world.playerActor = 0;
			world.playerX = cell * 128 + 64;
			world.playerY = y;
			world.playerState = world.nextState = facing;
			world.animFrame = world.pushX = world.pushY = world.pendingDy = 0;
			world.weaponDrawn = false;
			world.cameraX = -10000;
			world.updateCamera ();
		}
	}

	/** holds a key down until the check holds, for 8 seconds at most */
	public static void holdUntil (final GameMIDlet midlet, final int key, final java.util.function.BooleanSupplier check)
			throws InterruptedException
	{
		final int code = key >= '#' ? key : midlet.world.getKeyCode (key);
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyPressed (code);
		final boolean held = waitFor (check, 8000);
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyReleased (code);
		assertTrue (held);
		Thread.sleep (150);
	}

	/** waits up to the given milliseconds for the check to hold */
	public static boolean waitFor (final java.util.function.BooleanSupplier check, final long millis)
			throws InterruptedException
	{
		final long end = System.currentTimeMillis () + millis;
		while (!check.getAsBoolean ())
		{
			if (System.currentTimeMillis () > end)
				return false;
			Thread.sleep (20);
		}
		return true;
	}

	/** waits until the menu of the given state has slid in and takes keys */
	public static void ready (final GameMIDlet midlet, final int state) throws InterruptedException
	{
		assertTrue ("state " + state, waitFor (() -> midlet.state == state
				&& midlet.slideIn == 0 && midlet.slideOut == 0 && midlet.selectedSlot != -1, 5000));
	}

	/** moves the menu's selection to the entry with up and down, then selects it */
	public static void choose (final GameMIDlet midlet, final int entry) throws InterruptedException
	{
		ready (midlet, midlet.state);
		for (int i = 0; i < 12 && midlet.selectedSlot != entry; i++)
		{
			press (midlet, midlet.selectedSlot < entry ? Canvas.DOWN : Canvas.UP);
			waitFor (() -> midlet.scrollPos == midlet.scrollTarget, 3000);
			Thread.sleep (200);
		}
		assertEquals (entry, midlet.selectedSlot);
		press (midlet, Canvas.FIRE);
		// an entry with a target state slides out first
		waitFor (() -> midlet.slideOut == 0, 3000);
	}

	/** the text that a sprite of the current state shows */
	public static String text (final GameMIDlet midlet, final int sprite)
	{
		return new String (midlet.sprites [sprite].chars);
	}

	/** presses and releases a key: a character such as '5' or '#', or a game action such as Canvas.UP */
	public static void press (final GameMIDlet midlet, final int key) throws InterruptedException
	{
		final int code = key >= '#' ? key : midlet.world.getKeyCode (key);
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyPressed (code);
		Thread.sleep (60);
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().keyReleased (code);
		Thread.sleep (160);
	}

	/** types the keys one after another */
	public static void type (final GameMIDlet midlet, final String keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length (); i++)
			press (midlet, keys.charAt (i));
	}
}
