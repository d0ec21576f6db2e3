/*
 * Walks from the main menu through entries 4 and 0 to the About screen (state 15) and checks the
 * three text lines it shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About shows the JAD's name, vendor and version. */
public class AboutTest
{
	@Test
	public void showsTheJadProperties () throws Exception
	{
		final GameMIDlet midlet = Emulator.toMainMenu ();
		Emulator.choose (midlet, 4);
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 15);
		// Sprites 2 to 4 hold the text lines.
		assertEquals ("Name: Stone Halls", Emulator.text (midlet, 2));
		assertEquals ("Vendor: Stone Halls Team", Emulator.text (midlet, 3));
		assertEquals ("Version: 1.0.0", Emulator.text (midlet, 4));
	}
}
