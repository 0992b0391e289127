/*
 * A rescan reports a file again once its content has changed, and leaves it out of the log when it
 * is unchanged since the previous scan.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RescanTest {

    @Test
    public void aChangedFileIsScannedAgainAnUnchangedOneIsNot() throws Exception {
        Phone.startWithFolder();
        Phone.write("c/w.txt", "wesber".getBytes());
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitForLog().contains("c/w.txt - Trojan-SMS.J2ME.Wesber.a"));

        Phone.write("c/w.txt", "wesber, changed".getBytes());
        String log = Phone.rescan();
        assertTrue(log, log.contains("c/w.txt - Trojan-SMS.J2ME.Wesber.a"));
        log = Phone.rescan();
        assertFalse(log, log.contains("c/w.txt"));
    }
}
