/*
 * Holds the signature list. needsBootstrap reports whether the db file is absent from the working
 * folder, and load writes the bytes gathered in buffer there. matches reads dbInput to its end
 * once, keeps it as text, and scans it line by line. Each line is "name=signature"; the first
 * signature found inside the given text leaves its name in signatureName.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// The signature db: the JAR's /db, written once into the working folder; a line "name=signature" an entry
public final class SignatureDatabase2 {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    FileConnection dbFile = null;
    DataInputStream dbInput = null;
    String signatureName = "";
    /**
     * The whole db as text, cached after the first full read; null means it has not been read yet.
     */
    private String entries = null;

    public boolean needsBootstrap() {
        try {
            FileConnection file = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "db");
            boolean missing = !file.exists();
            file.close();
            return missing;
        } catch (Exception e) {
            // Any failure to open the file counts as missing.
            return true;
        }
    }

    public void load() {
        if (this.buffer.size() == 0) {
            return;
        }
        try {
            FileConnection file = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "db");
            // create fails if the file already exists, so an existing db is left as it is.
            file.create();
            OutputStream out = file.openOutputStream();
            this.buffer.writeTo(out);
            out.close();
            file.close();
        } catch (Exception e) {
        }
    }

    public boolean matches(String text) {
        try {
            if (this.entries == null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int c;
                while ((c = this.dbInput.read()) != -1) {
                    bytes.write(c);
                }
                this.entries = new String(bytes.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            // entries stays null on a failed read, so the next call tries reading again.
            return false;
        }
        int start = 0;
        while (start < this.entries.length()) {
            int end = this.entries.indexOf('\n', start);
            if (end == -1) {
                end = this.entries.length();
            }
            int split = this.entries.indexOf('=', start);
            // For the line "Foo=abc" at start 0, end is 7 and split is 3, giving "abc". A line
            // starting with '=' or with no '=' before its newline gives an empty signature and is
            // skipped.
            String signature = split > start && split < end ? this.entries.substring(split + 1, end).trim() : "";
            // Only the signature is lowered, so the text must already be lower case to match.
            if (signature.length() > 0 && text.indexOf(signature.toLowerCase()) != -1) {
                this.signatureName = this.entries.substring(start, split);
                return true;
            }
            // Moves past the newline; a trailing carriage return was already removed from the
            // signature by trim.
            start = end + 1;
        }
        return false;
    }
}
