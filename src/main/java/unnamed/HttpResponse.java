package unnamed;

/**
 * One response of the gateway (or a bundled resource): its URL, status, content type, ETag, body
 * and the device-clock time it stays fresh until (0 or 1 mean stale at once).
 */
public class HttpResponse
{
    private Url url;
    private int statusCode;
    private String message;
    private String contentType;
    private String etag;
    private byte[] body;
    private long expiresAt;

    public HttpResponse()
    {
        this(null, 0, "", "", "", new byte[0], 0);
    }

    public HttpResponse(Url url, int statusCode, String message, String contentType, String etag, byte[] body, long expiresAt)
    {
        this.url = url;
        this.statusCode = statusCode;
        this.message = message;
        this.contentType = contentType;
        // A missing ETag is kept as empty, as HttpFetcher sends If-None-Match only when it is set.
        this.etag = etag != null ? etag : "";
        this.body = body;
        this.expiresAt = expiresAt;
    }

    public Url getUrl()
    {
        return url;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getBody()
    {
        return body;
    }

    /**
     * The ETag, sent back as If-None-Match.
     */
    public String getEtag()
    {
        return etag;
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() >= expiresAt;
    }
}
