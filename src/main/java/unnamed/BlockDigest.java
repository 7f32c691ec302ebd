/*
 * Groups input into 4-byte words for a subclass: each full word goes to processWord, and finish
 * appends the 0x80 padding byte, zero-fills to a word boundary and passes the bit length before
 * the final processBlock. count holds the number of message bytes written.
 */
package unnamed;

public abstract class BlockDigest {

    // Block buffer
    private byte[] buffer;
    private int bufferOffset;
    private long count;

    // Constructor
    public BlockDigest() {
        this.buffer = new byte[4];
        this.bufferOffset = 0;
    }

    // Write byte
    public final void writeByte(byte b) {
        this.buffer[this.bufferOffset++] = b;
        if(this.bufferOffset == this.buffer.length) {
            this.processWord(this.buffer, 0);
            this.bufferOffset = 0;
        }
        this.count++;
    }

    // Write bytes
    public final void writeBytes(byte[] input, int inputOffset, int length) {
        // Complete a partially filled buffer
        while(this.bufferOffset != 0 && length > 0) {
            this.writeByte(input[inputOffset]);
            inputOffset++;
            length--;
        }

        // Write blocks
        while(length > this.buffer.length) {
            this.processWord(input, inputOffset);
            inputOffset += this.buffer.length;
            length -= this.buffer.length;
            this.count += this.buffer.length;
        }

        // Fill the remaining buffer
        while(length > 0) {
            this.writeByte(input[inputOffset]);
            inputOffset++;
            length--;
        }
    }

    // Finish block
    public final void finish() {
        // Taken before padding, because the padding writes below also raise count. Example: 5
        // bytes give 40 bits; 0x80 lands at offset 1 and two zeros complete the word.
        long bitLength = this.count << 3;
        this.writeByte((byte)(1 << 7));
        while(this.bufferOffset != 0) {
            this.writeByte((byte)0);
        }
        this.processLength(bitLength);
        this.processBlock();
    }

    // Reset
    public void reset() {
        this.count = 0;
        this.bufferOffset = 0;
        for(int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    // Process word
    public abstract void processWord(byte[] input, int inputOffset);

    // Process length
    public abstract void processLength(long bitLength);

    // Process block
    public abstract void processBlock();
}
