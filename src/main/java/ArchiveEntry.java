/*
 * Gives a zip entry its own type, copied from an existing ZipEntry.
 */
import java.util.zip.ZipEntry;

public class ArchiveEntry extends ZipEntry {

    public ArchiveEntry(ZipEntry entry) {
        super(entry);
    }
}
