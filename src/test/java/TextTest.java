import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Template and key expansion and text wrapping, on the running MIDlet's text and font. */
public class TextTest
{
	static GameMIDlet midlet;

	@BeforeClass
	public static void start () throws Exception
	{
		midlet = Emulator.start ();
		assertTrue (Emulator.waitFor (() -> midlet.state >= 2, 20000));
	}

	@Test
	public void substitutesTheTemplate () throws Exception
	{
		final byte [] music = midlet.substituteTemplate (midlet.textData, midlet.textOffsets [10],
				midlet.textOffsets [11], "On".getBytes ());
		assertEquals ("Music: On", new String (music));
		// a '%' at the end of the range is copied as it is
		final byte [] percent = "%N0%".getBytes ();
		assertEquals ("500%", new String (midlet.substituteTemplate (percent, 0, 4, "50".getBytes ())));
	}

	@Test
	public void expandsKeyBindings () throws Exception
	{
		assertEquals ("5 fires, # pauses", new String (midlet.expandKeys ("%K4 fires, %K6 pauses".toCharArray ())));
		// a %K with no digit after it stays
		assertEquals ("up %K", new String (midlet.expandKeys ("up %K".toCharArray ())));
	}

	@Test
	public void wrapsTextAtTheWidth () throws Exception
	{
		final TextLayout layout = new TextLayout (midlet);
		final int word = midlet.font.stringWidth ("word");
		layout.layoutText ("word word word", 0, word * 2 + midlet.font.charWidth (' '));
		assertEquals (1, layout.lastLine);
		assertEquals (word * 2 + midlet.font.charWidth (' '), layout.lineWidths [0]);
		assertEquals (word, layout.lineWidths [1]);
		assertEquals (2 * midlet.font.getHeight (), layout.height);

		// a word wider than the line gets a line of its own
		layout.layoutText ("a wordwordword b", 0, word);
		assertEquals (2, layout.lastLine);
	}
}
