package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.ZInputStream;

/**
 * Decompresses data using DEFLATE.
 */
public class InflateHelper
{
	/** Decompresses the given {@code data}.
     * @param data Data to uncompress.
     * @throws IOException Unable to decompress for some reason. 
     * @return Decompressed version of the input data.
     */
    public static byte[] inflate(byte[] data) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZInputStream inputStream = new ZInputStream(new ByteArrayInputStream(data));
		int b;
		// read yields 0 to 255 per byte and -1 only at end of data, so the loop copies every
		// byte and stops at the end.
		while ((b = inputStream.read()) >= 0)
		    out.write(b);
		return out.toByteArray();
    }
}
