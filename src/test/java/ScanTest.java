/*
 * Runs one scan in Карантин mode over a threat hidden in each container the scanner reads (ZIP,
 * bzip2 and gzip), plus plain and very large files. The log must name each threat by its path,
 * with a ZIP entry's name after the archive's. Each flagged file must be renamed with ".karantin",
 * while a clean file, an already quarantined file and the working folder are left out.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.junit.Test;

public class ScanTest {

    @Test
    public void начатьПроверкуLogsEachThreatAndQuarantinesTheFile() throws Exception {
        Phone.startWithFolder();
        // Опасные файлы: Карантин
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.BACK,
                Phone.BACK, Phone.UP);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(jar);
        // A directory entry with no data comes first, so the scan must get past it to reach
        // Sender.class.
        zip.putNextEntry(new ZipEntry("META-INF/"));
        zip.putNextEntry(new ZipEntry("Sender.class"));
        zip.write("javax/wireless/messaging/MessageConnection ... send".getBytes());
        zip.close();
        Phone.write("c/game.jar", jar.toByteArray());
        ByteArrayOutputStream bzip2 = new ByteArrayOutputStream();
        // "BZ" is written by hand ahead of the compressed stream, because the reader expects its
        // caller to have consumed it.
        bzip2.write("BZ".getBytes());
        OutputStream out = new CBZip2OutputStream(bzip2);
        out.write("a RedBrowser inside".getBytes());
        out.close();
        Phone.file("c/music").mkdir();
        Phone.write("c/music/track.bz2", bzip2.toByteArray());
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        out = new GZIPOutputStream(gzip);
        out.write("konov".getBytes());
        out.close();
        Phone.write("c/notes.gz", gzip.toByteArray());
        Phone.write("c/eicar.com", Phone.EICAR.getBytes());
        Phone.write("c/patch.txt", "copy it to 0:/System/".getBytes());
        Phone.write("c/clean.txt", "nothing to see".getBytes());
        Phone.write("c/old.com.karantin", Phone.EICAR.getBytes());
        // 128 MB with the test file 4096 bytes in, larger than a third of the test JVM's free
        // memory.
        Phone.writeLarge("c/big.bin");

        Phone.press(Phone.SELECT);
        String log = Phone.waitForLog();
        assertTrue(log, log.contains("c/game.jar/Sender.class - Внимание,в коде обнаружен метод отправки СМС!"));
        assertTrue(log, log.contains("c/music/track.bz2 - Trojan-SMS.J2ME.RedBrowser.a"));
        assertTrue(log, log.contains("c/notes.gz - Trojan-SMS.J2ME.Konov.a"));
        assertTrue(log, log.contains("c/eicar.com - STANDARD-ANTIVIRUS-TEST-FILE!"));
        assertTrue(log, log.contains("c/big.bin - STANDARD-ANTIVIRUS-TEST-FILE!"));
        assertTrue(log, log.contains("c/patch.txt - Внимание,файл содержит код,который может нанести вред системным файлам телефона!"));
        assertFalse(log, log.contains("clean.txt"));
        assertFalse("quarantine and working folder are skipped", log.contains("karantin -") || log.contains("antivirus/"));
        // Archives are quarantined whole, not just the entry that matched.
        String[] quarantined = {"game.jar", "music/track.bz2", "notes.gz", "eicar.com", "big.bin", "patch.txt"};
        for (String name : quarantined) {
            assertTrue(name, Phone.file("c/" + name + ".karantin").exists());
            assertFalse(name, Phone.file("c/" + name).exists());
        }
        assertTrue(Phone.file("c/clean.txt").exists());
    }
}
