/*
 * Walks a JPEG's marker segments from the start of the stream to the first APP1 segment tagged
 * Exif, then reads the orientation entry of its TIFF IFD0 and maps it to degrees. The walk stops
 * at start-of-scan or end-of-image, and the stream is consumed as it goes.
 */
package exif;

import android.media.ExifInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the orientation tag of a JPEG's EXIF data (APP1 segment, TIFF IFD0).
 */
public class ExifReader {

    private static final int TAG_ORIENTATION = 0x0112;

    private final DataInputStream in;

    public ExifReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** The clockwise rotation in degrees the orientation tag asks for; 0 without EXIF data. */
    public int readRotation() throws IOException {
        switch (readOrientation()) {
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            // Any other value, including the mirrored orientations, gives 0.
            default: return 0;
        }
    }

    private int readOrientation() throws IOException {
        if (in.readUnsignedShort() != 0xFFD8) {
            throw new IOException("Not a JPEG");
        }
        while (true) {
            int marker = in.readUnsignedShort();
            // Start of scan or end of image: no EXIF segment came first.
            if (marker == 0xFFDA || marker == 0xFFD9) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            // The length field counts its own two bytes, so a length of 16 leaves a 14-byte body.
            byte[] segment = new byte[in.readUnsignedShort() - 2];
            in.readFully(segment);
            if (marker == 0xFFE1 && new String(segment, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                // After slice, offset 0 is the TIFF header, which all IFD offsets are relative to.
                return orientationOf(ByteBuffer.wrap(segment, 6, segment.length - 6).slice());
            }
        }
    }

    private static int orientationOf(ByteBuffer tiff) {
        // 0x4949 ("II") marks little-endian; any other value is read as big-endian.
        tiff.order(tiff.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int ifd = tiff.getInt(4);
        int count = tiff.getShort(ifd) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Entries are 12 bytes each and follow a 2-byte count, so entry 3 starts at ifd+38,
            // and its SHORT value sits at offset 8.
            int entry = ifd + 2 + i * 12;
            if ((tiff.getShort(entry) & 0xFFFF) == TAG_ORIENTATION) {
                return tiff.getShort(entry + 8) & 0xFFFF;
            }
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }
}
