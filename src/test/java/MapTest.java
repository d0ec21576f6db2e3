import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The map shows the 15 levels with names and codes, scrolls over the open ones, and the back key leaves it. */
public class MapTest
{
	@Test
	public void scrollsOverTheOpenLevels () throws Exception
	{
		final GameMIDlet midlet = Emulator.toMainMenu ();
		// the map opens on the newest level, the 15th
		Emulator.unlockAndOpenMap (midlet);
		assertTrue (Emulator.waitFor (() -> midlet.sprites [2] != null, 3000));
		assertEquals ("Last Vault", Emulator.text (midlet, 2));

		Emulator.press (midlet, Canvas.LEFT);
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 13 * 256 && midlet.sprites [2] != null, 3000));
		assertEquals ("Deep Forge", Emulator.text (midlet, 2));
		// a cleared level shows its code by turns with its name
		assertTrue (Emulator.waitFor (() -> midlet.sprites [2] != null && Emulator.text (midlet, 2).startsWith ("(MP"), 6000));
		assertEquals ("(MP5607)", Emulator.text (midlet, 2));
		// the last level is the end of the map
		Emulator.press (midlet, Canvas.RIGHT);
		Emulator.press (midlet, Canvas.RIGHT);
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 14 * 256, 3000));
		Thread.sleep (500);
		assertEquals (14 * 256, midlet.scrollTarget);

		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 8);
	}
}
