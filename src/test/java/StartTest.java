import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in its host, its timer ticks, and it reads its properties from the JAD. */
public class StartTest
{
	@Test
	public void startsTicksAndReadsTheJad () throws Exception
	{
		final GameMIDlet midlet = Emulator.start ();
		assertTrue (Emulator.waitFor (() -> midlet.frameTask.elapsedMillis != 0, 5000));
		assertEquals ("Stone Halls", midlet.getAppProperty ("MIDlet-Name"));
		assertEquals ("Stone Halls Team", midlet.getAppProperty ("MIDlet-Vendor"));
		assertEquals ("1.0.0", midlet.getAppProperty ("MIDlet-Version"));
	}
}
