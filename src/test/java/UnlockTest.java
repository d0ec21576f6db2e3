import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The code 860620 in the main menu opens all levels and the campaign entry; Exit saves and ends the MIDlet. */
public class UnlockTest
{
	@Test
	public void unlocksAllLevelsAndExitSavesThem () throws Exception
	{
		GameMIDlet midlet = Emulator.toMainMenu ();
		assertEquals (6, midlet.menuData [5]);
		Emulator.type (midlet, "860620");
		final GameMIDlet unlocked = midlet;
		assertTrue (Emulator.waitFor (() -> unlocked.levelsCleared == 14, 2000));
		Emulator.ready (midlet, 6);
		assertEquals (5, midlet.menuData [5]);

		midlet = Emulator.restart (midlet);
		assertEquals (14, midlet.levelsCleared);
		assertEquals (8, midlet.saveFlags & 8);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 8);
	}
}
