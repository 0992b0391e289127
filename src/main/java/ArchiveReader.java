import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// A ZIP or JAR stream: reading it gives the current entry's data
public class ArchiveReader extends ZipInputStream {

    public ArchiveReader(InputStream in) {
        super(in);
    }

    // the next entry; null at the end, or when the stream holds no ZIP
    public ArchiveEntry nextEntry() throws IOException {
        ZipEntry entry = getNextEntry();
        return entry == null ? null : new ArchiveEntry(entry);
    }
}
