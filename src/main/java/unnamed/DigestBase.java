package unnamed;

public abstract class DigestBase {
    private byte[] buffer;
    private int bufferPos;
    private long byteCount;

    public DigestBase() {
        buffer = new byte[4];
        bufferPos = 0;
        byteCount = 0;
    }

    /**
     * Updates this digest with a single byte.
     * @param value the byte value to include in the digest
     */
    public final void update(byte value) {
        buffer[bufferPos++] = value;
        if (bufferPos == buffer.length) {
            processWord(buffer, 0);
            bufferPos = 0;
        }

        ++byteCount;
    }

    /**
     * Updates this digest with a buffer of bytes.
     * @param data the byte array to include in the digest
     * @param start the starting position in the array
     * @param length the length of the range
     */
    public final void updateRange(byte[] data, int start, int length) {
        while (bufferPos != 0 && length > 0) {
            update(data[start]);
            ++start;
            --length;
        }

        while (length > buffer.length) {
            processWord(data, start);
            start += buffer.length;
            length -= buffer.length;
            byteCount += (long)buffer.length;
        }

        while (length > 0) {
            update(data[start]);
            ++start;
            --length;
        }
    }

    /**
     * Append formatting data and calculate digest.
     */
    public final void finish() {
        long bitLen = byteCount << 3;

        // append padding bits
        update((byte)0x80);
        while (bufferPos != 0) {
            update((byte)0);
        }

        // append length
        appendLength(bitLen);
        compress();
    }

    /**
     * Sets up the digest for processing a new message.
     */
    public void reset() {
        byteCount = 0;
        bufferPos = 0;

        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 0;
        }
    }

    // These are implemented in subclasses
    public abstract void processWord(byte[] data, int start);
    public abstract void appendLength(long bitLen);
    public abstract void compress();
}
