/*
 * With Писать лог off, a scan still deletes the threat but writes no log, so the working folder
 * holds only crc and db.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class NoLogTest {

    @Test
    public void noLogWhenПисатьЛогIsOff() throws Exception {
        Phone.startWithFolder();
        // Писать лог off, Опасные файлы: Удалить
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.BACK,
                Phone.BACK, Phone.UP);
        Phone.write("c/w.txt", "wesber".getBytes());
        Phone.press(Phone.SELECT);
        // No log will ever appear, so the test waits for the menu instead.
        Phone.waitForMenu();
        assertFalse("scanned", Phone.file("c/w.txt").exists());
        String[] files = Phone.file("c/antivirus").list();
        Arrays.sort(files);
        assertEquals("[crc, db]", Arrays.toString(files));
    }
}
