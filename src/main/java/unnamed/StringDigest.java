/*
 * Hashes a string's bytes, taken in the platform's default charset, with MD5Digest and renders the
 * result as lowercase hex, two characters per byte.
 */
package unnamed;

/**
 * MD5 of a string's bytes, as lowercase hex.
 */
public class StringDigest
{
    private String text;

    public StringDigest(String text)
    {
        this.text = text;
    }

    public String hexDigest()
    {
        MD5Digest digest = new MD5Digest();
        byte[] bytes = text.getBytes();
        digest.writeBytes(bytes, 0, bytes.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < out.length; i++)
        {
            // The high nibble comes first; masking with 0xf drops the sign bits that a negative
            // byte keeps after the shift.
            hex.append("0123456789abcdef".charAt((out[i] >> 4) & 0xf));
            hex.append("0123456789abcdef".charAt(out[i] & 0xf));
        }
        return hex.toString();
    }
}
