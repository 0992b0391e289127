/*
 * Pressing # must save exactly one PNG named Shot_ with date and time into the working folder. It
 * must be the size of the screen and match, pixel for pixel, a screen copy taken just before.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ScreenshotTest {

    @Test
    public void hashSavesTheScreenAsPngInTheWorkingFolder() throws Exception {
        Phone.startWithFolder();
        BufferedImage screen = Phone.screen();
        Phone.press('#');
        File[] shots = Phone.file("c/antivirus").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("Shot_\\d{7,8}_\\d{6}\\.png"));
        BufferedImage png = ImageIO.read(shots[0]);
        assertEquals(screen.getWidth(), png.getWidth());
        assertEquals(screen.getHeight(), png.getHeight());
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                // Alpha is masked off, so only RGB has to agree.
                assertEquals(x + "," + y, screen.getRGB(x, y) & 0xFFFFFF, png.getRGB(x, y) & 0xFFFFFF);
            }
        }
    }
}
