import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Finishing the training hall opens the campaign (menu 8); dying there returns to the main menu. */
public class TrainingTest
{
	@Test
	public void finishingOpensTheCampaignAndDyingReturnsToTheMainMenu () throws Exception
	{
		final GameMIDlet midlet = Emulator.training ();
		assertTrue (midlet.world.hudHidden);
		Emulator.finishTraining (midlet);
		Emulator.ready (midlet, 8);
		assertEquals (8, midlet.saveFlags & 8);

		Emulator.choose (midlet, 3);
		Emulator.choose (midlet, 0);
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19 && midlet.world.dialog != null, 10000));
		Emulator.dismiss (midlet);
		// a drop of six cells costs 400
		midlet.world.health = 300;
		Emulator.put (midlet, 23, 2048, 0);
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> midlet.world.playerState == 21, 3000));
		Emulator.press (midlet, '8');
		Emulator.ready (midlet, 6);
	}
}
