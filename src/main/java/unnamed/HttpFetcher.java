/*
 * Performs one page request through a gateway. The target URL, user agent, cache validator,
 * cookies and browse history travel as request headers, and the gateway reports the target's real
 * status in a header of its own. When that status is 401, fetch answers the gateway's ticket and
 * challenge with hashed credentials on a second connection, then checks the server's counter-proof
 * before it trusts the reply. The body is read with progress reports, inflated if its content type
 * marks it as compressed, and wrapped in an HttpResponse with an expiry moved onto the local
 * clock. cancel may be called from another thread, and fetch checks the flag at each stage; the
 * stream and connection fields hold only the live exchange and are closed on every exit.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance carries the parameters of one request and is handed back by PageLoader.load as its
 * Listener, so cancel reaches the fetch behind that load.
 */
public class HttpFetcher implements Listener
{
    /**
     * Gateway endpoint chosen from the request when the instance is built; later proxy updates
     * made through GatewayUrls do not change it.
     */
    private String gatewayUrl;
    private Url request;
    private String userAgent;
    private String user;
    private String password;
    /**
     * Empty string means no cached validator; it must not be null, because fetch calls length() on
     * it.
     */
    private String etag;
    /**
     * Read and written only through the synchronized cancel and isCancelled pair, which makes a
     * change visible across threads.
     */
    private boolean cancelled;
    /**
     * Non-null only while an exchange is live, so the finally block in fetch knows what to close.
     */
    private HttpConnection httpConnection;
    private InputStream inputStream;
    private boolean acceptCompressed;
    
    public HttpFetcher(Url request, String userAgent, String user, String password, String etag, boolean tryCompression)
    {
        this.gatewayUrl = GatewayUrls.getBaseUrl(request);
        this.request = request;
        this.userAgent = userAgent;
        this.user = user;
        this.password = password;
        this.etag = etag;
        cancelled = false;
        httpConnection = null;
        inputStream = null;
        acceptCompressed = tryCompression;
    }
    
    public HttpResponse fetch(ConnectionListener connectionListener, String accessLog, String referer) throws AuthException, NetworkException, LoadException
    {
        // The inner try's finally closes the stream and connection; the outer catches then sort
        // the exceptions for PageLoader.
        try
        {
            try
            {
                String authenticateTicket = null;
                String authenticateChallenge = null;
                
                // Checked before opening, so a load cancelled during its scheduling delay never
                // touches the network.
                if (isCancelled())
                {
                    throw new LoadException("Cancelled before open");
                }
                // The connection goes to the gateway, not to the target; the third argument asks
                // MIDP to raise timeout exceptions.
                httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE, true);
                // The real target URL travels in this header.
                httpConnection.setRequestProperty("Norvofen-Request", request.toString());
                if (acceptCompressed)
                {
                    httpConnection.setRequestProperty("Norvofen-Accept-Encoding", "bpzip");
                }
                httpConnection.setRequestProperty("Norvofen-User-Agent", userAgent);
                // A cached copy's ETag makes the request conditional, which allows a 304 that
                // PageLoader answers from its cache.
                if (etag.length() > 0)
                {
                    httpConnection.setRequestProperty("If-None-Match", etag);
                }
                httpConnection.setRequestProperty("Pragma", "no-cache");
                CookieJar.writeCookies(httpConnection, request);
                // Lists pages served from the cache since the last fetch, in the form built by
                // PageLoader.buildAccessLog.
                if (accessLog != null && accessLog.length() > 0)
                {
                    httpConnection.setRequestProperty("Norvofen-Cache-Browse-History", accessLog);
                }
                
                if (referer != null && referer.length() > 0)
                {
                    httpConnection.setRequestProperty("Referer", referer);
                }
                // Opening the input stream sends the request and waits for the response headers.
                inputStream = httpConnection.openInputStream();
                
                // A missing status header rejects the reply; a non-numeric one throws
                // NumberFormatException, which the final catch turns into a NetworkException.
                String statusCodeHeader = httpConnection.getHeaderField("Norvofen-HTTP-Status");
                if (statusCodeHeader == null)
                {
                    throw new NetworkException("Invalid response from server: No response code");
                }
                int statusCode = Integer.parseInt(statusCodeHeader);
                // The client proves it knows the password without sending it, then requires the
                // server to prove the same.
                if (statusCode == HttpConnection.HTTP_UNAUTHORIZED)
                {
                    authenticateTicket = httpConnection.getHeaderField("Norvofen-Ticket");
                    if (authenticateTicket == null)
                    {
                        throw new NetworkException("Invalid response from server: No ticket");
                    }
                    authenticateChallenge = httpConnection.getHeaderField("Norvofen-Challenge");
                    if (authenticateChallenge == null)
                    {
                        throw new NetworkException("Invalid response from server: No challenge");
                    }
                    // clientRandom goes into this client's answer, and clientChallenge is the
                    // value the server must answer in turn; each mixes the user name with a random
                    // int before hashing.
                    Random randGen = new Random(System.currentTimeMillis());
                    String clientRandom = user + randGen.nextInt();
                    clientRandom = new StringDigest(clientRandom).hexDigest();
                    // The password's digest, not the password itself, is the secret mixed into
                    // both proofs.
                    String pass = new StringDigest(password).hexDigest();
                    // The answer is digest(server challenge + clientRandom + pass); clientRandom
                    // is sent along with it so the server can recompute it.
                    String response = authenticateChallenge + clientRandom + pass;
                    response = new StringDigest(response).hexDigest();
                    String clientChallenge = user + randGen.nextInt();
                    clientChallenge = new StringDigest(clientChallenge).hexDigest();
                    // Drains the 401 body so the first exchange completes before its connection is
                    // closed.
                    while (inputStream.read() >= 0)
                    {
                    }
                    // The first exchange is done: close it before the signed-in request replaces it.
                    inputStream.close();
                    inputStream = null;
                    httpConnection.close();
                    httpConnection = null;
                    // A cancel that arrives during the first exchange stops the fetch here, before
                    // a second connection is opened.
                    if (isCancelled())
                    {
                        throw new LoadException("Cancelled during authentication");
                    }
                    // The second request repeats every header of the first and adds the ticket and
                    // both proofs.
                    httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE, true);
                    httpConnection.setRequestProperty("Norvofen-Request", request.toString());
                    httpConnection.setRequestProperty("Norvofen-User-Agent", userAgent);
                    if (etag.length() > 0)
                    {
                        httpConnection.setRequestProperty("If-None-Match", etag);
                    }
                    httpConnection.setRequestProperty("Pragma", "no-cache");
                    if (acceptCompressed)
                    {
                        httpConnection.setRequestProperty("Norvofen-Accept-Encoding", "bpzip");
                    }
                    if (accessLog != null && accessLog.length() > 0)
                    {
                        httpConnection.setRequestProperty("Norvofen-Cache-Browse-History", accessLog);
                    }
                    if (referer != null && referer.length() > 0)
                    {
                        httpConnection.setRequestProperty("Referer", referer);
                    }
                    
                    CookieJar.writeCookies(httpConnection, request);
                    httpConnection.setRequestProperty("Norvofen-Ticket", authenticateTicket);
                    httpConnection.setRequestProperty("Norvofen-User", user);
                    httpConnection.setRequestProperty("Norvofen-Random", clientRandom);
                    httpConnection.setRequestProperty("Norvofen-Response", response);
                    httpConnection.setRequestProperty("Norvofen-Challenge", clientChallenge);
                    inputStream = httpConnection.openInputStream();
                    statusCodeHeader = httpConnection.getHeaderField("Norvofen-HTTP-Status");
                    if (statusCodeHeader == null)
                    {
                        throw new NetworkException("Invalid response from server: No response code");
                    }
                    statusCode = Integer.parseInt(statusCodeHeader);
                    if (statusCode == HttpConnection.HTTP_UNAUTHORIZED)
                    {
                        // The credentials were rejected again.
                        throw new AuthException("Unable to sign in. Check your username and password.");
                    }
                    // Verify response from server.
                    String serverTicket = httpConnection.getHeaderField("Norvofen-Ticket");
                    // A missing ticket, or one that differs from the ticket issued, means the
                    // reply does not belong to this sign-in.
                    if (serverTicket == null ||
                        authenticateTicket.compareTo(serverTicket) != 0)
                    {
                        throw new NetworkException("Invalid response from server: Mismatched ticket");
                    }
                    String serverRand = httpConnection.getHeaderField("Norvofen-Random");
                    if (serverRand == null)
                    {
                        throw new NetworkException("Invalid response from server: No random");
                    }
                    String serverResponse = httpConnection.getHeaderField("Norvofen-Response");
                    if (serverResponse == null)
                    {
                        throw new NetworkException("Invalid response from server: No response");
                    }
                    
                    // The server must return digest(clientChallenge + serverRand + pass); the
                    // value is recomputed here and compared.
                    String compositeString = clientChallenge + serverRand + pass;
                    if (serverResponse.compareTo(new StringDigest(compositeString).hexDigest()) != 0)
                    {
                        throw new NetworkException("Invalid response from server: Failed challenge");
                    }
                }
                
                // getLength returns -1 when no length is sent; clamping to 0 keeps the array
                // allocation valid, the read loop then does not run and the body is empty.
                int contentLength = (int)httpConnection.getLength();
                if (contentLength < 0)
                {
                    contentLength = 0;
                }
                
                // Cookies are stored only from the final response, after any sign-in round.
                CookieJar.readCookies(httpConnection, request);
                // The gateway can move later requests to new HTTP and HTTPS bases; this instance
                // keeps the gatewayUrl it was built with.
                String httpProxy = httpConnection.getHeaderField("Norvofen-Proxy-HTTP");
                if (httpProxy != null)
                {
                    GatewayUrls.setHttpBase(httpProxy);
                }
                
                String httpsProxy = httpConnection.getHeaderField("Norvofen-Proxy-HTTPS");
                if (httpsProxy != null)
                {
                    GatewayUrls.setHttpsBase(httpsProxy);
                }
                
                byte[] body = new byte[contentLength];
                int readTotal = 0;
                int lastReadCount = 0;
                // Stops once the declared length is filled or the stream reports its end with -1.
                while ((readTotal < contentLength) && (lastReadCount >= 0))
                {
                    // Checked before every read, so a cancel takes effect within one read call.
                    if (isCancelled())
                    {
                        throw new LoadException("Cancelled during read");
                    }
                    lastReadCount = inputStream.read(body, readTotal, body.length - readTotal);
                    if (lastReadCount >= 0)
                    {
                        readTotal += lastReadCount;
                        // Percentage of the declared length: 512 of 2048 bytes gives 25.
                        int progress = (readTotal * 100) / contentLength;
                        if (connectionListener != null)
                        {
                            connectionListener.onProgress(progress);
                        }
                    }
                }
                
                String contentType = httpConnection.getType();
                // Only non-empty bodies are inflated, and the content type is rewritten so callers
                // see the uncompressed type.
                if (contentType != null && (contentLength > 0))
                {
                    if (contentType.indexOf("x-application/spotml-compressed") >= 0)
                    {
                        body = InflateHelper.inflate(body);
                        contentType = "text/html";
                    }
                    else if (contentType.indexOf("x-application/norvofen-multimedia-compressed") >= 0)
                    {
                        body = InflateHelper.inflate(body);
                        contentType = "x-application/norvofen-multimedia";
                    }
                }
                
                // Moves the server's expiry onto the local clock: with local time 1,000,000,
                // server Date 990,000 and Expires 1,050,000, the result is 1,060,000.
                long expiresAt = (System.currentTimeMillis() - httpConnection.getDate()) + httpConnection.getExpiration();
                // getExpiration is 0 when the header is absent, so 0 here means no expiry
                // information.
                if (httpConnection.getExpiration() <= 0)
                {
                    expiresAt = 0;
                }
                // A negative expiry time still gets the smallest positive one.
                if (expiresAt < 0)
                {
                    expiresAt = 1;
                }
                
                // Built inside the inner try, so every header is read before the finally block
                // closes the connection.
                return new HttpResponse(
                        request,
                        statusCode,
                        httpConnection.getHeaderField("Norvofen-Status"),
                        contentType,
                        httpConnection.getHeaderField("ETag"),
                        body,
                        expiresAt);
            }
            finally
            {
                // Runs on success, cancel and error alike; nulling the fields keeps the exchange
                // from being closed a second time.
                if (inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
                if (httpConnection != null)
                {
                    httpConnection.close();
                    httpConnection = null;
                }
            }
        }
        // Convert other exceptions to NetworkException.
        catch (LoadException e)
        {
            throw e;
        }
        catch (NetworkException e)
        {
            throw e;
        }
        catch (AuthException e)
        {
            throw e;
        }
        catch (ConnectionNotFoundException e)
        {
            // No connection could be made, so the gateway URLs are reset before the failure is
            // reported.
            GatewayUrls.resetUrls();
            throw new NetworkException(e.toString());
        }
        catch (OutOfMemoryError e)
        {
            // Left unwrapped so that PageLoader can clear its cache and retry.
            throw e;
        }
        catch (Throwable e)
        {
            // Anything else, such as an IOException or a bad status number, becomes a
            // NetworkException, which PageLoader may retry.
            e.printStackTrace();
            throw new NetworkException(e.toString());
        }
    }
    
    /**
     * Only sets the flag; an open or read that is blocked is not interrupted, and the fetch stops
     * at its next check.
     */
    public synchronized void cancel()
    {
        cancelled = true;
    }
    
    public synchronized boolean isCancelled()
    {
        return cancelled;
    }
}
