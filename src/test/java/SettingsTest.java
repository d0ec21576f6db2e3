/*
 * Turns music and vibration off in the settings menu (state 13), checks the labels and flags, then
 * restarts on the same record store and checks both stay off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings toggle music and vibration, the labels follow, and both survive a restart. */
public class SettingsTest
{
	@Test
	public void togglesMusicAndVibrationAndKeepsThem () throws Exception
	{
		GameMIDlet midlet = Emulator.toMainMenu ();
		Emulator.choose (midlet, 3);
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 13);
		assertEquals ("Music: On", Emulator.text (midlet, 2));
		assertEquals ("Vibration: On", Emulator.text (midlet, 3));
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 13);
		Emulator.choose (midlet, 1);
		Emulator.ready (midlet, 13);
		assertEquals ("Music: Off", Emulator.text (midlet, 2));
		assertEquals ("Vibration: Off", Emulator.text (midlet, 3));
		// Both bits of mask 6 are set once music and vibration are off.
		assertEquals (6, midlet.saveFlags & 6);

		// Entry 2 twice backs out through menu 16 to the main menu, where restart begins.
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 2);
		midlet = Emulator.restart (midlet);
		assertEquals (6, midlet.saveFlags & 6);
		Emulator.choose (midlet, 3);
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 13);
		assertEquals ("Music: Off", Emulator.text (midlet, 2));
		assertEquals ("Vibration: Off", Emulator.text (midlet, 3));
	}
}
