import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save record is written and read back field by field; equal first two key bindings keep the old record. */
public class SaveRecordTest
{
	@Test
	public void writesAndReadsBackTheSave () throws Exception
	{
		GameMIDlet midlet = Emulator.toMainMenu ();
		midlet.levelsCleared = 3;
		midlet.levelScores [2] = 700;
		midlet.levelLives [2] = 3;
		midlet.levelExtra [2] = 5;
		midlet.levelSlots [2 * 32 + 1] = 7;
		midlet.checkpoint = 70000;
		midlet.world.collectedFlags [1] = 4;
		midlet.saveGame ();

		// a save with equal up and down keys is not written
		midlet.levelsCleared = 9;
		midlet.passwordDigits [1] = midlet.passwordDigits [0];
		midlet = Emulator.restart (midlet);

		assertEquals (3, midlet.levelsCleared);
		assertEquals (700, midlet.levelScores [2]);
		assertEquals (3, midlet.levelLives [2]);
		assertEquals (5, midlet.levelExtra [2]);
		assertEquals (7, midlet.levelSlots [2 * 32 + 1]);
		// only the low 16 bits of the checkpoint are kept
		assertEquals (4464, midlet.checkpoint);
		assertArrayEquals (new byte [] {3, 4}, midlet.world.collectedFlags);
		assertArrayEquals (KeyBindingsTest.DEFAULTS, midlet.passwordDigits);
	}
}
