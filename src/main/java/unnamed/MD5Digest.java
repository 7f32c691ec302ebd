/*
 * Computes the 16-byte MD5 hash of data supplied as 32-bit words. processWord packs four bytes
 * into the sixteen-word buffer x and folds the block into the state when it fills. processLength
 * stores the message bit length in the last two words. doFinal calls finish(), writes the four
 * state words out and resets. State carried between calls is stateA to stateD, the buffer x and
 * its fill count xOff. processBlock clears both x and xOff after folding a block in.
 */
package unnamed;

/**
 * implementation of MD5 as described RFC 1321
 */
public class MD5Digest extends BlockDigest {
    /**
     * These four chaining words are set by reset and updated at the end of each processBlock.
     * doFinal writes them out in the order A, B, C, D.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * This buffer holds one sixteen-word block, and xOff counts its filled words from 0 to 16.
     * processBlock runs as soon as xOff reaches 16.
     */
    private int[] x = new int[16];
    private int xOff;

    public MD5Digest() {
        reset();
    }

    /**
     * return the size in bytes of the digest produced by this message digest.
     * @return the size in bytes
     */
    public int getDigestSize() {
        return 16;
    }

	/**
	 * process a 4-byte word into the working buffer.
	 * @param in the input buffer to get the word from
	 * @param inOffset the offset into "in" to get the word from
	 */
    public void processWord(byte[] in, int inOffset) {
        // Bytes are packed little-endian: 0x01, 0x02, 0x03, 0x04 become the word 0x04030201. The
        // caller must supply four readable bytes starting at inOffset.
        x[xOff++] = (in[inOffset] & 0xff) | ((in[inOffset + 1] & 0xff) << 8) | ((in[inOffset + 2] & 0xff) << 16) | ((in[inOffset + 3] & 0xff) << 24);
        if (xOff == 16) {
            processBlock();
        }
    }

    /**
     * Stores the message length in bits in the last two words of the block,
     * processing the current block first if there is no room left for it.
     * @param bitLength the message length in bits.
     */
    public void processLength(long bitLength) {
        // With 15 words filled, only slot 15 is free, but the length needs words 14 and 15. So the
        // partial block is folded in and cleared first, and the length then lands in an otherwise
        // zero block.
        if (xOff > 14) {
            processBlock();
        }
        // The int cast keeps the low 32 bits for word 14, and the unsigned shift puts the high 32
        // bits in word 15. This method only stores the length; it does not fold the block.
        x[14] = (int) (bitLength & 0xffffffff);
        x[15] = (int) (bitLength >>> 32);
    }

    /**
     * Writes the word little-endian, the reverse of processWord: 0x04030201 becomes the bytes
     * 0x01, 0x02, 0x03, 0x04.
     */
    private void writeInt(int value, byte[] output, int outOffset) {
        output[outOffset] = (byte) value;
        output[outOffset + 1] = (byte) (value >>> 8);
        output[outOffset + 2] = (byte) (value >>> 16);
        output[outOffset + 3] = (byte) (value >>> 24);
    }

    /**
     * Generate the final output of the digest.
     */
    public int doFinal(byte[] out, int outOff) {
        // finish() runs first, so the pending words and the length reach the state before it is
        // read.
        finish();
        writeInt(stateA, out, outOff);
        writeInt(stateB, out, outOff + 4);
        writeInt(stateC, out, outOff + 8);
        writeInt(stateD, out, outOff + 12);
        // Resetting after output lets the same object start a new message. The out array needs 16
        // bytes from outOff.
        reset();
        return 16;
    }

    /**
     * reset the digest to its initial state.
     */
    public void reset() {
        // The buffer is zeroed along with the chaining words, so words from an abandoned message
        // cannot leak into the next one.
        super.reset();
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        xOff = 0;
        for (int i = 0; i != x.length; i++) {
            x[i] = 0;
        }
    }

    private int rotateLeft(int value, int shift) {
        // Valid for shifts of 1 to 31. For example, rotateLeft(0x80000001, 1) gives 0x00000003.
        return (value << shift) | (value >>> (32 - shift));
    }

    private int roundF(int x, int y, int z) {
        // A bitwise choice: each result bit comes from y where x has a 1 and from z where x has a
        // 0. For x=1100, y=1010, z=0110, x&y is 1000 and ~x&z is 0010, giving 1010.
        return (x & y) | ((~x) & z);
    }

    private int roundG(int x, int y, int z) {
        // The same kind of choice with z as the selector: bits come from x where z is 1 and from y
        // where z is 0.
        return (x & z) | (y & (~z));
    }

    private int roundH(int x, int y, int z) {
        // Each result bit is the parity of the three input bits.
        return x ^ y ^ z;
    }

    private int roundI(int x, int y, int z) {
        // Each result bit is y flipped wherever x is 1 or z is 0.
        return y ^ (x | (~z));
    }

    /**
     * process a block of data from x
     */
    public void processBlock() {
        // The steps work on copies, so the stored state changes only once, after all 64 steps.
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;

        //
        // Round 1 - F cycle, 16 times.
        //  
        a = rotateLeft(a + roundF(b, c, d) + x[0] + 0xd76aa478, 7) + b;
        // Every step has the same shape: add the round function of the other three registers, one
        // buffer word and a constant, rotate, then add the next register in the cycle a, b, c, d.
        // Round 1 reads the words in order 0 to 15.
        d = rotateLeft(d + roundF(a, b, c) + x[1] + 0xe8c7b756, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + x[2] + 0x242070db, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + x[3] + 0xc1bdceee, 22) + c;

        a = rotateLeft(a + roundF(b, c, d) + x[4] + 0xf57c0faf, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + x[5] + 0x4787c62a, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + x[6] + 0xa8304613, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + x[7] + 0xfd469501, 22) + c;

        a = rotateLeft(a + roundF(b, c, d) + x[8] + 0x698098d8, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + x[9] + 0x8b44f7af, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + x[10] + 0xffff5bb1, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + x[11] + 0x895cd7be, 22) + c;

        a = rotateLeft(a + roundF(b, c, d) + x[12] + 0x6b901122, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + x[13] + 0xfd987193, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + x[14] + 0xa679438e, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + x[15] + 0x49b40821, 22) + c;

        //
        // Round 2 - G cycle, 16 times.
        //  
        a = rotateLeft(a + roundG(b, c, d) + x[1] + 0xf61e2562, 5) + b;
        // Round 2 starts at word 1 and steps by 5 modulo 16: 1, 6, 11, 0, 5 and so on.
        d = rotateLeft(d + roundG(a, b, c) + x[6] + 0xc040b340, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + x[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + x[0] + 0xe9b6c7aa, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + x[5] + 0xd62f105d, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + x[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + x[15] + 0xd8a1e681, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + x[4] + 0xe7d3fbc8, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + x[9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + x[14] + 0xc33707d6, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + x[3] + 0xf4d50d87, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + x[8] + 0x455a14ed, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + x[13] + 0xa9e3e905, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + x[2] + 0xfcefa3f8, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + x[7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + x[12] + 0x8d2a4c8a, 20) + c;

        //
        // Round 3 - H cycle, 16 times.
        //  
        a = rotateLeft(a + roundH(b, c, d) + x[5] + 0xfffa3942, 4) + b;
        // Round 3 starts at word 5 and steps by 3 modulo 16: 5, 8, 11, 14, 1 and so on.
        d = rotateLeft(d + roundH(a, b, c) + x[8] + 0x8771f681, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + x[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + x[14] + 0xfde5380c, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + x[1] + 0xa4beea44, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + x[4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + x[7] + 0xf6bb4b60, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + x[10] + 0xbebfbc70, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + x[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + x[0] + 0xeaa127fa, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + x[3] + 0xd4ef3085, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + x[6] + 0x04881d05, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + x[9] + 0xd9d4d039, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + x[12] + 0xe6db99e5, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + x[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + x[2] + 0xc4ac5665, 23) + c;

        //
        // Round 4 - I cycle, 16 times.
        //  
        a = rotateLeft(a + roundI(b, c, d) + x[0] + 0xf4292244, 6) + b;
        // Round 4 starts at word 0 and steps by 7 modulo 16: 0, 7, 14, 5, 12 and so on.
        d = rotateLeft(d + roundI(a, b, c) + x[7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + x[14] + 0xab9423a7, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + x[5] + 0xfc93a039, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + x[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + x[3] + 0x8f0ccc92, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + x[10] + 0xffeff47d, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + x[1] + 0x85845dd1, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + x[8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + x[15] + 0xfe2ce6e0, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + x[6] + 0xa3014314, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + x[13] + 0x4e0811a1, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + x[4] + 0xf7537e82, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + x[11] + 0xbd3af235, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + x[2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + x[9] + 0xeb86d391, 21) + c;

        // Adding the block result onto the previous state chains the blocks together, and the int
        // additions wrap modulo 2^32.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        // Clearing here means the next processWord or processLength starts from a zeroed block.
        xOff = 0;
        for (int i = 0; i != x.length; i++) {
            x[i] = 0;
        }

    }
}
