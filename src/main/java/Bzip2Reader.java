import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

// A bzip2 stream whose "BZ" the caller has already read
public class Bzip2Reader extends CBZip2InputStream {

    /**
     * The header is read here, so a bad stream can throw at construction.
     */
    public Bzip2Reader(InputStream in) throws IOException {
        super(in);
    }
}
