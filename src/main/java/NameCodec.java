// How the crc file keeps the names of scanned files: reversed
public final class NameCodec {

    public static String encode(String name) {
        return new StringBuffer(name).reverse().toString();
    }

    public static String decode(String text) {
        return new StringBuffer(text).reverse().toString();
    }
}
