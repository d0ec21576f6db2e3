/*
 * Drives timed runs from the menus and checks bestTime: a first finish sets it and reaches state
 * 24, a later run held past that best reaches 25 and leaves it unchanged, and the shown best time
 * survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The time trial's timer runs; a first or faster finish is stored and shown (24), a slower one shows 25. */
public class TimeTrialTest
{
	static void run (final GameMIDlet midlet, final int ticks) throws Exception
	{
		Emulator.choose (midlet, 2);
		Emulator.ready (midlet, 11);
		Emulator.choose (midlet, 2);
		assertTrue (Emulator.waitFor (() -> midlet.state == 19 && midlet.world.dialog != null, 10000));
		Emulator.dismiss (midlet);
		assertTrue (!midlet.world.training);
		// With 0 ticks the run finishes at once; with best + 10 it finishes at least ten later
		// than the stored best.
		assertTrue (Emulator.waitFor (() -> midlet.world.elapsedTicks >= ticks, 10000));
		Emulator.finishTraining (midlet);
	}

	@Test
	public void storesAndShowsTheBestTime () throws Exception
	{
		GameMIDlet midlet = Emulator.toMainMenu ();
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 11);
		assertEquals ("No best time yet.", Emulator.text (midlet, 3));
		run (midlet, 0);
		Emulator.ready (midlet, 24);
		final int best = midlet.bestTime;
		assertTrue (best > 0);
		// formatTime fills timerChars the way the game formats times, so the menu text can be
		// compared exactly.
		midlet.world.formatTime (best);
		final String shown = new String (midlet.world.timerChars);
		assertEquals (shown, Emulator.text (midlet, 3));

		run (midlet, best + 10);
		Emulator.ready (midlet, 25);
		assertEquals (best, midlet.bestTime);

		Emulator.choose (midlet, 3);
		// The same text after a restart shows the best time was stored, not just held in memory.
		midlet = Emulator.restart (midlet);
		Emulator.choose (midlet, 2);
		Emulator.choose (midlet, 0);
		Emulator.ready (midlet, 11);
		assertEquals (shown, Emulator.text (midlet, 3));
	}
}
