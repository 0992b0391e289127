/*
 * Checks two settings for a found threat. With Удалить and Бекап файлов on, a file is copied to
 * the working folder before it is deleted. With Пропускать, the file is logged and left in place.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class ActionsTest {

    @Test
    public void удалитьCopiesWhenБекапIsOnThenDeletesAndПропускатьLeavesTheFile() throws Exception {
        Phone.startWithFolder();
        // Бекап файлов on, Опасные файлы: Удалить
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT, Phone.SELECT,
                Phone.BACK, Phone.BACK, Phone.UP);
        Phone.write("c/w.txt", "wesber".getBytes());
        Phone.write("c/v.txt", "wesber".getBytes());
        // A directory already at v.txt's backup path makes its copy fail, so v.txt must survive.
        Phone.file("c/antivirus/backup_v.txt.karantin").mkdir(); // no copy can be made there
        Phone.press(Phone.SELECT);
        String log = Phone.waitForLog();
        assertTrue(log, log.contains("c/w.txt - Trojan-SMS.J2ME.Wesber.a"));
        assertTrue(log, log.contains("Создание копии файла"));
        assertTrue(log, log.contains("Файл удален"));
        assertFalse(Phone.file("c/w.txt").exists());
        assertTrue("no copy, not deleted", Phone.file("c/v.txt").exists());
        assertEquals("wesber", new String(Files.readAllBytes(Phone.file("c/antivirus/backup_w.txt.karantin").toPath())));

        // The next keys must reach the main menu, not the scan screen.
        Phone.waitForMenu();
        // Опасные файлы: Пропускать
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.BACK, Phone.BACK,
                Phone.UP);
        Phone.write("c/k.txt", "konov".getBytes());
        // rescan deletes the first log, so the asserts below see only the second scan.
        log = Phone.rescan();
        assertTrue(log, log.contains("c/k.txt - Trojan-SMS.J2ME.Konov.a"));
        assertFalse(log, log.contains("Файл удален"));
        assertTrue(Phone.file("c/k.txt").exists());
        // Пропускать neither deletes nor quarantines the file.
        assertFalse(Phone.file("c/k.txt.karantin").exists());
    }
}
