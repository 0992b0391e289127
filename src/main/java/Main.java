/*
 * MIDlet entry point that stores itself in a static field so other classes can reach the display
 * and the scanner canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static Main m;
    public Display display;
    public ScannerCanvas scannerCanvas;

    public Main() {
        Main.m = this;
    }

    public final void startApp() {
        // startApp runs again after each pause, so this check keeps the canvas from being rebuilt
        // and its worker from being started twice.
        if (this.scannerCanvas == null) {
            this.display = Display.getDisplay(this);
            this.scannerCanvas = new ScannerCanvas();
            // Автозапуск: the check starts as if Начать проверку had been chosen
            if (this.scannerCanvas.autostartEnabled) {
                this.scannerCanvas.worker.start();
            }
        }
        this.display.setCurrent(this.scannerCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
