/*
 * With Автозапуск on, restarting the MIDlet over the same files starts a scan without a key press,
 * and its log names the test file.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AutostartTest {

    @Test
    public void автозапускStartsTheCheckWhenTheProgramOpens() throws Exception {
        Phone.startWithFolder();
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT, Phone.BACK); // Автозапуск on
        Phone.write("c/eicar.com", Phone.EICAR.getBytes());
        Phone.start();
        String log = Phone.waitForLog();
        assertTrue(log, log.contains("c/eicar.com - STANDARD-ANTIVIRUS-TEST-FILE!"));
    }
}
