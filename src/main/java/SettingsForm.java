/*
 * Edits a folder path in a TextBox and keeps it as record 1 of its own record store. restore loads
 * the stored text into the box, and open shows the box. commandAction either saves the edit or
 * discards it, then returns to the scanner canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

// The Систем. папка editor. The folder is kept in a record store of its own.
public class SettingsForm implements CommandListener {
    private static final String STORE_NAME = "Систем. папка";
    TextBox textBox;
    Command saveCommand;
    Command backCommand;

    public static void restore(SettingsForm form) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store gives an empty string; if opening or reading fails, the box keeps its
            // current text.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            form.textBox.setString(data == null ? "" : new String(data, "UTF-8"));
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void open() {
        Main.m.display.setCurrent(this.textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            try {
                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                byte[] data = this.textBox.getString().getBytes("UTF-8");
                if (store.getNumRecords() > 0) {
                    // Record 1 is overwritten once it exists, so saving never adds a second
                    // record.
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        } else {
            // Any command other than save reloads the stored text, dropping unsaved edits.
            restore(this);
        }
        Main.m.display.setCurrent(Main.m.scannerCanvas);
    }
}
