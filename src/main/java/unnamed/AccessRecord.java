/*
 * Holds one page view served from the cache as numeric ids for the page and its referer, plus a
 * timestamp in seconds, read back when the browse history is serialized.
 */
package unnamed;

public class AccessRecord
{
    private final PageLoader owner;
    
    private int urlId;
    private int refererId;
    private long timestamp;
    
    public AccessRecord(PageLoader owner, int urlId, int refererId, long timestamp)
    {
        this.owner = owner;
        this.urlId = urlId;
        this.refererId = refererId;
        this.timestamp = timestamp;
    }
    
    public int getUrlId()
    {
        return urlId;
    }
    public int getRefererId()
    {
        return refererId;
    }
    public long getTimestamp()
    {
        return timestamp;
    }
}
