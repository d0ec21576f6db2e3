import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The item list shows the collected items with names and codes; left and right browse, fire returns. */
public class ItemListTest
{
	@Test
	public void browsesTheCollectedItems () throws Exception
	{
		final GameMIDlet midlet = Emulator.toMainMenu ();
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 1);
		assertTrue (Emulator.waitFor (() -> midlet.state == 23 && midlet.world.itemName != null, 3000));
		final GameCanvas world = midlet.world;
		assertEquals (0, world.inventory [0]);
		assertEquals (1, world.inventory [1]);
		assertEquals (-1, world.inventory [2]);
		assertEquals ("Small medkit", new String (world.itemName.chars));
		assertEquals ("GN4700", new String (world.itemLabel.chars));

		Emulator.press (midlet, Canvas.RIGHT);
		assertTrue (Emulator.waitFor (() -> world.itemName != null && world.selectedSlot == 1, 2000));
		assertEquals ("Large medkit", new String (world.itemName.chars));
		// the last item stays selected when there is nothing further right
		Emulator.press (midlet, Canvas.RIGHT);
		assertEquals (1, world.selectedSlot);
		Emulator.press (midlet, Canvas.LEFT);
		assertTrue (Emulator.waitFor (() -> world.selectedSlot == 0, 2000));

		Emulator.press (midlet, Canvas.FIRE);
		Emulator.ready (midlet, 6);
	}
}
