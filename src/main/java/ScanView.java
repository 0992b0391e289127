import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The scan's status line and the Инфо text, wrapped into lines inside a rectangle
public class ScanView {
    private Vector lines = new Vector();
    private int firstLine = 0;

    public void draw(int x, int y, int width, int height, int lineGap, int size, int style, int face,
            Graphics graphics, String text) {
        Font font = Font.getFont(face, style, size);
        graphics.setFont(font);
        int start = 0;
        while (start < text.length()) {
            // as many characters as fit, broken after the last space where there is one
            int end = start + 1;
            int breakAt = -1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
                end++;
                if (text.charAt(end - 1) == ' ') {
                    breakAt = end;
                }
            }
            if (end < text.length() && breakAt > 0) {
                end = breakAt;
            }
            this.lines.addElement(text.substring(start, end));
            start = end;
        }
        if (this.firstLine >= this.lines.size()) {
            this.firstLine = 0;
        }
        int lineY = y;
        for (int i = this.firstLine; i < this.lines.size() && lineY + font.getHeight() <= y + height; i++) {
            graphics.drawString((String) this.lines.elementAt(i), x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight() + lineGap;
        }
    }

    // the lines are made anew on every draw
    public void flush() {
        this.lines.removeAllElements();
    }

    // scrolls one line; past the last line the text starts over
    public void advance() {
        this.firstLine++;
    }
}
