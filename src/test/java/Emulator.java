import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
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
