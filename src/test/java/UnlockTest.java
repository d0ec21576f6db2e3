import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The code 860620 on both maps (10 and 9) and in the main menu opens all levels and the campaign
 * entry, and the map goes on taking keys; Exit saves and ends the MIDlet.
 */
public class UnlockTest
{
	/** on the map of the state: types the code, which draws the map anew, and scrolls with 4 and 6 */
	static void unlockOnMap (final GameMIDlet midlet, final int state) throws Exception
	{
		assertTrue (Emulator.waitFor (() -> midlet.state == state && midlet.slideIn == 0, 10000));
		assertEquals (0, midlet.levelsCleared);
		Emulator.type (midlet, "860620");
		// the map scrolls to the newest level
		assertTrue (Emulator.waitFor (() -> midlet.levelsCleared == 14 && midlet.state == state
				&& midlet.scrollPos == 14 * 256 && midlet.slideIn == 0, 10000));
		Emulator.press (midlet, '4');
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 13 * 256, 3000));
		Emulator.press (midlet, '6');
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 14 * 256, 3000));
	}

	@Test
	public void unlocksAllLevelsAndExitSavesThem () throws Exception
	{
		GameMIDlet midlet = Emulator.toMainMenu ();
		assertEquals (6, midlet.menuData [5]);
		// the replay map, from Extras
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 2);
		unlockOnMap (midlet, 10);
		Emulator.press (midlet, '5');
		CampaignTest.start (midlet, 15);
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 6);
		assertEquals (5, midlet.menuData [5]);

		midlet = Emulator.restart (midlet);
		assertEquals (14, midlet.levelsCleared);
		assertEquals (8, midlet.saveFlags & 8);

		// closes the levels again, as a replay does, to type the code where fewer are open
		midlet.levelsCleared = 0;
		Emulator.type (midlet, "860620");
		final GameMIDlet unlocked = midlet;
		assertTrue (Emulator.waitFor (() -> unlocked.levelsCleared == 14, 2000));
		Emulator.ready (midlet, 6);

		Emulator.choose (midlet, 1);
		midlet.levelsCleared = 0;
		Emulator.choose (midlet, 1);
		unlockOnMap (midlet, 9);
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 8);
	}
}
