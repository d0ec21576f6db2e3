import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key bindings take a new key, swap a key in use, reset to the defaults, drive the menus and survive a restart. */
public class KeyBindingsTest
{
	static final byte [] DEFAULTS = new byte [] {2, 8, 4, 6, 5, 11, 10};

	@Test
	public void rebindsSwapsResetsAndKeepsKeys () throws Exception
	{
		final GameMIDlet midlet = Emulator.toMainMenu ();
		assertArrayEquals (DEFAULTS, midlet.keyBindings);
		Emulator.choose (midlet, 3);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 14);
		assertEquals ("Down: 8", Emulator.text (midlet, 3));

		// down takes 9, a free key
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.awaitingKey == 1, 2000));
		Emulator.press (midlet, '9');
		assertTrue (Emulator.waitFor (() -> midlet.awaitingKey == 0, 2000));
		assertEquals ("Down: 9", Emulator.text (midlet, 3));

		// up takes 9 too, and down gets up's old key
		Emulator.choose (midlet, 0);
		Emulator.press (midlet, '9');
		assertTrue (Emulator.waitFor (() -> midlet.awaitingKey == 0, 2000));
		assertArrayEquals (new byte [] {9, 2, 4, 6, 5, 11, 10}, midlet.keyBindings);
		assertEquals ("Up: 9", Emulator.text (midlet, 2));
		assertEquals ("Down: 2", Emulator.text (midlet, 3));

		// the new down key moves the selection
		final int slot = midlet.selectedSlot;
		Emulator.press (midlet, '2');
		assertTrue (Emulator.waitFor (() -> midlet.selectedSlot == slot + 1, 2000));

		// reset restores the defaults
		Emulator.choose (midlet, 8);
		assertTrue (Emulator.waitFor (() -> midlet.keyBindings [0] == 2, 2000));
		assertArrayEquals (DEFAULTS, midlet.keyBindings);

		// rebind fire to 0, leave the menu with the new fire key, and restart
		Emulator.ready (midlet, 14);
		Emulator.choose (midlet, 4);
		Emulator.press (midlet, '0');
		assertTrue (Emulator.waitFor (() -> midlet.awaitingKey == 0, 2000));
		Emulator.ready (midlet, 14);
		while (midlet.selectedSlot != 9)
		{
			Emulator.press (midlet, '8');
			Thread.sleep (200);
		}
		Emulator.press (midlet, '0');
		Emulator.ready (midlet, 16);
		Emulator.choose (midlet, 2);
		assertArrayEquals (new byte [] {2, 8, 4, 6, 0, 11, 10}, Emulator.restart (midlet).keyBindings);
	}
}
