/*
 * Holds the input and output cursors, byte counters, checksum and message that InflateState and
 * DeflateState read and update while they run. inflateInit creates the inflate state, after which
 * inflate delegates to it; inflate and deflate return -2 when their state has not been created.
 * flushOutput and readBuf move bytes between the deflate state's pending buffer, the caller's
 * buffers and the input, keeping cursors and counters in step.
 */
package unnamed;

/** Configuration and internal state for compressing or decompressing data chunks. */
public final class ZStream
{
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn; 
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;   
    public long totalOut;
    public String msg;

    public DeflateState deflateState;
    public InflateState inflateState;

    public long checksumValue;
	public Checksum checksum = new Checksum();
	
    public int inflateInit(boolean nowrap)
    {
        // The default window size is 15.
        return inflateInit(15, nowrap);
    }

    public int inflateInit(int w, boolean nowrap)
    {
        inflateState = new InflateState();
        // nowrap is passed to InflateState as negative window bits.
        return inflateState.inflateInit(this, nowrap ? -w : w);
    }

    public int inflate(int f)
    {
        if (inflateState == null)
        {
            return -2;
        }
        return inflateState.inflate(this, f);
    }

    public int deflate(int flush)
    {
        if (deflateState == null)
        {
            return -2;
        }
        return deflateState.deflate(this, flush);
    }

    /**
     * Copies at most availOut pending bytes: with 300 pending and 100 free it copies 100 and
     * leaves 200 pending. The pending offset returns to 0 once everything is drained.
     */
    public void flushOutput()
    {      
        int len = deflateState.pending;
        
        if(len > availOut) len = availOut;
        if (len == 0) return;
        
        if (deflateState.pendingBuf.length > deflateState.pendingOut &&
        		nextOut.length > nextOutIndex &&
        		deflateState.pendingBuf.length >= (deflateState.pendingOut + len) &&
        		nextOut.length < (nextOutIndex + len))
        {
        }        
        
        System.arraycopy(deflateState.pendingBuf, deflateState.pendingOut, nextOut, nextOutIndex, len);
        
        nextOutIndex += len;
        deflateState.pendingOut += len;
        totalOut += len;
        availOut -= len;
        deflateState.pending -= len;
        
        if (deflateState.pending == 0)
        {
            deflateState.pendingOut = 0;
        }
    }

    /**
     * Takes at most len bytes of available input: with availIn 300 and len 100 it copies 100 and
     * leaves 200. It returns 0 when no input is available.
     */
    public int readBuf(byte[] buf, int start, int len)
    {
        int l = availIn;
        if (l > len) l = len;
        if (l == 0) return 0;

        availIn -= l;

        if (deflateState.wrap != 0)
        {
            // The checksum is updated only for wrapped streams, whose trailer carries it.
            checksumValue = checksum.update(checksumValue, nextIn, nextInIndex, l);
        }
        System.arraycopy(nextIn, nextInIndex, buf, start, l);
        nextInIndex += l;
        totalIn += l;
        return l;
    }
}
