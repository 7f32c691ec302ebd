package unnamed;

public class AccessRecord
{
    private final PageLoader owner;
    
    private int keyId;
    private int valueId;
    private long timestamp;
    
    public AccessRecord(PageLoader owner, int keyId, int valueId, long timestamp)
    {
        this.owner = owner;
        this.keyId = keyId;
        this.valueId = valueId;
        this.timestamp = timestamp;
    }
    
    public int getKeyId()
    {
        return keyId;
    }
    public int getValueId()
    {
        return valueId;
    }
    public long getTimestamp()
    {
        return timestamp;
    }
}
