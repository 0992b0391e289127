import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: the MIDlet in MicroEmulator, in-process and headless; its files under target/home. */
final class Phone {
    /**
     * ANY is the key code of '0'; any key closes the splash.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, BACK = -6, ANY = 48;
    /**
     * The colours are 24-bit RGB, as pixel() returns them.
     */
    static final int CURSOR = 0xFFA000, BOX_ON = 0x20C020, BOX_OFF = 0xA0A0A0, RADIO_ON = 0x2060FF;
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    static final Vector messages = new Vector();
    static File home;

    /** Starts the MIDlet, or starts it again, with these extensions after MicroEmulator's JSR-75 one. */
    static void start(String... extensions) throws Exception {
        if (home == null) {
            // home is set once per JVM, so a later start keeps the files and settings of the
            // earlier one.
            home = new File("target/home").getAbsoluteFile(); // each test class has a JVM of its own
            delete(home);
            file("c/antivirus").mkdirs();
            // The emulator keeps its files under user.home, where file() looks.
            System.setProperty("user.home", home.getPath());
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
        }
        // This is cleared so nothing below uses the MIDlet of an earlier start.
        Main.m = null;
        final Vector args = new Vector();
        args.addElement("--usesystemclassloader");
        args.addElement("--rms");
        args.addElement("file");
        args.addElement("--impl");
        args.addElement("org.microemu.cldc.file.FileSystem");
        for (String extension : extensions) {
            args.addElement("--impl");
            args.addElement(extension);
        }
        args.addElement("Main");
        Thread thread = new Thread() {
            public void run() {
                Headless.main((String[]) args.toArray(new String[0]));
            }
        };
        thread.start();
        thread.join(30000);
        waitFor(Main.m.scannerCanvas);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.m).getDisplayAccess();
    }

    /** Presses and releases each key, then waits until they are handled and the screen is painted. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        // The empty task runs after the queued key events, so waiting for it means they were
        // handled.
        serially(new Runnable() {
            public void run() {
            }
        });
        display().serviceRepaints();
    }

    /** Runs this on the thread that handles keys and paints, after what is queued there, and waits for it. */
    static void serially(final Runnable runnable) throws InterruptedException {
        final boolean[] done = new boolean[1];
        Main.m.display.callSerially(new Runnable() {
            public void run() {
                runnable.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                // The wait is bounded so a test never hangs here.
                done.wait(5000); // a destroyed MIDlet's display runs nothing
            }
        }
    }

    static void waitFor(Displayable displayable) throws InterruptedException {
        // 200 tries × 50 ms gives at most 10 s.
        for (int i = 0; i < 200 && Main.m.display.getCurrent() != displayable; i++) {
            Thread.sleep(50);
        }
        if (Main.m.display.getCurrent() != displayable) {
            throw new AssertionError("not shown: " + displayable);
        }
    }

    /** Opens Настройки → Систем. папка from the main menu's first line and returns the text box. */
    static TextBox openFolder() throws InterruptedException {
        press(DOWN, SELECT, SELECT);
        for (int i = 0; i < 200 && !(Main.m.display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(50);
        }
        return (TextBox) Main.m.display.getCurrent();
    }

    /** Chooses the soft key of the command with this label on the text box, back to Настройки. */
    static void command(String label) throws InterruptedException {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                // '\0' sends the soft key with no character.
                keys.buttonPressed((J2SEButton) button, '\0');
                keys.buttonReleased((J2SEButton) button, '\0');
                waitFor(Main.m.scannerCanvas);
                return;
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    /** Starts the MIDlet, closes the splash and sets the working folder c/antivirus/, back on the menu's first line. */
    static void startWithFolder(String... extensions) throws Exception {
        start(extensions);
        press(ANY);
        openFolder().setString("c/antivirus/");
        command("Save");
        press(BACK, UP);
    }

    /** What the screen shows: a copy made between two paints. */
    static BufferedImage screen() throws InterruptedException {
        // The size must match the emulated display; a smaller display leaves black edges.
        final BufferedImage image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        display().serviceRepaints();
        serially(new Runnable() {
            public void run() {
                image.getGraphics().drawImage(((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage(), 0, 0, null);
            }
        });
        return image;
    }

    static int pixel(int x, int y) throws InterruptedException {
        // Alpha is masked off so results compare with the constants.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** The top of menu line i (from 0), as the canvas lays out its lines. */
    static int line(int i) {
        return (i + 1) * ((Main.m.scannerCanvas.getHeight() - (Font.getFont(64, 1, 8).getHeight() << 1) - 8) / 7) + 1;
    }

    /** The top of the cursor on the screen, or -1 where there is none. */
    static int cursorY() throws InterruptedException {
        BufferedImage screen = screen();
        for (int y = 0; y < screen.getHeight(); y++) {
            // The cursor shows in column 5; menu screens without it return -1.
            if ((screen.getRGB(5, y) & 0xFFFFFF) == CURSOR) {
                return y;
            }
        }
        return -1;
    }

    /** A file of the phone, "c/dir/name". */
    static File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file(path));
        out.write(data);
        out.close();
    }

    /** Waits for a scan's log in c/antivirus/ to be closed, and returns it. */
    static String waitForLog() throws Exception {
        // 600 tries × 50 ms gives at most 30 s; a log counts only once its closing line is
        // written.
        for (int i = 0; i < 600; i++) {
            File[] logs = file("c/antivirus").listFiles();
            for (int j = 0; j < logs.length; j++) {
                if (logs[j].getName().startsWith("log_")) {
                    // Logs are read as windows-1251.
                    String log = new String(Files.readAllBytes(logs[j].toPath()), "windows-1251");
                    if (log.contains("Сессия закрыта")) {
                        return log;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log");
    }

    /** Waits until the scan has given the screen back to the main menu. */
    static void waitForMenu() throws InterruptedException {
        for (int i = 0; i < 600 && cursorY() == -1; i++) {
            Thread.sleep(50);
        }
    }

    /** After a check, stops the checks (Назад on Начать проверку), starts them again and returns the new log. */
    static String rescan() throws Exception {
        waitForMenu();
        // Old logs go first, so waitForLog cannot return the last scan's log.
        File[] logs = file("c/antivirus").listFiles();
        for (int j = 0; j < logs.length; j++) {
            if (logs[j].getName().startsWith("log_")) {
                logs[j].delete();
            }
        }
        press(BACK);
        // The worker must end within 5 s of BACK for the next SELECT to start a fresh scan.
        Main.m.scannerCanvas.worker.join(5000);
        if (Main.m.scannerCanvas.worker.isAlive()) {
            throw new AssertionError("Назад did not stop the checks");
        }
        press(SELECT);
        return waitForLog();
    }

    /** A file larger than a third of the test JVM's free memory (pom.xml: -Xmx256m), the test file 4 KB in. */
    static void writeLarge(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(file(path), "rw");
        // 128 << 20 = 134,217,728 bytes, more than a third of 256 MB (about 85 MB).
        file.setLength(128 << 20);
        file.seek(4096);
        file.write(EICAR.getBytes());
        file.close();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
