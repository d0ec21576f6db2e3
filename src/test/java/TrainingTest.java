import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walked with keys from its start, the training hall can be finished, which opens the campaign (menu 8); dying there returns to the main menu. */
public class TrainingTest
{
	/** walks the hall from its start with keys alone, through the socket and the warp door to the lever and the exit */
	static void walkThrough (final GameMIDlet midlet) throws Exception
	{
		final GameCanvas world = midlet.world;
		// up at the two-tile wall hangs from its ledge, and up again pulls onto it
		Emulator.holdUntil (midlet, '6', () -> world.playerX == 2240);
		Emulator.press (midlet, '2');
		assertTrue (Emulator.waitFor (() -> world.playerState == 20, 3000));
		Emulator.press (midlet, '2');
		assertTrue (Emulator.waitFor (() -> world.playerY == 2048 && world.playerState == 0, 3000));
		// down at the edge hangs over the pit, and down again drops into it
		Emulator.holdUntil (midlet, '6', () -> world.playerX == 3008);
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.playerState == 21, 3000));
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.playerY == 3072 && (world.playerState & ~1) == 0, 3000));
		// the climbable wall out of the pit
		Emulator.holdUntil (midlet, '6', () -> world.playerX >= 3392);
		Emulator.holdUntil (midlet, '2', () -> world.playerY == 2048 && world.playerState == 0);
		// over the block to the gap, onto the platform when it comes, and off at the far side
		Emulator.holdUntil (midlet, '6', () -> world.playerActor == 0 && world.playerX >= 22 * 256);
		Emulator.holdUntil (midlet, '6', () -> world.playerActor == 1);
		assertTrue (Emulator.waitFor (() -> world.actors [1].x == 26 * 256, 8000));
		Emulator.holdUntil (midlet, '6', () -> world.playerActor == 0 && world.playerX >> 8 == 28);
		// the crystal, then the key
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.inventory [0] == 8, 3000));
		Emulator.holdUntil (midlet, '6', () -> world.playerX >> 8 == 29);
		Emulator.press (midlet, '8');
		assertTrue (Emulator.waitFor (() -> world.inventory [1] == 4, 3000));
		Emulator.dismiss (midlet);
		// the key into the socket opens the warp door, which leads into the closed room
		Emulator.holdUntil (midlet, '6', () -> world.playerX >> 8 == 31);
		Emulator.press (midlet, '5');
		assertTrue (Emulator.waitFor (() -> world.dialogOpen, 3000));
		Emulator.press (midlet, '6');
		Emulator.press (midlet, '5');
		assertTrue (Emulator.waitFor (() -> world.switchStates [1] == 1, 3000));
		Emulator.holdUntil (midlet, '6', () -> world.playerX >> 8 == 32);
		Emulator.press (midlet, '2');
		assertTrue (Emulator.waitFor (() -> world.playerX >> 8 == 63 && world.transitionTimer == 0, 5000));
		// only the fall cost health: the guards beyond the step did not reach the player
		assertEquals (1024 - 400, world.health);
		// the lever opens the exit door
		Emulator.holdUntil (midlet, '6', () -> world.playerX >= 16448);
		assertTrue (Emulator.waitFor (() -> world.playerState == 0, 3000));
		Emulator.press (midlet, '5');
		assertTrue (Emulator.waitFor (() -> world.switchStates [0] == 1 && world.cameraLockTimer == -1, 5000));
		Emulator.holdUntil (midlet, '6', () -> world.playerX >> 8 == 67);
		Emulator.press (midlet, '2');
		assertTrue (Emulator.waitFor (() -> world.transitionPhase != 0, 3000));
	}

	@Test
	public void finishingOpensTheCampaignAndDyingReturnsToTheMainMenu () throws Exception
	{
		final GameMIDlet midlet = Emulator.training ();
		assertTrue (midlet.world.training);
		walkThrough (midlet);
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
