import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The back key pauses play (20), which resumes or leaves; the codes typed there work. */
public class PauseTest
{
	@Test
	public void pausesResumesLeavesAndTakesTheCodes () throws Exception
	{
		final GameMIDlet midlet = Emulator.training ();
		final GameCanvas world = midlet.world;
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.choose (midlet, 0);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19, 2000));

		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.type (midlet, "468806");
		assertTrue (world.cheatInvincible);
		Emulator.type (midlet, "44678");
		assertTrue (world.cheatNoclip);
		world.health = 100;
		Emulator.type (midlet, "432084");
		assertTrue (world.health == 1024);
		Emulator.type (midlet, "44678");
		Emulator.choose (midlet, 0);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19, 2000));
		// invincible: the drop into the pit costs nothing
		Emulator.put (midlet, 23, 2048, 0);
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.playerState == 21, 3000));
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.playerY == 3072 && world.playerState == 1, 3000));
		assertTrue (world.health == 1024);
		// noclip: the player flies up through the rock
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.type (midlet, "44678");
		Emulator.choose (midlet, 0);
		Emulator.holdUntil (midlet, '2', () -> world.playerY < 2560);

		// skipping ends the level: the training hall is done
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.type (midlet, "03830");
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 8);

		// leaving the level from the pause menu
		Emulator.choose (midlet, 3);
		Emulator.choose (midlet, 0);
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19 && world.dialog != null, 10000));
		Emulator.dismiss (midlet);
		Emulator.press (midlet, '#');
		Emulator.ready (midlet, 20);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 6);
	}

}
