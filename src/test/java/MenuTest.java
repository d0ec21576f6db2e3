import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up through the loading screen and splashes to the main menu, and a walk through the menus. */
public class MenuTest
{
	@Test
	public void startsUpAndWalksEveryMenuAndBack () throws Exception
	{
		final GameMIDlet midlet = Emulator.start ();
		assertTrue (Emulator.waitFor (() -> midlet.state == 2, 20000));
		assertEquals (100, midlet.loadProgress);
		for (int state = 3; state <= 6; state++)
		{
			Emulator.press (midlet, '5');
			final int next = state;
			assertTrue (Emulator.waitFor (() -> midlet.state == next, 2000));
		}
		Emulator.ready (midlet, 6);
		assertNotNull (midlet.logoImage);
		final int tick = midlet.animTick;
		assertTrue (Emulator.waitFor (() -> midlet.animTick > tick + 24, 3000));
		assertEquals ("Training", Emulator.text (midlet, 2));
		assertEquals ("Exit", Emulator.text (midlet, 7));

		// the campaign entry is greyed until training is done: down skips it
		Emulator.press (midlet, javax.microedition.lcdui.Canvas.DOWN);
		assertTrue (Emulator.waitFor (() -> midlet.selectedSlot == 2, 2000));

		// entry to choose in each menu on the way, and the state it opens
		final int [] walk = new int []
		{
			0, 7, 2, 6,
			2, 12, 0, 11, 3, 12, 3, 6,
			3, 16, 0, 13, 2, 16, 1, 14, 9, 16, 2, 6,
			4, 17, 0, 15, 4, 17, 1, 18, 1, 22, 2, 18, 2, 17, 2, 6,
			5, 21, 3, 6,
		};
		for (int i = 0; i < walk.length; i += 2)
		{
			if (midlet.state == 14)
			{
				// the key bindings menu is long, has a scrollbar and scrolls down to its last entry
				assertNotNull (midlet.sprites [0]);
				assertEquals (0, midlet.scrollPos);
				for (int j = 0; j < 12 && midlet.selectedSlot != 9; j++)
					Emulator.press (midlet, javax.microedition.lcdui.Canvas.DOWN);
				assertTrue (Emulator.waitFor (() -> midlet.scrollPos > 0 && midlet.selectedSlot == 9, 3000));
			}
			Emulator.choose (midlet, walk [i]);
			Emulator.ready (midlet, walk [i + 1]);
		}
	}
}
