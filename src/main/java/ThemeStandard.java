import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Тема "Стандарт": dark, for the canvas's white text. A full-screen Canvas only to learn the screen's size.
public class ThemeStandard extends Canvas {
    int backgroundColor = 0x102040;
    int bandColor = 0x3060A0;

    public ThemeStandard() {
        setFullScreenMode(true);
    }

    public Image createBackground(Font font) {
        int width = getWidth();
        int height = getHeight();
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(this.bandColor);
        // behind the title line and behind the soft-key line
        graphics.fillRect(0, 0, width, font.getHeight() + ((font.getHeight() + 4) / 5) * 2);
        graphics.fillRect(0, height - font.getHeight() - 4, width, font.getHeight() + 4);
        return image;
    }

    protected void paint(Graphics graphics) {
    }
}
