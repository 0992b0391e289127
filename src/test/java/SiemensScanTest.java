/*
 * Sets the emulated S75 phone's dangerous-file options through the menu, writes three files under
 * c/, starts a scan and checks the scan log and which files remain. A directory sits where
 * big.bin's backup copy would go, so that file must survive while the other two are removed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SiemensScanTest {

    @Test
    public void onAnS75НачатьПроверкуScansThroughTheSiemensFileApi() throws Exception {
        Phone.startWithFolder("S75Phone");
        // Опасные файлы: Удалить, Бекап файлов on
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.BACK, Phone.DOWN,
                Phone.DOWN, Phone.SELECT, Phone.BACK, Phone.UP);
        // The file contents are chosen to match the detections that the log assertions below
        // expect.
        Phone.write("c/w.txt", "wesber".getBytes());
        Phone.write("c/eicar.com", Phone.EICAR.getBytes());
        Phone.writeLarge("c/big.bin");
        Phone.file("c/antivirus/backup_big.bin.karantin").mkdir(); // no copy can be made there
        // With the options set and the files in place, this press starts the scan.
        Phone.press(Phone.SELECT);
        String log = Phone.waitForLog();
        assertTrue(log, log.contains("MicroEmulator-S75 Всего найдено"));
        assertTrue("VirusScanner's own words", log.contains("Начало работы.Получение списка файлов"));
        assertTrue(log, log.contains("c/w.txt - Trojan-SMS.J2ME.Wesber.a"));
        assertTrue(log, log.contains("c/eicar.com - STANDARD-ANTIVIRUS-TEST-FILE!"));
        assertTrue(log, log.contains("c/big.bin - STANDARD-ANTIVIRUS-TEST-FILE!"));
        assertTrue(log, log.contains("Файл удален"));
        assertFalse(Phone.file("c/w.txt").exists());
        assertFalse(Phone.file("c/eicar.com").exists());
        // The detection is logged, but with no backup possible the delete is skipped.
        assertTrue("no copy, not deleted", Phone.file("c/big.bin").exists());
    }
}
