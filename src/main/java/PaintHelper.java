import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The splash shown until the first key is released. Its art is missing: a blank placeholder.
public class PaintHelper {
    Image buffer = Image.createImage(Main.m.scannerCanvas.getWidth(), Main.m.scannerCanvas.getHeight());

    public void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
    }
}
