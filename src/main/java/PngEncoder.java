/*
 * Turns an Image into PNG bytes in memory. encode reads the pixels, builds the IHDR body and the
 * deflated scanline data, and writes them after the signature; writeChunk frames each chunk with
 * its length and CRC. No state changes between calls, so encode can be called more than once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

// The PNG of an image's pixels: 8-bit RGBA (or RGB), zlib at the given level. The one filter the
// screenshot asks for, 0 (none), is the one written.
public class PngEncoder {
    private Image image;
    private boolean encodeAlpha;
    private int compressionLevel;

    public PngEncoder(Image image, boolean encodeAlpha, int filter, int compressionLevel) {
        this.image = image;
        this.encodeAlpha = encodeAlpha;
        this.compressionLevel = compressionLevel;
    }

    public byte[] encode() {
        int width = this.image.getWidth();
        int height = this.image.getHeight();
        int[] pixels = new int[width * height];
        this.image.getRGB(pixels, 0, width, 0, 0, width, height);
        // 3 bytes a pixel for RGB, 4 with alpha; with alpha, a 176-pixel row is 1 + 704 = 705
        // bytes.
        int channels = this.encodeAlpha ? 4 : 3;
        try {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerOut = new DataOutputStream(header);
            headerOut.writeInt(width);
            headerOut.writeInt(height);
            // Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then compression, filter and interlace
            // all 0.
            headerOut.write(new byte[] {8, (byte) (this.encodeAlpha ? 6 : 2), 0, 0, 0});

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DeflaterOutputStream zlib = new DeflaterOutputStream(data, new Deflater(this.compressionLevel));
            // One row buffer is reused for every row. Its first byte, the filter byte, is never
            // written and stays 0.
            byte[] row = new byte[1 + width * channels];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int at = 1 + x * channels;
                    // The ARGB int is split high byte first: 0x80FF2010 gives FF 20 10 and, with
                    // alpha, 80 last.
                    row[at] = (byte) (pixel >> 16);
                    row[at + 1] = (byte) (pixel >> 8);
                    row[at + 2] = (byte) pixel;
                    if (this.encodeAlpha) {
                        row[at + 3] = (byte) (pixel >>> 24);
                    }
                }
                zlib.write(row);
            }
            // Closing finishes the deflate stream; data holds incomplete output before this.
            zlib.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            writeChunk(png, "IHDR", header.toByteArray());
            writeChunk(png, "IDAT", data.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            // On any IOException the caller gets null instead of bytes.
            return null;
        }
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as PNG requires.
        crc.update(type.getBytes());
        crc.update(data);
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.write(type.getBytes());
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
