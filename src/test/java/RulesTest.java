import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the stages rest on: condition reduction, one-shot and repeating triggers, and the packed map layers. */
public class RulesTest
{
	static GameMIDlet midlet;
	static GameCanvas world;

	// symbols of the condition rules
	static final int AND = 0x80 | '&', OR = 0x80 | '|', NOT = 0x80 | '!', OPEN = 0x80 | '(', CLOSE = 0x80 | ')';

	@BeforeClass
	public static void start () throws Exception
	{
		midlet = Emulator.training ();
		world = midlet.world;
	}

	static boolean holds (final int... tokens)
	{
		final byte [] condition = new byte [tokens.length + 1];
		condition [0] = (byte) tokens.length;
		for (int i = 0; i < tokens.length; i++)
			condition [i + 1] = (byte) tokens [i];
		return world.checkCondition (condition, 0);
	}

	@Test
	public void reducesConditions ()
	{
		// test 4 always holds; test 2 1 (switch 1 on) does not yet
		assertTrue (holds (4));
		assertFalse (holds (2, 1));
		assertFalse (holds (4, AND, 2, 1));
		assertTrue (holds (2, 1, OR, 4));
		assertTrue (holds (NOT, 2, 1));
		assertTrue (holds (OPEN, 4, AND, 2, 1, CLOSE, OR, 4));
		assertFalse (holds (NOT, OPEN, 4, OR, 2, 1, CLOSE));
		// test 1: holds in training
		assertTrue (holds (1, AND, 4));
	}

	@Test
	public void oneShotTriggersFireOnceAndOthersRepeat () throws Exception
	{
		synchronized (midlet.frameTask)
		{
			// taking the key (pickup 2) tells of the socket, once; the condition tests that it is gone
			assertFalse (world.fireTriggers (7, 2));
			world.pickups [2 * 4] = -1;
			assertTrue (world.fireTriggers (7, 2));
			assertFalse (world.fireTriggers (7, 2));
			// a switch event whose condition does not hold runs nothing
			assertFalse (world.fireTriggers (2, 2));
			// the plate's trigger repeats
			world.switchStates [2] = 1;
			assertTrue (world.fireTriggers (2, 2));
			assertTrue (world.fireTriggers (2, 2));
			world.switchStates [2] = 0;
		}
		Emulator.dismiss (midlet);
	}

	@Test
	public void unpacksTheMapLayers ()
	{
		final SpriteFrame map = world.actors [0];
		assertEquals (70, map.width);
		assertEquals (14, map.height);
		// the half step: a stone tile with its top half cut, wall behind
		assertEquals (0x11, map.pixels [9 * 70 + 4]);
		assertEquals (2, map.palette [9 * 70 + 4]);
		assertEquals (0, map.alpha [9 * 70 + 4]);
		// stone has nothing behind it and no cut
		assertEquals (0x10, map.pixels [0]);
		assertEquals (-1, map.alpha [0]);
		assertEquals (-1, map.palette [0]);
		assertEquals (0x30, map.pixels [10 * 70 + 13]);
		assertEquals (0x50, map.pixels [9 * 70 + 32]);
		for (int x = 0; x < 70; x++)
			assertEquals (0x10, map.pixels [13 * 70 + x]);
		// the movable block left the map for an actor of its own
		assertEquals (-1, map.pixels [9 * 70 + 19]);
		assertEquals (0x40, world.actors [2].pixels [0]);
		assertEquals (19 * 256, world.actors [2].x);
		assertEquals (9 * 256, world.actors [2].y);
	}
}
