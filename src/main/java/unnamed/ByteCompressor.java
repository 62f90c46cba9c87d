package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the gzipped data of the server and of the packed stores. Data that is not gzipped throws
 * IOException, which callers take as "use the bytes as they are".
 */
public final class ByteCompressor {

    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Copies in 1024-byte chunks until read returns -1 at end of stream; the output buffer
        // grows as needed.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
