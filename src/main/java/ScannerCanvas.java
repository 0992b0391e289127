/*
 * Drives the user interface of a file-scanner MIDlet on one full-screen canvas: a main menu, a
 * settings screen with a nested list of actions for dangerous files, a theme list, an about
 * screen, a scan screen and a splash overlay. Key handlers set boolean screen flags and move
 * cursor indexes, and paint reads those flags to decide what to draw. Scanning runs on a worker
 * thread whose run loop picks one of two scanner classes and repeats every 18 seconds until it is
 * interrupted. Settings are stored as a single RecordStore record: they are read during
 * construction and written from paint once the settings screen has closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScannerCanvas extends Canvas implements Runnable {
    /**
     * Open settings store, or null when it could not be opened or after save has released it;
     * loadSettings reopens it on demand.
     */
    private RecordStore store = null;
    /**
     * Name of the record store that holds the settings record; loadSettings and save must use the
     * same name or they would read and write different stores.
     */
    private String storeName = "Настройки";
    /**
     * Default for dangerAction, which is an index into dangerItems, so 2 selects the third entry
     * until a stored value replaces it.
     */
    private int dangerModeDefault = 2;
    /**
     * True while the nested dangerous-files list is shown; settingsActive stays true underneath
     * it, so key handlers test this flag first to route keys to the nested list.
     */
    private boolean dangerMenuActive = false;
    /**
     * Row numbers of the dangerous-files entries, filled by paint as index + 1, used to place
     * radio images and the cursor.
     */
    private int[] dangerIndexes = null;
    private Vector dangerItems = new Vector();
    private Image background = null;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Image buttonPressedImage;
    private Image buttonImage;
    /**
     * Current theme, which is also the cursor of the theme list: up/down keys change it directly
     * and select applies it, so the highlighted theme and the saved theme are the same value.
     */
    private int themeIndex;
    /**
     * While true, paint covers the screen with the splash image and keyPressed ignores keys;
     * keyReleased clears it.
     */
    private boolean showSplash;
    private boolean scanActive;
    private String statusText;
    /**
     * Set by any change on the settings or theme screens; paint saves and clears it once
     * settingsActive is false.
     */
    private boolean saveRequested;
    /**
     * Text drawn at the top-left corner; paint replaces it on every pass with the title of the
     * active screen.
     */
    private String title;
    private ScanView scanView;
    /**
     * Labels of the main menu; their positions 0 to 5 are the mainSelection values that the key
     * handlers switch on.
     */
    private Vector mainMenuItems;
    private Vector themeItems;
    private Vector settingsItems;
    /**
     * Screen flags: at most one of mainMenuActive, settingsActive, themesActive, aboutActive and
     * scanActive is normally set by the key handlers, and paint draws each set one in turn.
     */
    private boolean mainMenuActive;
    private boolean aboutActive;
    private boolean settingsActive;
    private String aboutText;
    /**
     * Cursor in the dangerous-files list; wraps within 0..2 and is copied into dangerAction on
     * select.
     */
    private int dangerSelection;
    private boolean themesActive;
    private Image cursorImage;
    private int[] mainMenuPositions;
    private int[] themePositions;
    /**
     * Cursor in the main menu; it keeps its value while a sub-screen is open, so the back keys use
     * it to tell which screen to close.
     */
    private int mainSelection;
    /**
     * Vertical step between list rows in pixels, computed once in the constructor from the canvas
     * and font heights.
     */
    private int lineHeight;
    /**
     * Scan thread running this canvas's run loop; replaced by startChecks once it has finished,
     * because a Java thread cannot be started twice.
     */
    Thread worker;
    /**
     * Canvas-sized image that the pound key paints into before encoding it as a PNG screenshot.
     */
    private Image offscreenImage;
    /**
     * Text colour components: white for theme 0 and black for the other themes, set wherever a
     * theme is applied.
     */
    private int fontRed;
    private int fontGreen;
    private int fontBlue;
    private int settingsSelection;
    private int[] settingsPositions;
    /**
     * Per-frame choice between buttonPressedImage and buttonImage for the log row; autostartImage
     * and backupImage play the same role for their rows.
     */
    private Image checkboxImage;
    private Image autostartImage;
    private Image backupImage;
    boolean logEnabled;
    boolean autostartEnabled;
    boolean backupEnabled;
    /**
     * Folder prefix for screenshot paths, taken from the settings form's text box after
     * construction and again before each save.
     */
    String workingFolder;
    private SettingsForm settingsForm;
    private Image radioOnImage;
    private Image radioOffImage;
    /**
     * Index into dangerItems of the action chosen for dangerous files; read from and written to
     * the store alongside the flags.
     */
    int dangerAction;

    /**
     * Builds the canvas: sets field defaults, lets stored settings override them, builds the
     * folder-edit form and menus, sizes the layout, loads images and applies the stored theme. The
     * order matters because the theme block at the end reads themeIndex, which loadSettings may
     * have replaced.
     */
    public ScannerCanvas() {
        this.themeIndex = 0;
        this.showSplash = true;
        this.scanActive = false;
        this.statusText = "Подождите пожалуйста...";
        this.saveRequested = false;
        this.title = "";
        this.scanView = new ScanView();
        this.mainMenuItems = new Vector();
        this.themeItems = new Vector();
        this.settingsItems = new Vector();
        this.mainMenuActive = true;
        this.aboutActive = false;
        this.settingsActive = false;
        this.aboutText = "Программа предоставляеться AS IS (как есть). Автор не несет ответственность за причиненный моральный или материальный ущерб. Все действия Вы проводите на свой страх и риск.С вопросами обращаться на support@mail.example";
        this.dangerSelection = 0;
        this.themesActive = false;
        this.cursorImage = null;
        this.mainMenuPositions = null;
        this.themePositions = null;
        this.mainSelection = 0;
        this.lineHeight = 0;
        this.worker = new Thread(this);
        this.offscreenImage = null;
        this.fontRed = 255;
        this.fontGreen = 255;
        this.fontBlue = 255;
        this.settingsSelection = 0;
        this.settingsPositions = null;
        this.checkboxImage = null;
        this.autostartImage = null;
        this.backupImage = null;
        this.logEnabled = true;
        this.autostartEnabled = false;
        this.backupEnabled = false;
        this.workingFolder = "";
        this.settingsForm = null;
        // Starts from the default action; loadSettings below overwrites it when a stored record
        // can be read.
        this.dangerAction = this.dangerModeDefault;

        // Runs before the form and theme are built, so the stored themeIndex is the one applied at
        // the end of the constructor.
        loadSettings();

        // Full-screen mode is set before getWidth and getHeight are used below, so the offscreen
        // image and lineHeight are computed from the full-screen size.
        setFullScreenMode(true);

        // The folder editor is a TextBox with Save and Back commands whose listener is the form
        // itself; SettingsForm.restore is then called on the finished form.
        this.settingsForm = new SettingsForm();
        SettingsForm form = this.settingsForm;
        form.textBox = new TextBox("Working folder", "", 255, TextField.ANY);
        form.saveCommand = new Command("Save", Command.OK, 2);
        form.backCommand = new Command("Back", Command.EXIT, 4);
        form.textBox.addCommand(form.saveCommand);
        form.textBox.addCommand(form.backCommand);
        form.textBox.setCommandListener(form);
        SettingsForm.restore(form);

        // Takes the folder from the text box once restore has run, so workingFolder starts with
        // whatever the text box holds at that point.
        this.workingFolder = this.settingsForm.textBox.getString();
        // Screenshot buffer the size of the canvas; the pound key renders the current screen into
        // it.
        this.offscreenImage = Image.createImage(getWidth(), getHeight());

        // Main menu order is significant: the key handlers act on positions 0 to 5 (scan,
        // settings, link check, themes, info, exit).
        this.mainMenuItems.addElement("Начать проверку");
        this.mainMenuItems.addElement("Настройки");
        this.mainMenuItems.addElement("Проверить линк");
        this.mainMenuItems.addElement("Темы");
        this.mainMenuItems.addElement("Инфо");
        this.mainMenuItems.addElement("Выход");

        this.themeItems.addElement("Стандарт");
        this.themeItems.addElement("Opera Mini");
        this.themeItems.addElement("DrWeb");

        // Settings order is significant: paint and the select handlers treat row 0 as the folder
        // editor, 1 as log, 2 as the dangerous-files list, 3 as autostart and 4 as backup.
        this.settingsItems.addElement("Систем. папка");
        this.settingsItems.addElement("Писать лог");
        this.settingsItems.addElement("Опасные файлы");
        this.settingsItems.addElement("Автозапуск");
        this.settingsItems.addElement("Бекап файлов");

        // The three entries that dangerAction indexes; paint draws exactly three radio images for
        // them.
        this.dangerItems.addElement("Удалить");
        this.dangerItems.addElement("Карантин");
        this.dangerItems.addElement("Пропускать");

        // Row height leaves room for the title and soft-key lines (two font heights) plus an
        // 8-pixel margin, split into 7 rows. For example, with a canvas 320 pixels high and a
        // 16-pixel font: (320 - 32 - 8) / 7 = 40, so list rows start at y = 41, 81, 121 and so on.
        this.lineHeight = ((getHeight() - (this.font.getHeight() << 1)) - 8) / 7;
        // Position arrays are sized from the item vectors so that paint can fill one slot per
        // visible row.
        this.mainMenuPositions = new int[this.mainMenuItems.size()];
        this.themePositions = new int[this.themeItems.size()];
        this.settingsPositions = new int[this.settingsItems.size()];
        this.dangerIndexes = new int[this.dangerItems.size()];
        // Each resource image is loaded on its own so that a missing file leaves only that field
        // null instead of aborting construction.
        try {
            this.cursorImage = Image.createImage("/cursor");
        } catch (Exception e) {
        }
        try {
            this.buttonPressedImage = Image.createImage("/button_clkd");
        } catch (Exception e) {
        }
        try {
            this.buttonImage = Image.createImage("/button");
        } catch (Exception e) {
        }
        try {
            this.radioOnImage = Image.createImage("/radio_bttn_clkd");
        } catch (Exception e) {
        }
        try {
            this.radioOffImage = Image.createImage("/radio_bttn");
        } catch (Exception e) {
        }
        // Applies the stored theme: index 0 gives white text on the standard background, while 1
        // and 2 give black text on their own backgrounds. An out-of-range stored index matches no
        // branch and leaves background null.
        if (this.themeIndex == 0) {
            this.fontRed = 255;
            this.fontGreen = 255;
            this.fontBlue = 255;
            ThemeStandard aThemeStandard = new ThemeStandard();
            this.background = aThemeStandard.createBackground(this.font);
        }

        if (this.themeIndex == 1) {
            this.fontRed = 0;
            this.fontGreen = 0;
            this.fontBlue = 0;
            ThemeInverted aThemeInverted = new ThemeInverted();
            this.background = aThemeInverted.createBackground(this.font);
        }

        if (this.themeIndex == 2) {
            this.fontRed = 0;
            this.fontGreen = 0;
            this.fontBlue = 0;
            ThemeCustom aThemeCustom = new ThemeCustom();
            this.background = aThemeCustom.createBackground(this.font);
        }
    }

    // RecordStore

    private void loadSettings() {
        // Opens or creates the store; on failure store stays null and the field defaults remain in
        // effect.
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreException e) {
            this.store = null;
            return;
        }
        if (this.store == null)
            return;

        try {
            // Reads record 1 in the same field order that save writes: three booleans then two
            // ints, 11 bytes in all. A new, empty store has no record 1, so the read throws, the
            // empty catch swallows it, and the defaults stay.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
            this.logEnabled = stream.readBoolean();
            this.autostartEnabled = stream.readBoolean();
            this.backupEnabled = stream.readBoolean();
            this.themeIndex = stream.readInt();
            this.dangerAction = stream.readInt();
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Changes the title and requests a redraw. Because paint calls this on every pass, each paint
     * also schedules the next one, so the canvas redraws continuously while a screen is shown.
     */
    public final void setTitle(String text) {
        this.title = text;
        this.repaint();
    }

    /**
     * Draws the whole frame in layers: background, title and soft-key labels, then the list or
     * text area of each active screen, and finally the splash overlay. Side effects happen here
     * too: the deferred settings save, and each list's row numbers are written into its positions
     * array.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(this.fontRed, this.fontGreen, this.fontBlue);
        graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Title inset is (font height + 4) / 5 on both axes; a 16-pixel font gives a 4-pixel
        // margin.
        graphics.drawString(this.title, (this.font.getHeight() + 4) / 5, (this.font.getHeight() + 4) / 5, Graphics.TOP | Graphics.LEFT);
        // List screens show the OK and selection soft-key labels at the bottom centre and bottom
        // right.
        if (this.mainMenuActive || this.settingsActive || this.themesActive) {
            graphics.drawString("OK", this.getWidth() / 2,
                    this.getHeight() - this.font.getHeight() - 2,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("Выбор",
                    this.getWidth() - this.font.stringWidth("Выбор") - 2,
                    this.getHeight() - this.font.getHeight() - 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Every screen except the main menu shows the back label at the bottom left; its x is the
        // label's own width + 2 because the anchor is RIGHT.
        if (!this.mainMenuActive) {
            graphics.drawString("Назад", this.font.stringWidth("Назад") + 2,
                    this.getHeight() - this.font.getHeight() - 2,
                    Graphics.TOP | Graphics.RIGHT);
        }

        if (this.mainMenuActive) {
            this.setTitle("Главное меню");
            // Rows are numbered from 1 so that row 0 stays free for the title; positions[k]
            // becomes k + 1.
            for (int i=1; i<(this.mainMenuItems.size() + 1); i++) {
                graphics.drawString((String) this.mainMenuItems
                        .elementAt(i - 1),
                        this.cursorImage.getWidth() + 6,
                        i * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                this.mainMenuPositions[i - 1] = i;
            }
            // The cursor is drawn at the row of the current selection: selection 2 gives row 3, so
            // y = 3 * lineHeight + 1.
            graphics.drawImage(this.cursorImage, 3,
                    (this.mainMenuPositions[this.mainSelection]
                            * this.lineHeight + 1),
                    Graphics.TOP | Graphics.LEFT);
        }

        if (this.themesActive) {
            this.setTitle("Темы");
            for (int i=1; i<(this.themeItems.size() + 1); i++) {
                graphics.drawString((String) this.themeItems
                        .elementAt(i - 1),
                        this.cursorImage.getWidth() + 6,
                        i * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                this.themePositions[i - 1] = i;
            }
            // The theme cursor follows themeIndex itself, since the theme list has no separate
            // selection variable.
            graphics.drawImage(this.cursorImage, 3,
                    (this.themePositions[this.themeIndex]
                            * this.lineHeight + 1),
                    Graphics.TOP | Graphics.LEFT);
        }

        // Deferred save: it runs only once settingsActive is false, so changes made in settings
        // are written when the screen is left. A theme change is saved on the next paint, because
        // settings is not open then. The folder is re-read from the text box first, and after
        // saving the store is reopened and the values are reloaded.
        if (this.saveRequested && this.settingsActive == false) {
            this.workingFolder = this.settingsForm.textBox
                    .getString();
            this.save();
            this.loadSettings();
            this.saveRequested = false;
        }

        // The settings screen shows either the main settings list or, when dangerMenuActive is
        // set, the nested dangerous-files list in the same area.
        if (this.settingsActive) {
            if (!this.dangerMenuActive) {
                this.setTitle("Настройки");
                for (int i=1; i<(this.settingsItems.size() + 1); i++) {
                    // Labels are shifted right by twice the icon column so that each row has room
                    // for the icon before it and the cursor before that.
                    graphics.drawString((String) this.settingsItems
                            .elementAt(i - 1),
                            (this.cursorImage.getWidth() + 6) << 1,
                            i * this.lineHeight + 1,
                            Graphics.TOP | Graphics.LEFT);
                    // Rows 0 and 2 open further screens and show the cursor image as a marker;
                    // rows 1, 3 and 4 are toggles that show a pressed or plain button image
                    // according to their flag.
                    if (i - 1 == 0) {
                        graphics.drawImage(this.cursorImage,
                                this.cursorImage.getWidth() + 6,
                                i * this.lineHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (i - 1 == 1) {
                        if (this.logEnabled) {
                            this.checkboxImage = this.buttonPressedImage;
                        } else {
                            this.checkboxImage = this.buttonImage;
                        }
                        graphics.drawImage(this.checkboxImage,
                                this.cursorImage.getWidth() + 6,
                                i * this.lineHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (i - 1 == 2) {
                        graphics.drawImage(this.cursorImage,
                                this.cursorImage.getWidth() + 6,
                                i * this.lineHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (i - 1 == 3) {
                        if (this.autostartEnabled) {
                            this.autostartImage = this.buttonPressedImage;
                        } else {
                            this.autostartImage = this.buttonImage;
                        }
                        graphics.drawImage(this.autostartImage,
                                this.cursorImage.getWidth() + 6,
                                i * this.lineHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (i - 1 == 4) {
                        if (this.backupEnabled) {
                            this.backupImage = this.buttonPressedImage;
                        } else {
                            this.backupImage = this.buttonImage;
                        }
                        graphics.drawImage(this.backupImage,
                                this.cursorImage.getWidth() + 6,
                                i * this.lineHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    this.settingsPositions[i - 1] = i;
                }
                // The selection cursor sits in the leftmost column at x = 3, beside the row icons.
                graphics.drawImage(this.cursorImage, 3,
                        (this.settingsPositions[this.settingsSelection]
                                * this.lineHeight + 1),
                        Graphics.TOP | Graphics.LEFT);
            }
            if (this.dangerMenuActive) {
                this.setTitle("Опасные файлы");
                for (int i=1; i<(this.dangerItems.size() + 1); i++) {
                    graphics.drawString((String) this.dangerItems
                            .elementAt(i - 1),
                            (this.cursorImage.getWidth() + 6) << 1,
                            i * this.lineHeight + 1,
                            Graphics.TOP | Graphics.LEFT);
                    this.dangerIndexes[i - 1] = i;
                }
                // All three radios are drawn off, and then the one at dangerAction is drawn on
                // over its row. This shows the saved choice independently of the cursor, which
                // marks dangerSelection.
                graphics.drawImage(this.radioOffImage,
                        this.cursorImage.getWidth() + 6,
                        this.dangerIndexes[0] * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.radioOffImage,
                        this.cursorImage.getWidth() + 6,
                        this.dangerIndexes[1] * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.radioOffImage,
                        this.cursorImage.getWidth() + 6,
                        this.dangerIndexes[2] * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.radioOnImage,
                        this.cursorImage.getWidth() + 6,
                        this.dangerIndexes[this.dangerAction]
                                * this.lineHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.cursorImage, 3,
                        (this.dangerIndexes[this.dangerSelection]
                                * this.lineHeight + 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // The scan screen hands statusText to scanView, using a box below the title that is inset
        // 3 pixels at the sides and kept clear of the bottom soft-key area.
        if (this.scanActive) {
            this.setTitle("Сканирование...");
            this.scanView.draw(3, this.font.getHeight() + 6,
                    this.getWidth() - 6,
                    this.getHeight() - 6 - this.font.getHeight() - 18, 5,
                    Font.SIZE_SMALL, Font.STYLE_BOLD, Font.FACE_PROPORTIONAL, graphics, this.statusText);
            this.scanView.flush();
        }

        // The about screen reuses scanView with the same box to lay out aboutText.
        if (this.aboutActive) {
            this.setTitle("Разработчик: Иван Петров");
            this.scanView.draw(3, this.font.getHeight() + 6,
                    this.getWidth() - 6,
                    this.getHeight() - 6 - this.font.getHeight() - 18, 5,
                    Font.SIZE_SMALL, Font.STYLE_BOLD, Font.FACE_PROPORTIONAL, graphics, this.aboutText);
            this.scanView.flush();
        }

        // The splash is drawn last so that it covers everything else until the first key release
        // clears showSplash.
        if (this.showSplash) {
            PaintHelper paintHelper = new PaintHelper();
            paintHelper.paint(paintHelper.buffer.getGraphics());
            graphics.drawImage(paintHelper.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Scan loop: marks the scan screen active, runs one scan, vibrates, returns to the main menu,
     * then waits 18 seconds and scans again. Only an interrupt ends it, and the back keys send one
     * when mainSelection is 0.
     */
    public final void run() {
        while (true) {
            System.gc();
            this.scanActive = true;
            this.mainMenuActive = false;

            // S75/SL75 and phones without JSR-75 use the fallback scanner
            try {
                // If the platform property is null, endsWith throws, which also leads to the
                // fallback scanner. The same happens if the file-connection class is missing or if
                // the first scanner throws.
                if (!System.getProperty("microedition.platform").endsWith("S75")
                        && !System.getProperty("microedition.platform").endsWith("SL75")) {
                    Class.forName("javax.microedition.io.file.FileConnection");
                    new VirusScanner2().scanFiles();
                } else {
                    // Thrown only to reach the catch, so that the listed platforms go through the
                    // same fallback path as phones without the file API.
                    throw new Exception();
                }
            } catch (Exception e) {
                new VirusScanner().runScan();
            }

            // Vibration failures are ignored so that the screen flags below are still reset.
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception e) {
            }

            this.scanActive = false;
            this.mainMenuActive = true;

            try {
                // An interrupt that arrives during the scan or the wait makes this sleep throw,
                // and the return ends the loop and the thread.
                Thread.sleep(18000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return; // Назад: no more checks until Начать проверку
            }

        }
    }

    // a thread starts only once: after Назад has ended the checks, a new one starts them again
    private void startChecks() {
        // Checks whether the thread is still alive, so a second start request during a running
        // scan or its 18-second wait does nothing, and a new Thread is created only after the old
        // one has ended.
        if (!this.worker.isAlive()) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Stores the message shown on the scan screen and requests a redraw to display it.
     */
    public final void setStatusText(String text) {
        this.statusText = text;
        this.repaint();
    }

    /**
     * Handles key presses in three stages. The first stage is a soft-key and navigation table: one
     * set of key codes when the file-connection class exists, another when it does not. The second
     * stage handles the numeric, star and pound keys on every device. The third stage wraps the
     * cursors of the active screens, and the method ends with a repaint.
     */
    public final void keyPressed(int keyCode) {
        // While the splash is shown a press only repaints; keyReleased then clears the splash, so
        // the first key press never acts on a menu.
        if (this.showSplash) {
            this.repaint();
            return;
        }

        try {
            // Loading the file-connection class chooses the key table: if it loads, the switch
            // below applies, and if it throws, the catch uses the alternate codes.
            Class.forName("javax.microedition.io.file.FileConnection");
            switch (keyCode) {

                // Select keys. The branches run in a fixed order (dangerous-files list, settings,
                // themes, main menu), so that a screen opened by this press is not also acted on
                // during the same press.
                case -7:
                case -5:
                case -4:
                    // Copies the cursor to the chosen action. Because settingsActive stays true
                    // under the nested list, the settings branch below also runs; with
                    // settingsSelection still 2, it only re-sets dangerMenuActive and marks a
                    // save.
                    if (this.dangerMenuActive) {
                        if (this.dangerSelection == 0) {
                            this.dangerAction = this.dangerSelection;
                        } else if (this.dangerSelection == 1) {
                            this.dangerAction = this.dangerSelection;
                        } else if (this.dangerSelection == 2) {
                            this.dangerAction = this.dangerSelection;
                        }
                    }

                    // Every select on the settings screen marks a save, even when it opens a
                    // sub-screen. Row 0 opens the folder editor, rows 1, 3 and 4 flip their flags,
                    // and row 2 opens the nested list.
                    if (this.settingsActive) {
                        this.saveRequested = true;
                        if (this.settingsSelection == 0) {
                            this.settingsForm.open();
                        }

                        if (this.settingsSelection == 1) {
                            if (this.logEnabled) {
                                this.logEnabled = false;
                            } else {
                                this.logEnabled = true;
                            }
                        }

                        if (this.settingsSelection == 2) {
                            this.dangerMenuActive = true;
                        }

                        if (this.settingsSelection == 3) {
                            if (this.autostartEnabled) {
                                this.autostartEnabled = false;
                            } else {
                                this.autostartEnabled = true;
                            }
                        }

                        if (this.settingsSelection == 4) {
                            if (this.backupEnabled) {
                                this.backupEnabled = false;
                            } else {
                                this.backupEnabled = true;
                            }
                        }
                    }

                    // Applies whichever theme the up/down keys have moved themeIndex to, then
                    // marks it for saving.
                    if (this.themesActive) {
                        if (this.themeIndex == 0) {
                            this.fontRed = 255;
                            this.fontGreen = 255;
                            this.fontBlue = 255;
                            ThemeStandard aThemeStandard = new ThemeStandard();
                            this.background = aThemeStandard.createBackground(this.font);
                        }

                        if (this.themeIndex == 1) {
                            this.fontRed = 0;
                            this.fontGreen = 0;
                            this.fontBlue = 0;
                            ThemeInverted aThemeInverted = new ThemeInverted();
                            this.background = aThemeInverted.createBackground(this.font);
                        }

                        if (this.themeIndex == 2) {
                            this.fontRed = 0;
                            this.fontGreen = 0;
                            this.fontBlue = 0;
                            ThemeCustom aThemeCustom = new ThemeCustom();
                            this.background = aThemeCustom.createBackground(this.font);
                        }

                        this.repaint();
                        this.saveRequested = true;
                    }

                    // This branch is checked last so that setting settingsActive or themesActive
                    // here does not trigger those branches above in the same press.
                    if (this.mainMenuActive) {
                        if (this.mainSelection == 0) {
                            this.mainMenuActive = false;
                            this.scanActive = true;
                            // startChecks begins the run loop, which then keeps scanning every 18
                            // seconds until a back key interrupts it.
                            this.startChecks();
                        } else if (this.mainSelection == 1) {
                            this.settingsActive = true;
                            this.mainMenuActive = false;
                        } else if (this.mainSelection == 2) {
                            try {
                                Main.m.platformRequest("http://online.us.drweb.com/?url=1");
                            } catch (Exception e) {
                            }
                        } else if (this.mainSelection != 2) {
                            if (this.mainSelection == 3) {
                                this.mainMenuActive = false;
                                this.themesActive = true;
                            } else if (this.mainSelection == 4) {
                                this.mainMenuActive = false;
                                this.aboutActive = true;
                            } else if (this.mainSelection == 5) {
                                Main.m.destroyApp(true);
                            }
                        }
                    }
                    break;
                // Back keys act on mainSelection, which still points at the entry that opened the
                // current screen. Entry 0 interrupts the scan thread, and entry 1 closes the
                // nested list first if it is open, otherwise the settings screen. Entry 2 opens no
                // screen, so it has no branch here.
                case -6:
                case -3:
                    if (this.mainSelection == 0) {
                        this.worker.interrupt();
                        this.scanActive = false;
                        this.mainMenuActive = true;
                        System.gc();
                    } else if (this.mainSelection == 1 && this.dangerMenuActive) {
                        this.dangerMenuActive = false;
                    } else if (this.mainSelection == 1) {
                        this.settingsActive = false;
                        this.mainMenuActive = true;
                    } else if (this.mainSelection != 2) {
                        if (this.mainSelection == 3) {
                            this.themesActive = false;
                            this.mainMenuActive = true;
                        } else if (this.mainSelection == 4) {
                            this.aboutActive = false;
                            this.mainMenuActive = true;
                        }
                    }
                    break;
                // Down key: moves the cursor of every active screen. In settings, the main list's
                // cursor is frozen while the nested list is open.
                case -2:
                    if (this.mainMenuActive) {
                        ++this.mainSelection;
                    }

                    if (this.themesActive) {
                        ++this.themeIndex;
                    }

                    if (this.settingsActive && !this.dangerMenuActive) {
                        ++this.settingsSelection;
                    }

                    if (this.dangerMenuActive) {
                        ++this.dangerSelection;
                    }
                    break;
                // Up key: the mirror image of down; the range checks after the switches wrap a
                // negative index to the last row.
                case -1:
                    if (this.mainMenuActive) {
                        --this.mainSelection;
                    }

                    if (this.themesActive) {
                        --this.themeIndex;
                    }

                    if (this.settingsActive && !this.dangerMenuActive) {
                        --this.settingsSelection;
                    }

                    if (this.dangerMenuActive) {
                        --this.dangerSelection;
                    }
            }
        } catch (Exception fileApiMissing) {
            // key codes used when JSR-75 is not available
            switch (keyCode) {

                case -62:
                case -26:
                case -11:
                case -4:
                    if (this.dangerMenuActive) {
                        if (this.dangerSelection == 0) {
                            this.dangerAction = this.dangerSelection;
                        } else if (this.dangerSelection == 1) {
                            this.dangerAction = this.dangerSelection;
                        } else if (this.dangerSelection == 2) {
                            this.dangerAction = this.dangerSelection;
                        }
                    }

                    if (this.settingsActive) {
                        this.saveRequested = true;
                        if (this.settingsSelection == 0) {
                            this.settingsForm.open();
                        }

                        if (this.settingsSelection == 1) {
                            if (this.logEnabled) {
                                this.logEnabled = false;
                            } else {
                                this.logEnabled = true;
                            }
                        }

                        if (this.settingsSelection == 2) {
                            this.dangerMenuActive = true;
                        }

                        if (this.settingsSelection == 3) {
                            if (this.autostartEnabled) {
                                this.autostartEnabled = false;
                            } else {
                                this.autostartEnabled = true;
                            }
                        }

                        if (this.settingsSelection == 4) {
                            if (this.backupEnabled) {
                                this.backupEnabled = false;
                            } else {
                                this.backupEnabled = true;
                            }
                        }
                    }

                    if (this.themesActive) {
                        if (this.themeIndex == 0) {
                            this.fontRed = 255;
                            this.fontGreen = 255;
                            this.fontBlue = 255;
                            ThemeStandard aThemeStandard = new ThemeStandard();
                            this.background = aThemeStandard.createBackground(this.font);
                        }

                        if (this.themeIndex == 1) {
                            this.fontRed = 0;
                            this.fontGreen = 0;
                            this.fontBlue = 0;
                            ThemeInverted aThemeInverted = new ThemeInverted();
                            this.background = aThemeInverted.createBackground(this.font);
                        }

                        if (this.themeIndex == 2) {
                            this.fontRed = 0;
                            this.fontGreen = 0;
                            this.fontBlue = 0;
                            ThemeCustom aThemeCustom = new ThemeCustom();
                            this.background = aThemeCustom.createBackground(this.font);
                        }

                        this.repaint();
                        this.saveRequested = true;
                    }

                    if (this.mainMenuActive) {
                        if (this.mainSelection == 0) {
                            this.mainMenuActive = false;
                            this.scanActive = true;
                            this.startChecks();
                        } else if (this.mainSelection == 1) {
                            this.settingsActive = true;
                            this.mainMenuActive = false;
                        } else if (this.mainSelection == 2) {
                            try {
                                Main.m.platformRequest("http://online.us.drweb.com/?url=1");
                            } catch (Exception e) {
                            }
                        } else if (this.mainSelection != 2) {
                            if (this.mainSelection == 3) {
                                this.mainMenuActive = false;
                                this.themesActive = true;
                            } else if (this.mainSelection == 4) {
                                this.mainMenuActive = false;
                                this.aboutActive = true;
                            } else if (this.mainSelection == 5) {
                                Main.m.destroyApp(true);
                            }
                        }
                    }
                    break;
                case -61:
                case -12:
                case -1:
                    if (this.mainSelection == 0) {
                        this.worker.interrupt();
                        this.scanActive = false;
                        this.mainMenuActive = true;
                        System.gc();
                    } else if (this.mainSelection == 1 && this.dangerMenuActive) {
                        this.dangerMenuActive = false;
                    } else if (this.mainSelection == 1) {
                        this.settingsActive = false;
                        this.mainMenuActive = true;
                    } else if (this.mainSelection != 2) {
                        if (this.mainSelection == 3) {
                            this.themesActive = false;
                            this.mainMenuActive = true;
                        } else if (this.mainSelection == 4) {
                            this.aboutActive = false;
                            this.mainMenuActive = true;
                        }
                    }
                    break;
                case -60:
                    if (this.settingsActive && !this.dangerMenuActive) {
                        ++this.settingsSelection;
                    }

                    if (this.mainMenuActive) {
                        ++this.mainSelection;
                    }

                    if (this.dangerMenuActive) {
                        ++this.dangerSelection;
                    }

                    if (this.themesActive) {
                        ++this.themeIndex;
                    }

                    // Only in this table does the down key scroll the about screen, by calling
                    // scanView.advance().
                    if (this.aboutActive) {
                        this.scanView.advance();
                    }
                    break;
                case -59:
                    if (this.mainMenuActive) {
                        --this.mainSelection;
                    }

                    if (this.themesActive) {
                        --this.themeIndex;
                    }

                    if (this.settingsActive && !this.dangerMenuActive) {
                        --this.settingsSelection;
                    }

                    if (this.dangerMenuActive) {
                        --this.dangerSelection;
                    }
            }
        }

        // Device-independent keys, handled after the table above for every press: pound saves a
        // screenshot, star leaves the application's screen, 0 runs the garbage collector, 2 and 8
        // move the cursor, 4 goes back, and 5 and 6 select.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                // save a screenshot as PNG into the working folder
                try {
                    // Renders the current frame into the offscreen image so that the PNG shows
                    // exactly what paint would draw.
                    this.paint(this.offscreenImage.getGraphics());

                    try {
                        Class.forName("javax.microedition.io.file.FileConnection");
                        new SystemCheck();
                        Image image = this.offscreenImage;
                        String folder = this.workingFolder;
                        int width = image.getWidth();
                        int height = image.getHeight();
                        try {
                            // Reads the pixels into a temporary array that is not kept; the
                            // encoder below receives the image itself.
                            image.getRGB(new int[width * height], 0, width, 0, 0, width, height);
                            PngEncoder encoder = new PngEncoder(image, true, 0, 9);
                            // Builds the file name as day, month and year, then an underscore,
                            // then hour, minute and second. Minute, second, hour and month are
                            // zero-padded to two digits (7 becomes "07"); the day is not padded,
                            // so names for days 1 to 9 are one character shorter.
                            Calendar now = Calendar.getInstance();
                            String minute = "" + now.get(Calendar.MINUTE);
                            String second = "" + now.get(Calendar.SECOND);
                            String hour = "" + now.get(Calendar.HOUR_OF_DAY);
                            String day = "" + now.get(Calendar.DAY_OF_MONTH);
                            String month = "" + (now.get(Calendar.MONTH) + 1);
                            String year = "" + now.get(Calendar.YEAR);
                            if (minute.length() < 2) {
                                minute = "0" + minute;
                            }
                            if (second.length() < 2) {
                                second = "0" + second;
                            }
                            if (hour.length() < 2) {
                                hour = "0" + hour;
                            }
                            if (month.length() < 2) {
                                month = "0" + month;
                            }
                            String stamp = day + month + year + "_" + hour + minute + second;
                            FileConnection connection = (FileConnection) Connector.open(
                                    "file:///" + folder + "Shot_" + stamp + ".png");
                            // An existing file with the same name (a second shot within the same
                            // second) is deleted first, so that create does not fail.
                            if (connection.exists()) {
                                connection.delete();
                            }
                            connection.create();
                            OutputStream stream = connection.openOutputStream();
                            byte[] data = encoder.encode();
                            // When the encoder returns null nothing is written, but the empty file
                            // created above remains.
                            if (data == null) {
                                System.out.println("Null image");
                            } else {
                                stream.write(data);
                            }
                            stream.close();
                            connection.close();
                        } catch (Exception e) {
                        }
                    } catch (Exception fileApiMissing) {
                        // Same screenshot steps through the vendor file-connection class, used
                        // when the standard file API is missing.
                        new FileFallback();
                        Image image = this.offscreenImage;
                        String folder = this.workingFolder;
                        int width = image.getWidth();
                        int height = image.getHeight();
                        try {
                            image.getRGB(new int[width * height], 0, width, 0, 0, width, height);
                            PngEncoder encoder = new PngEncoder(image, true, 0, 9);
                            Calendar now = Calendar.getInstance();
                            String minute = "" + now.get(Calendar.MINUTE);
                            String second = "" + now.get(Calendar.SECOND);
                            String hour = "" + now.get(Calendar.HOUR_OF_DAY);
                            String day = "" + now.get(Calendar.DAY_OF_MONTH);
                            String month = "" + (now.get(Calendar.MONTH) + 1);
                            String year = "" + now.get(Calendar.YEAR);
                            if (minute.length() < 2) {
                                minute = "0" + minute;
                            }
                            if (second.length() < 2) {
                                second = "0" + second;
                            }
                            if (hour.length() < 2) {
                                hour = "0" + hour;
                            }
                            if (month.length() < 2) {
                                month = "0" + month;
                            }
                            String stamp = day + month + year + "_" + hour + minute + second;
                            com.siemens.mp.io.file.FileConnection connection =
                                    (com.siemens.mp.io.file.FileConnection) Connector.open(
                                            "file:///" + folder + "Shot_" + stamp + ".png");
                            if (connection.exists()) {
                                connection.delete();
                            }
                            connection.create();
                            OutputStream stream = connection.openOutputStream();
                            byte[] data = encoder.encode();
                            if (data == null) {
                                System.out.println("Null image");
                            } else {
                                stream.write(data);
                            }
                            stream.close();
                            connection.close();
                        } catch (Exception e) {
                        }
                    }

                    // The vibration signals that the shot finished; a failure anywhere in this
                    // case is swallowed, and the vibration is then skipped.
                    System.gc();
                    Main.m.display.vibrate(1000);
                } catch (Exception e) {
                }
                break;
            // Star key: tries one native menu request when the vendor file class exists, then a
            // second when both probed classes exist. If neither works it passes null to
            // setCurrent, which in MIDP asks the device to move the application to the background.
            case Canvas.KEY_STAR:
                try {
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    Main.m.platformRequest("native:ELSE_STR_MYMENU");
                } catch (Exception e) {
                    try {
                        Class.forName("com.siemens.mp.game.Light");
                        Class.forName("javax.microedition.io.file.FileConnection");
                        Main.m.platformRequest("native:CKLK_CK_MAINMNU");
                    } catch (Exception e2) {
                        Main.m.display.setCurrent(null);
                    }
                }
                break;
            case Canvas.KEY_NUM0:
                System.gc();
                break;
            // Key 2 moves up on every device, in addition to the soft-key tables above.
            case Canvas.KEY_NUM2:
                if (this.mainMenuActive) {
                    --this.mainSelection;
                }

                if (this.themesActive) {
                    --this.themeIndex;
                }

                if (this.settingsActive && !this.dangerMenuActive) {
                    --this.settingsSelection;
                }

                if (this.dangerMenuActive) {
                    --this.dangerSelection;
                }
                break;
            // Key 4 goes back with the same mainSelection-based rules as the back soft keys.
            case Canvas.KEY_NUM4:
                if (this.mainSelection == 0) {
                    this.worker.interrupt();
                    this.scanActive = false;
                    this.mainMenuActive = true;
                    System.gc();
                } else if (this.mainSelection == 1 && this.dangerMenuActive) {
                    this.dangerMenuActive = false;
                } else if (this.mainSelection == 1) {
                    this.settingsActive = false;
                    this.mainMenuActive = true;
                } else if (this.mainSelection != 2) {
                    if (this.mainSelection == 3) {
                        this.themesActive = false;
                        this.mainMenuActive = true;
                    } else if (this.mainSelection == 4) {
                        this.aboutActive = false;
                        this.mainMenuActive = true;
                    }
                }
                break;
            // Keys 5 and 6 select with the same ordered branches as the select soft keys.
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
                if (this.dangerMenuActive) {
                    if (this.dangerSelection == 0) {
                        this.dangerAction = this.dangerSelection;
                    } else if (this.dangerSelection == 1) {
                        this.dangerAction = this.dangerSelection;
                    } else if (this.dangerSelection == 2) {
                        this.dangerAction = this.dangerSelection;
                    }
                }

                if (this.settingsActive) {
                    this.saveRequested = true;
                    if (this.settingsSelection == 0) {
                        this.settingsForm.open();
                    }

                    if (this.settingsSelection == 1) {
                        if (this.logEnabled) {
                            this.logEnabled = false;
                        } else {
                            this.logEnabled = true;
                        }
                    }

                    if (this.settingsSelection == 2) {
                        this.dangerMenuActive = true;
                    }

                    if (this.settingsSelection == 3) {
                        if (this.autostartEnabled) {
                            this.autostartEnabled = false;
                        } else {
                            this.autostartEnabled = true;
                        }
                    }

                    if (this.settingsSelection == 4) {
                        if (this.backupEnabled) {
                            this.backupEnabled = false;
                        } else {
                            this.backupEnabled = true;
                        }
                    }
                }

                if (this.themesActive) {
                    if (this.themeIndex == 0) {
                        this.fontRed = 255;
                        this.fontGreen = 255;
                        this.fontBlue = 255;
                        ThemeStandard aThemeStandard = new ThemeStandard();
                        this.background = aThemeStandard.createBackground(this.font);
                    }

                    if (this.themeIndex == 1) {
                        this.fontRed = 0;
                        this.fontGreen = 0;
                        this.fontBlue = 0;
                        ThemeInverted aThemeInverted = new ThemeInverted();
                        this.background = aThemeInverted.createBackground(this.font);
                    }

                    if (this.themeIndex == 2) {
                        this.fontRed = 0;
                        this.fontGreen = 0;
                        this.fontBlue = 0;
                        ThemeCustom aThemeCustom = new ThemeCustom();
                        this.background = aThemeCustom.createBackground(this.font);
                    }

                    this.repaint();
                    this.saveRequested = true;
                }

                if (this.mainMenuActive) {
                    if (this.mainSelection == 0) {
                        this.mainMenuActive = false;
                        this.scanActive = true;
                        this.startChecks();
                    } else if (this.mainSelection == 1) {
                        this.settingsActive = true;
                        this.mainMenuActive = false;
                    } else if (this.mainSelection == 2) {
                        try {
                            Main.m.platformRequest("http://online.us.drweb.com/?url=1");
                        } catch (Exception e) {
                        }
                    } else if (this.mainSelection != 2) {
                        if (this.mainSelection == 3) {
                            this.mainMenuActive = false;
                            this.themesActive = true;
                        } else if (this.mainSelection == 4) {
                            this.mainMenuActive = false;
                            this.aboutActive = true;
                        } else if (this.mainSelection == 5) {
                            Main.m.destroyApp(true);
                        }
                    }
                }
                break;
            // Key 8 moves down like the down soft keys, except that it does not scroll the about
            // text.
            case Canvas.KEY_NUM8:
                if (this.mainMenuActive) {
                    ++this.mainSelection;
                }

                if (this.dangerMenuActive) {
                    ++this.dangerSelection;
                }

                if (this.themesActive) {
                    ++this.themeIndex;
                }

                if (this.settingsActive && !this.dangerMenuActive) {
                    ++this.settingsSelection;
                }
        }

        // Wraps each active screen's cursor: stepping above the first row goes to the last (-1
        // becomes 5 in the main menu), and stepping past the last goes back to 0. Only active
        // screens are checked, so cursors of hidden screens keep their last value.
        if (this.mainMenuActive) {
            if (this.mainSelection < 0) {
                this.mainSelection = this.mainMenuItems.size() - 1;
            } else if (this.mainSelection > this.mainMenuItems.size() - 1) {
                this.mainSelection = 0;
            }
        }

        if (this.themesActive) {
            // themeIndex is wrapped here as well, so it always names one of the three themes that
            // select can apply.
            if (this.themeIndex < 0) {
                this.themeIndex = this.themeItems.size() - 1;
            } else if (this.themeIndex > this.themeItems.size() - 1) {
                this.themeIndex = 0;
            }
        }

        if (this.settingsActive) {
            if (this.settingsSelection < 0) {
                this.settingsSelection = this.settingsItems.size() - 1;
            } else if (this.settingsSelection > this.settingsItems.size() - 1) {
                this.settingsSelection = 0;
            }
        }

        if (this.dangerMenuActive) {
            if (this.dangerSelection < 0) {
                this.dangerSelection = this.dangerItems.size() - 1;
            } else if (this.dangerSelection > this.dangerItems.size() - 1) {
                this.dangerSelection = 0;
            }
        }

        // Repaint after every handled press so that the new flags and cursors show immediately.
        this.repaint();
    }

    /**
     * Any key release ends the splash; before that, paint keeps drawing the splash over every
     * frame.
     */
    public final void keyReleased(int keyCode) {
        this.showSplash = false;
        this.repaint();
    }

    /**
     * Writes the settings in the order loadSettings reads them: log, autostart and backup as
     * booleans, then themeIndex and dangerAction as ints, 11 bytes in record 1. The write and
     * close blocks each run only while store is non-null, so their effect depends on whether the
     * deletion above succeeded.
     */
    private void save() {
        if (this.store != null) {
            try {
                // Removes the whole store, including any older record 1, before a write is
                // attempted.
                RecordStore.deleteRecordStore(this.storeName);
                this.store = null;
            } catch (RecordStoreException e) {
            }
        }

        if (this.store != null) {
            byte[] data = null;

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(buffer);
                stream.writeBoolean(this.logEnabled);
                stream.writeBoolean(this.autostartEnabled);
                stream.writeBoolean(this.backupEnabled);
                stream.writeInt(this.themeIndex);
                stream.writeInt(this.dangerAction);
                stream.flush();
                data = buffer.toByteArray();
                stream.close();
                // Record 1 is overwritten when it exists; a store without it throws
                // InvalidRecordIDException and the bytes are added instead, which gives ID 1 in an
                // empty store because RMS numbers records from 1.
                this.store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                try {
                    this.store.addRecord(data, 0, data.length);
                } catch (RecordStoreException e2) {
                }
            } catch (Exception e) {
            }
        }

        // Closes the store and drops the reference; the next paint-triggered loadSettings opens it
        // again.
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
                this.store = null;
            } catch (RecordStoreException e) {
            }
        }
    }

}
