import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign levels: finishing opens the next one, which starts with what the last one ended with; dying opens 29. */
public class CampaignTest
{
	static void start (final GameMIDlet midlet, final int stage) throws Exception
	{
		assertTrue (Emulator.waitFor (() -> midlet.state == 19 && midlet.world.dialog != null, 10000));
		assertEquals (stage, midlet.world.stageIndex);
		Emulator.dismiss (midlet);
	}

	/** finishes the training hall and opens the campaign map, on the first level */
	static GameMIDlet toCampaignMap () throws Exception
	{
		final GameMIDlet midlet = Emulator.training ();
		Emulator.finishTraining (midlet);
		Emulator.ready (midlet, 8);
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.slideIn == 0, 10000));
		return midlet;
	}

	@Test
	public void finishingOpensTheNextLevelWhichKeepsTheStateAndDyingRetries () throws Exception
	{
		final GameMIDlet midlet = toCampaignMap ();
		Emulator.press (midlet, '5');
		start (midlet, 1);
		final GameCanvas world = midlet.world;
		assertEquals (1024, world.health);
		world.health = 700;
		world.inventory [0] = 9;
		world.ammoKind = 3;
		world.ammoCount = 4;
		Emulator.leave (midlet, 26);

		// back on the map, on the next level, now open
		assertTrue (Emulator.waitFor (() -> midlet.state == 9 && midlet.scrollPos == 256, 10000));
		assertEquals (1, midlet.levelsCleared);
		Emulator.press (midlet, '5');
		start (midlet, 2);
		assertEquals (700, world.health);
		assertEquals (9, world.inventory [0]);
		assertEquals (3, world.ammoKind);
		assertEquals (4, world.ammoCount);

		// dying opens 29, whose retry restarts the level as it began
		world.health = 0;
		Emulator.ready (midlet, 29);
		Emulator.choose (midlet, 0);
		start (midlet, 2);
		assertEquals (700, world.health);
	}
}
