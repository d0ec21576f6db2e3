import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the required-item level without its item opens 27; finishing the 15th plays the ending, then 28. */
public class CampaignEndTest
{
	@Test
	public void theRequiredItemAndTheEnding () throws Exception
	{
		final GameMIDlet midlet = CampaignTest.toCampaignMap ();
		for (int stage = 1; stage < 5; stage++)
		{
			final int cleared = stage - 1;
			assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.scrollPos == cleared * 256, 10000));
			Emulator.press (midlet, '5');
			CampaignTest.start (midlet, stage);
			Emulator.leave (midlet, 26);
		}

		// the fifth hall: leaving without its gold key opens 27, whose resume goes on playing
		assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.scrollPos == 4 * 256, 10000));
		Emulator.press (midlet, '5');
		CampaignTest.start (midlet, 5);
		Emulator.leave (midlet, 26);
		Emulator.ready (midlet, 27);
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19, 3000));
		Emulator.put (midlet, 14, 1536, 0);
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> midlet.world.inventory [0] == 6, 3000));
		Emulator.leave (midlet, 26);
		assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.levelsCleared == 5 && midlet.slideIn == 0, 10000));

		// the fifteenth: its end plays the ending, then menu 28
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 8);
		Emulator.choose (midlet, 3);
		Emulator.ready (midlet, 6);
		Emulator.unlockAndOpenMap (midlet);
		Emulator.press (midlet, '5');
		CampaignTest.start (midlet, 15);
		Emulator.leave (midlet, 26);
		assertTrue (Emulator.waitFor (() -> midlet.state == 30, 10000));
		assertEquals (15, midlet.levelsCleared);
		// the ending runs 72 seconds; its clock is moved on to the last text
		Thread.sleep (500);
		midlet.stateTicks = 630;
		assertTrue (Emulator.waitFor (() -> midlet.state == 28, 15000));
		Emulator.ready (midlet, 28);
	}
}
