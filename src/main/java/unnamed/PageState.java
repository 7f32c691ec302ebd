/*
 * Holds one page's URL, a header table and a response object, all created when the page state is
 * built.
 */
package unnamed;

import java.util.Hashtable;

public final class PageState
{
    public Url url;
    public Hashtable headers;
    public Response response;

    public PageState(Url u)
    {
        url = u;
        headers = new Hashtable();
        response = new Response();
    }
}
