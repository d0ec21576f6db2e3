import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The code 860620 in the main menu and on both maps (9 and 10) opens all levels and the campaign
 * entry, and the map goes on taking keys; Exit saves and ends the MIDlet.
 */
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

		Emulator.choose (midlet, 1);
		for (int map = 9; map <= 10; map++)
		{
			// closes the levels again, as a replay does, to reach a map with one level open
			midlet.levelsCleared = 0;
			final int state = map;
			Emulator.choose (midlet, map - 8);
			assertTrue (Emulator.waitFor (() -> unlocked.state == state && unlocked.scrollDir == 0, 10000));
			Emulator.type (midlet, "860620");
			// the map is drawn anew and scrolls to the newest level
			assertTrue (Emulator.waitFor (() -> unlocked.levelsCleared == 14 && unlocked.state == state
					&& unlocked.scrollPos == 14 * 256 && unlocked.scrollDir == 0, 10000));
			Emulator.press (midlet, '4');
			assertTrue (Emulator.waitFor (() -> unlocked.scrollPos == 13 * 256, 3000));
			Emulator.press (midlet, '6');
			assertTrue (Emulator.waitFor (() -> unlocked.scrollPos == 14 * 256, 3000));
			if (map == 9)
			{
				Emulator.press (midlet, '#');
				Emulator.ready (midlet, 8);
			}
		}
		Emulator.press (midlet, '5');
		CampaignTest.start (midlet, 15);
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 6);

		midlet = Emulator.restart (midlet);
		assertEquals (14, midlet.levelsCleared);
		assertEquals (8, midlet.saveFlags & 8);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 8);
	}
}
