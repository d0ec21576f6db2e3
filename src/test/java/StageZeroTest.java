import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** In the training hall (stage 0), each thing the engine handles does what its code says when the player uses it. */
public class StageZeroTest
{
	static GameMIDlet midlet;
	static GameCanvas world;

	@BeforeClass
	public static void start () throws Exception
	{
		midlet = Emulator.training ();
		world = midlet.world;
	}

	static void waitFor (final java.util.function.BooleanSupplier check) throws InterruptedException
	{
		assertTrue ("state " + midlet.state + " player " + world.playerActor + " " + world.playerX + "," + world.playerY + " s" + world.playerState + " h" + world.health + " dialog " + (world.dialog != null) + " b " + world.actors [2].x, Emulator.waitFor (check, 5000) || dump ());
	}

	@Test
	public void stepsClimbsHangsFallsAndClimbsTheWall () throws Exception
	{
		// a half step up and down
		Emulator.put (midlet, 7, 2560, 0);
		Emulator.holdUntil (midlet, '6', () -> world.playerY == 2432);
		Emulator.holdUntil (midlet, '6', () -> world.playerY == 2560 && world.playerX > 5 * 256);

		// up at the two-tile wall grabs its ledge, hangs, and up again pulls onto it
		Emulator.put (midlet, 17, 2560, 0);
		Emulator.press (midlet, '2');
		waitFor (() -> (world.playerState & ~1) == 20);
		Emulator.press (midlet, '2');
		waitFor (() -> world.playerY == 2048 && world.playerState == 0);

		// down at the edge turns and lowers the player to hang over the pit; down again drops
		Emulator.put (midlet, 23, 2048, 0);
		Emulator.press (midlet, '8');
		waitFor (() -> world.playerState == 21);
		final int health = world.health;
		Emulator.press (midlet, '8');
		waitFor (() -> world.playerY == 3072 && (world.playerState & ~1) == 0);
		// six falling ticks cost (6 - 2) * (6 - 2) * 25
		assertEquals (health - 400, world.health);

		// the climbable wall leads out of the pit onto the ledge beyond
		Emulator.put (midlet, 26, 3072, 0);
		Emulator.press (midlet, '2');
		waitFor (() -> world.playerState == 46);
		Emulator.holdUntil (midlet, '2', () -> world.playerY == 2048 && world.playerState == 0);
		assertEquals (14, world.playerX >> 8);
	}

	@Test
	public void pushesAndPullsTheBlock () throws Exception
	{
		// the block at column 19 became actor 2
		Emulator.put (midlet, 37, 2560, 0);
		Emulator.press (midlet, '5');
		waitFor (() -> world.playerState == 34 && world.playerActor == 2);
		Emulator.holdUntil (midlet, '6', () -> world.playerState == 28);
		waitFor (() -> world.actors [2].x == 20 * 256 && world.playerState == 32);
		Emulator.holdUntil (midlet, '4', () -> world.playerState == 30);
		waitFor (() -> world.actors [2].x == 19 * 256 && world.playerState == 34);
		Emulator.press (midlet, '5');
		waitFor (() -> world.playerState == 0 && world.playerActor == 0);
	}

	@Test
	public void ridesThePlatformOverTheGap () throws Exception
	{
		final int x = world.actors [1].x;
		waitFor (() -> world.actors [1].x != x);
		Emulator.put (midlet, 47, 2560, 0);
		Emulator.holdUntil (midlet, '6', () -> world.playerActor == 1);
		// the player moves with the platform to the far side and walks off
		waitFor (() -> world.actors [1].x == 26 * 256);
		Emulator.holdUntil (midlet, '6', () -> world.playerActor == 0 && world.playerX >> 8 == 27);
		assertEquals (2560, world.playerY);
	}

	@Test
	public void picksUpUsesTheSocketOpensDoorsAndPullsTheLever () throws Exception
	{
		// medkits: the small one adds a quarter, the large one fills up
		Emulator.put (midlet, 10, 2560, 0);
		world.health = 500;
		Emulator.press (midlet, '8');
		waitFor (() -> world.health == 756);
		Emulator.put (midlet, 11, 2560, 0);
		Emulator.press (midlet, '8');
		waitFor (() -> world.health == 1024);

		// nothing to put in the socket yet
		Emulator.put (midlet, 62, 2560, 0);
		Emulator.press (midlet, '5');
		waitFor (() -> world.dialog != null && new String (world.dialog.chars).equals (text (50)));
		Emulator.dismiss (midlet);
		// the warp door is shut
		Emulator.put (midlet, 64, 2560, 0);
		Emulator.press (midlet, '2');
		waitFor (() -> world.dialog != null && new String (world.dialog.chars).equals (text (49)));
		Emulator.dismiss (midlet);

		// the crystal, then the key, which tells of the socket (a pickup trigger)
		Emulator.put (midlet, 56, 2560, 0);
		Emulator.press (midlet, '8');
		waitFor (() -> world.inventory [0] == 8);
		Emulator.put (midlet, 58, 2560, 0);
		Emulator.press (midlet, '8');
		waitFor (() -> world.inventory [1] == 4 && world.dialog != null);
		Emulator.dismiss (midlet);

		// the crystal does not fit the socket; the key does
		Emulator.put (midlet, 62, 2560, 0);
		Emulator.press (midlet, '5');
		waitFor (() -> world.dialogOpen);
		Emulator.press (midlet, '5');
		waitFor (() -> world.dialog != null && new String (world.dialog.chars).equals (text (37)));
		Emulator.dismiss (midlet);
		assertEquals (0, world.switchStates [1]);
		Emulator.holdUntil (midlet, '5', () -> world.dialogOpen);
		Emulator.press (midlet, '6');
		Emulator.press (midlet, '5');
		waitFor (() -> world.switchStates [1] == 1 && world.inventory [1] == -1);

		// the warp door leads into the closed room
		Emulator.put (midlet, 64, 2560, 0);
		Emulator.press (midlet, '2');
		waitFor (() -> world.playerX >> 8 == 63 && world.transitionTimer == 0);

		// the exit door's marker is red until the lever is pulled; the lever shows it with the camera
		assertTrue (!world.checkCondition (world.triggerZones, 6));
		Emulator.put (midlet, 129, 2560, 0);
		Emulator.press (midlet, '5');
		waitFor (() -> world.switchStates [0] == 1 && world.cameraX == 67 * 256 + 128 - 682);
		assertTrue (world.checkCondition (world.triggerZones, 6));
	}

	@Test
	public void theDrawnWeaponKillsBothGuards () throws Exception
	{
		// the step beside the warp door can be walked over
		Emulator.put (midlet, 64, 2560, 0);
		Emulator.holdUntil (midlet, '6', () -> world.playerX >> 8 == 34 && world.playerY == 2560);
		// heavy rounds arm the weapon with six shots
		Emulator.put (midlet, 68, 2560, 0);
		Emulator.press (midlet, '8');
		waitFor (() -> world.ammoKind == 3 && world.ammoCount == 6);
		Emulator.holdUntil (midlet, '*', () -> world.playerState == 8 && world.weaponDrawn);
		// the striker comes and hits; the shooter fires at the player
		final int health = world.health;
		waitFor (() -> world.health < health);
		waitFor (() -> world.enemies [world.enemies.length - 16] == 4);
		for (int i = 0; i < 4 && world.npcs [7] < 32; i++)
			Emulator.press (midlet, '5');
		waitFor (() -> world.npcs [7] >= 32);
		for (int i = 0; i < 8 && world.npcs [9 + 7] < 32; i++)
		{
			world.health = 1024;
			Emulator.press (midlet, '5');
		}
		waitFor (() -> world.npcs [9 + 7] >= 32);
	}

	@Test
	public void theTrapsBeamConveyorAndTimersAct () throws Exception
	{
		// the plate sets off the spikes beside it, which hurt
		world.health = 1024;
		Emulator.put (midlet, 94, 2560, 0);
		waitFor (() -> world.switchStates [2] == 1 && world.health < 1024);
		Emulator.put (midlet, 100, 2560, 0);

		// the timers swing the blade out and back
		waitFor (() -> world.enemies [4 * 8 + 4] == 4);
		waitFor (() -> world.enemies [4 * 8 + 4] == 12);

		// crossing the beam drops the crusher
		Emulator.put (midlet, 106, 2560, 0);
		waitFor (() -> world.enemies [7 * 8 + 6] == 1);
		Emulator.put (midlet, 108, 2560, 0);

		// the conveyor carries the player right
		Emulator.put (midlet, 112, 2560, 0);
		waitFor (() -> world.playerX > 112 * 128 + 64 + 48);
	}

	static boolean dump () { return false; }

	static String text (final int line)
	{
		return new String (midlet.textData, midlet.textOffsets [line], midlet.textOffsets [line + 1] - midlet.textOffsets [line]);
	}
}
