import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An older level from map 9 goes through menu 26; a level started from the replay map (10) returns to it. */
public class ReplayTest
{
	@Test
	public void replaysOlderLevels () throws Exception
	{
		final GameMIDlet midlet = Emulator.toMainMenu ();
		Emulator.unlockAndOpenMap (midlet);
		Emulator.press (midlet, '4');
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 13 * 256, 3000));

		// 26: back to the map, then replay, which rolls progress back to that level
		Emulator.press (midlet, '5');
		Emulator.ready (midlet, 26);
		assertEquals ("Replay? Later levels close until won again.", Emulator.text (midlet, 2));
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.scrollPos == 13 * 256 && midlet.sprites [2] != null, 10000));
		Emulator.press (midlet, '5');
		Emulator.ready (midlet, 26);
		Emulator.choose (midlet, 2);
		CampaignTest.start (midlet, 14);
		assertEquals (13, midlet.levelsCleared);

		// the replay map: its level returns to it
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 6);
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 2);
		assertTrue (Emulator.waitFor (() -> midlet.state == 10 && midlet.scrollPos == 13 * 256 && midlet.slideIn == 0, 10000));
		Emulator.press (midlet, '4');
		assertTrue (Emulator.waitFor (() -> midlet.scrollPos == 12 * 256, 3000));
		Emulator.press (midlet, '5');
		CampaignTest.start (midlet, 13);
		Emulator.leave (midlet, 26);
		assertTrue (Emulator.waitFor (() -> midlet.state == 10 && midlet.scrollPos == 12 * 256, 10000));
		assertEquals (13, midlet.levelsCleared);
	}
}
