/*
 * Pulls compressed bytes from an InputStream in chunks of bufferSize into inputBuffer and runs
 * ZStream inflate, or deflate when compress is set, to fill the caller's buffer. The constructor
 * points the ZStream input at inputBuffer with nothing available, so the first readBytes call
 * reads the first chunk. readByte goes through readBytes with a one-byte buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads data from an underlying stream and inflates (or deflates) it.*/
public class InflateInputStream
{
    public ZStream zstream = new ZStream();
    public int bufferSize = 512;
    public int flushMode = 0;
    /**
     * Sized from bufferSize when the object is built.
     */
    public byte[] inputBuffer = new byte[bufferSize];
    public byte[] singleByte = new byte[1];
    public boolean compress;
    public InputStream input = null;

    private boolean eof = false;

    public InflateInputStream(InputStream in)
    {
        this(in, false);
    }
    
    public InflateInputStream(InputStream in, boolean nowrap)
    {
        input = in;
        zstream.inflateInit(nowrap);
        compress = false;
        zstream.nextIn = inputBuffer;
        zstream.nextInIndex = 0;
        zstream.availIn = 0;
    }

    public int readByte() throws IOException
    {
        if (readBytes(singleByte, 0, 1) == -1) return -1;
        return singleByte[0] & 0xff;
    }

    /**
     * Refills the input only once the previous chunk is used up, and loops until some output
     * appears or the stream returns a non-zero code. The result is the number of bytes produced:
     * len 100 with 60 left unfilled returns 40. -1 means end of data with nothing produced; any
     * code other than 0 or 1 raises NetworkException with the stream's message.
     */
    public int readBytes(byte[] buffer, int off, int len) throws IOException
    {
        if (len == 0) return 0;
        int err;
        zstream.nextOut = buffer;
        zstream.nextOutIndex = off;
        zstream.availOut = len;
        do
        {
            if (zstream.availIn == 0 && !eof)
            {
                zstream.nextInIndex = 0;
                zstream.availIn = input.read(inputBuffer, 0, bufferSize);
                if (zstream.availIn == -1)
                {
                    zstream.availIn = 0;
                    eof = true;
                }
            }
            
            err = (compress ? zstream.deflate(flushMode) : zstream.inflate(flushMode));
            
            // -5: buffer error, 0: ok, 1: stream end
            if (eof && err == -5) return -1;

            if (err != 0 && err != 1)
            {
                throw new NetworkException((compress?"de":"in") + "flating: " + zstream.msg);
            }
            
            if ((eof || err == 1) && zstream.availOut == len) return -1;
           
        } while (zstream.availOut == len && err == 0);

        return len - zstream.availOut;
    }
}
