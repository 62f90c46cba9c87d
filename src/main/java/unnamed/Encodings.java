package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Character tables of single-byte code pages.
 */
public final class Encodings {

    /**
     * The characters of bytes 0x80..0xFF of the code page, in byte order.
     */
    public static String decode(String encoding) {
        byte[] upper = new byte[128];
        for (int i = 0; i < upper.length; i++) {
            upper[i] = (byte) (0x80 + i);
        }
        try {
            // An unsupported encoding becomes an unchecked exception, so callers need no catch.
            return new String(upper, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
