/*
 * Starts the phone and checks that the splash stays white while a key is held. After release, the
 * cursor must rest on the first menu line, and selecting from one line up must end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void showsTheSplashUntilAKeyIsReleasedThenTheMenuWhereВыходEndsTheMIDlet() throws Exception {
        Phone.start();
        Phone.display().keyPressed(Phone.DOWN);
        assertEquals("splash", 0xFFFFFF, Phone.pixel(5, Phone.line(0) + 2));
        Phone.display().keyReleased(Phone.DOWN);
        assertEquals(Phone.line(0), Phone.cursorY());

        Phone.press(Phone.UP);
        Phone.display().keyPressed(Phone.SELECT);
        // Polls up to 100 times at 50 ms, about five seconds, for the current MIDlet to change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Main.m; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Main.m, MIDletBridge.getCurrentMIDlet());
    }
}
