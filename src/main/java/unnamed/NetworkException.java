package unnamed;

import java.io.IOException;

/**
 * Network exception notifies that data loading failed.
 */
public class NetworkException extends IOException
{
    /**
     * Because it is an IOException, any handler for IOException also catches it.
     */
    public NetworkException()
    {
    }
    
    public NetworkException(String msg)
    {
        super(msg);
    }
}
