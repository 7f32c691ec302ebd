/*
 * Holds the HTTP and HTTPS base URLs under the class lock, shared by all callers, and picks one
 * for a given URL by its first part.
 */
package unnamed;

public class GatewayUrls {
  private static String httpBase = "http://gateway.example/";
  private static String httpsBase = "https://gateway.example/";

  public synchronized static void setHttpBase(String url) {
    httpBase = url;
  }

  public synchronized static void setHttpsBase(String url) {
    httpsBase = url;
  }

  public synchronized static String getBaseUrl(Url url) {
    // Only a first part exactly equal to "https" selects the HTTPS base.
    return url.getPart(0).compareTo("https") == 0 ? httpsBase : httpBase;
  }

  public synchronized static void resetUrls() {
    httpBase = "http://gateway.example/";
    httpsBase = "https://gateway.example/";
  }
}
