/*
 * Reads a whole stream into memory at construction, doubling a 1 KB buffer whenever it fills, then
 * decodes bytes, big-endian ints and length-prefixed one-byte-per-char strings from position,
 * which callers set directly to seek.
 */
import java.io.IOException;
import java.io.InputStream;

/** Reads a resource's bytes from a settable position. Strings are a 2-byte length, then Latin-1. */
public final class DataReader {
    public int position;
    private byte[] data;

    public DataReader(InputStream in) {
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            int n;
            // A read returning 0 or -1 ends loading; an IOException keeps whatever was read before
            // it.
            while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
                if (length == buffer.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
    }

    public byte readByte() {
        // No bounds check: reading past the end throws ArrayIndexOutOfBoundsException.
        return data[position++];
    }

    public int readInt() {
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
    }

    public String readString() {
        // A prefix of 00 03 is followed by three bytes, each becoming one char in 0..255.
        int length = (readByte() & 0xff) << 8 | readByte() & 0xff;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (readByte() & 0xff);
        }
        return new String(chars);
    }

    public void skip(int n) {
        position += n;
    }
}
