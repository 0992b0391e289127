/*
 * Checks that the main menu wraps, that settings, theme and working folder survive a restart, that
 * the link check makes a platform request, and that the Инфо screen opens and closes. The state is
 * read from screen pixels: the cursor colour marks the selected line, and box and radio colours
 * show each setting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ScreensTest {
    /**
     * ThemeCustom's background colour, the DrWeb theme.
     */
    private static final int DRWEB_BACKGROUND = 0xE0F0D0;

    @Test
    public void mainMenuNavigationWraps() throws Exception {
        Phone.start();
        // From the first line, UP wraps to the last of six lines.
        Phone.press(Phone.ANY, Phone.UP);
        assertEquals("Выход", Phone.line(5), Phone.cursorY());
        Phone.press(Phone.DOWN);
        assertEquals("Начать проверку", Phone.line(0), Phone.cursorY());
    }

    @Test
    public void settingsThemeAndWorkingFolderSurviveARestart() throws Exception {
        Phone.startWithFolder();
        TextBox folder = Phone.openFolder();
        assertEquals("Save keeps", "c/antivirus/", folder.getString());
        folder.setString("c/other/");
        Phone.command("Back");
        // Back throws away the edit and restores the saved text.
        assertEquals("Back drops", "c/antivirus/", folder.getString());
        // Писать лог off, Бекап файлов on, Опасные файлы: Удалить
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP,
                Phone.SELECT, Phone.SELECT, Phone.BACK, Phone.BACK);
        // Темы: DrWeb
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.BACK);
        // This point lies below the title band and above the soft-key band, so it shows the plain
        // background.
        assertEquals(DRWEB_BACKGROUND, Phone.pixel(170, 120));

        // home is already set, so the restart keeps the files and stored settings.
        Phone.start();
        Phone.press(Phone.ANY);
        assertEquals(DRWEB_BACKGROUND, Phone.pixel(170, 120));
        assertEquals("c/antivirus/", Phone.openFolder().getString());
        Phone.command("Back");
        assertEquals("Писать лог", Phone.BOX_OFF, Phone.pixel(21, Phone.line(1) + 5));
        assertEquals("Автозапуск", Phone.BOX_OFF, Phone.pixel(21, Phone.line(3) + 5));
        assertEquals("Бекап файлов", Phone.BOX_ON, Phone.pixel(21, Phone.line(4) + 5));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("Удалить", Phone.RADIO_ON, Phone.pixel(21, Phone.line(0) + 5));
    }

    @Test
    public void проверитьЛинкMakesThePlatformRequest() throws Exception {
        Phone.start();
        Phone.press(Phone.ANY, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // The request arrives on another thread, so the test polls for up to five seconds.
        for (int i = 0; i < 100 && Phone.messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[MIDlet requests that the device handle the following URL: http://online.us.drweb.com/?url=1]",
                Phone.messages.toString());
    }

    @Test
    public void инфоOpensAndНазадReturnsToTheMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.ANY, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals("no menu", -1, Phone.cursorY());
        Phone.press(Phone.BACK);
        assertEquals(Phone.line(4), Phone.cursorY());
    }
}
