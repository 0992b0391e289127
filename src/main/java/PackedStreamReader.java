import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

// A gzip stream; throws on a stream that is no gzip
public class PackedStreamReader extends GZIPInputStream {

    public PackedStreamReader(InputStream in) throws IOException {
        super(in);
    }
}
