/*
 * Turns Base64 text of compressed bytes back into a UTF-8 string, choosing gzip or zlib inflation
 * from the first two bytes; any failure in decoding, inflating or reading is logged and gives
 * null.
 */
package so.plotline.insights.Helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class CompressionUtils {
    /** Base64 of gzip (or of zlib deflate) to text; null when it cannot be decoded. */
    public static String decompress(String compressed) {
        try {
            byte[] bytes = Base64.decode(compressed, Base64.DEFAULT);
            // Gzip data starts with 0x1f 0x8b; the masks are needed because Java bytes are signed,
            // so 0x8b would otherwise read as -117.
            boolean gzip = bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
            InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes))
                    : new InflaterInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }
}
