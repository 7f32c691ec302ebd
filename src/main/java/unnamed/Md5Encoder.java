/*
 * Hashes a string with Md5Digest in the constructor and keeps the Base64 text of the 16-byte
 * digest in result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Md5Encoder {

    // Attribute
    private byte[] digestBytes;
    public String result;

    // Constructor
    public Md5Encoder(String input) throws IOException {
        // Digest string
        Md5Digest md5 = new Md5Digest();
        // getBytes uses the platform default encoding, so the digest of non-ASCII text depends on
        // the device's charset.
        md5.writeBytes(input.getBytes(), 0, input.getBytes().length);

        // Get digest
        this.digestBytes = new byte[Md5Digest.getDigestLength()];
        md5.digest(this.digestBytes, 0);

        // Base64 encode
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        (new Base64Encoder()).encode(
            this.digestBytes,
            0,
            this.digestBytes.length,
            baos
        );
        this.result = baos.toString();
    }
}
