import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashLeadsToTheSoundPrompt() throws Exception
    {
        // The prompt shows once per start; another test class may have started the game and gone
        // past it already.
        assumeTrue("the game was started by an earlier test class", GameHarness.start());
        assertSame(BaseMidlet.instance.canvas,
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(System.getProperty("project.version"), BaseMidlet.instance.getAppProperty("MIDlet-Version"));
        GameHarness.waitFor(() -> RandomSource.screen == 4, 30000L);
    }
}
