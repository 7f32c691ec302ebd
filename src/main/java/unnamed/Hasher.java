/*
 * Computes the MD5 digest of a string's bytes and keeps its Base64 text in encoded. All of the
 * work happens in the constructor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Hasher {
    public String encoded;
    private byte[] digest;

    public Hasher(String message) throws IOException {
        Md5Digest md5 = new Md5Digest();
        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // different devices.
        md5.updateRange(message.getBytes(), 0, message.getBytes().length);

        this.digest = new byte[Md5Digest.getDigestLength()];
        md5.writeDigest(this.digest, 0);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        Base64Encoder encoder = new Base64Encoder();
        encoder.encode(this.digest, 0, this.digest.length, bs);

        encoded = bs.toString();
    }
}
