import static org.junit.Assert.*;

import org.junit.Test;

public class SiemensScanTest {

    @Test
    public void onAnS75НачатьПроверкуScansThroughTheSiemensFileApi() throws Exception {
        Phone.startWithFolder("S75Phone");
        // Опасные файлы: Удалить
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.BACK, Phone.BACK,
                Phone.UP);
        Phone.write("c/w.txt", "wesber".getBytes());
        Phone.write("c/eicar.com", Phone.EICAR.getBytes());
        Phone.press(Phone.SELECT);
        String log = Phone.waitForLog();
        assertTrue(log, log.contains("MicroEmulator-S75 Всего найдено"));
        assertTrue("VirusScanner's own words", log.contains("Начало работы.Получение списка файлов"));
        assertTrue(log, log.contains("c/w.txt - Trojan-SMS.J2ME.Wesber.a"));
        assertTrue(log, log.contains("c/eicar.com - STANDARD-ANTIVIRUS-TEST-FILE!"));
        assertTrue(log, log.contains("Файл удален"));
        assertFalse(Phone.file("c/w.txt").exists());
        assertFalse(Phone.file("c/eicar.com").exists());
    }
}
