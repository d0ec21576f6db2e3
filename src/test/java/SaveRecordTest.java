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
		midlet.levelHealth [2] = 700;
		midlet.levelAmmoKind [2] = 3;
		midlet.levelAmmo [2] = 5;
		midlet.levelInventory [2 * 32 + 1] = 7;
		midlet.bestTime = 70000;
		midlet.world.collectedFlags [1] = 4;
		midlet.saveGame ();

		// a save with equal up and down keys is not written
		midlet.levelsCleared = 9;
		midlet.keyBindings [1] = midlet.keyBindings [0];
		midlet = Emulator.restart (midlet);

		assertEquals (3, midlet.levelsCleared);
		assertEquals (700, midlet.levelHealth [2]);
		assertEquals (3, midlet.levelAmmoKind [2]);
		assertEquals (5, midlet.levelAmmo [2]);
		assertEquals (7, midlet.levelInventory [2 * 32 + 1]);
		// only the low 16 bits of the best time are kept
		assertEquals (4464, midlet.bestTime);
		assertArrayEquals (new byte [] {3, 4}, midlet.world.collectedFlags);
		assertArrayEquals (KeyBindingsTest.DEFAULTS, midlet.keyBindings);
	}
}
