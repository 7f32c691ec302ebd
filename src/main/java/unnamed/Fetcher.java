/*
 * Sends the request a PageNavigator describes and returns a Response; close ends use.
 */
package unnamed;

public interface Fetcher {
    public Response send(PageNavigator navigator) throws AuthException, NetworkException;
    public void close();
}
