/*
 * One HTTP request; IconCache calls request(null) through HttpFetcher.
 */
package unnamed;

public interface Requester {

    // Request
    public HttpResponse request(
        PageNavigator navigator
    ) throws AuthException, CreateUserException;

    // Close
    public void close();
}
