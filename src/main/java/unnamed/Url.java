/*
 * Splits a URL string once, in the constructor, into up to five parts held by index: 0 scheme, 1
 * host, 2 port, 3 path with its leading slash, 4 query without its '?'; a part that is missing
 * stays null. The parser is a state machine over the characters and starts in the path state when
 * there is no scheme. resolve joins a base Url with a relative one, applying '.' and '..' segments
 * to the base's directory, and builds a new string that is parsed again. The original text is kept
 * as given and returned by toString.
 */
package unnamed;

public class Url
{
    private String text;
    private String [] parts;

    public Url(String url)
    {
        text = url;
        parts = new String[5];
        final int length = url.length();
        int start = 0;
        // States: 0 scheme, 1 after ':', 2 after the first '/', 3 host, 4 port, 5 path, 6 query.
        int state = 0;
        // A colon after the first '/' or '?' belongs to the path or query, so there is no scheme.
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        int query = url.indexOf('?');
        if(colon == -1 || (slash != -1 && slash < colon) || (query != -1 && query < colon))
            state = 5;
        // A transition that does not advance i lets the next state read the same character again;
        // each part is cut again on every character it gains.
        for(int i = 0; i < length; )
        {
            switch(state)
            {
            case 0:
                if(url.charAt(i) == ':')
                {
                    state = 1;
                    i++;
                } else
                {
                    i++;
                    parts[0] = url.substring(start, i);
                }
                break;

            // A scheme not followed by '/' goes straight to the host state, so "mailto:x" gives
            // host x.
            case 1:
                if(url.charAt(i) == '/')
                {
                    state = 2;
                    i++;
                } else
                {
                    state = 3;
                    start = i;
                }
                break;

            // A single slash after the scheme also leads into the host.
            case 2:
                if(url.charAt(i) == '/')
                {
                    state = 3;
                    start = i + 1;
                    i++;
                } else
                {
                    state = 3;
                    start = i;
                }
                break;

            case 3:
                if(url.charAt(i) == ':')
                {
                    state = 4;
                    start = i + 1;
                    i++;
                } else
                if(url.charAt(i) == '/' || url.charAt(i) == '?')
                {
                    // start points at the '/' so the path keeps it; if the character is '?', the
                    // path stays null and state 5 moves on to the query.
                    state = 5;
                    start = i;
                } else
                {
                    i++;
                    parts[1] = url.substring(start, i);
                }
                break;

            case 4:
                if(url.charAt(i) == '/' || url.charAt(i) == '?')
                {
                    state = 5;
                    start = i;
                } else
                {
                    i++;
                    parts[2] = url.substring(start, i);
                }
                break;

            case 5:
                if(url.charAt(i) == '?')
                {
                    state = 6;
                    start = i + 1;
                    i++;
                } else
                {
                    i++;
                    parts[3] = url.substring(start, i);
                }
                break;

            // Everything after the first '?' is the query, including any later '?'.
            case 6:
                i++;
                parts[4] = url.substring(start, i);
                break;

            default:
                break;
            }
        }

    }

    public final String toString()
    {
        return text;
    }

    /**
     * index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final String getPart(int index)
    {
        return parts[index];
    }

    public final boolean hasPart(int index)
    {
        if(parts[index] != null)
            return true;
        return false;
    }

    public boolean isResource()
    {
        // Needs an exact scheme match, unlike isResourceUrl, which tests only the prefix "res".
        return parts[0].compareTo("res") == 0;
    }

    public static boolean isResourceUrl(String url)
    {
        if(url != null && url.startsWith("res"))
            return true;
        return false;
    }

    public static String stripScheme(String url)
    {
        if(url == null)
            return new String();
        int index = url.indexOf("://");
        if(index >= 0)
            return url.substring(index + 3);
        return url;
    }

    public static Url resolve(Url base, Url url)
            throws InvalidUrlException
    {
        // A URL with a scheme counts as absolute and is returned as given.
        if(url.hasPart(0))
            return url;
        String urlPath = url.getPart(3);
        // With neither a path nor a query, as for an empty link, the base comes back unchanged.
        if(urlPath == null)
        {
            // A link of only a query keeps the base's path and takes the link's query.
            if(!url.hasPart(4))
                return base;
            urlPath = base.hasPart(3) ? base.getPart(3) : "/";
        }
        StringBuffer path = new StringBuffer();
        // A path that starts with '/' replaces the base path as a whole.
        if(urlPath.length() > 0 && urlPath.charAt(0) == '/')
            path.append(urlPath);
        else
        {
            // Starts from the base's directory, up to and including its last '/', or from "/" when
            // the base has no path or no slash.
            int lastSlash = base.hasPart(3) ? base.getPart(3).lastIndexOf('/') : -1;
            if(lastSlash == -1)
                path.append("/");
            else
                path.append(base.getPart(3).substring(0, lastSlash + 1));
            String remainder;
            // path ends in '/' before each segment is handled, and the '..' step relies on that.
            for(; urlPath.length() > 0; urlPath = remainder)
            {
                int slash = urlPath.indexOf('/');
                String sub;
                remainder = "";
                if(slash == -1)
                {
                    sub = urlPath;
                } else
                {
                    sub = urlPath.substring(0, slash);
                    remainder = urlPath.substring(slash + 1);
                }
                if(sub.compareTo(".") == 0)
                    continue;
                // Trace: base path /x/y.html with link ../z.png starts from /x/; '..' drops the
                // trailing slash and cuts back to /, then z.png gives /z.png. A '..' at / throws
                // InvalidUrlException.
                if(sub.compareTo("..") == 0)
                {
                    path.deleteCharAt(path.length() - 1);
                    int penSlash = path.toString().lastIndexOf('/');
                    if(penSlash == -1)
                        throw new InvalidUrlException("Missing slash");
                    path.delete(penSlash + 1, path.length());
                    continue;
                }
                path.append(sub);
                if(slash != -1)
                    path.append("/");
            }

        }
        // Scheme, host and port come from the base, the query only from the link; any query on the
        // base is dropped.
        StringBuffer uri = new StringBuffer(path.length());
        if(base.hasPart(0))
        {
            uri.append(base.getPart(0));
            uri.append("://");
        }
        if(base.hasPart(1))
            uri.append(base.getPart(1));
        if(base.hasPart(2))
        {
            uri.append(":");
            uri.append(base.getPart(2));
        }
        uri.append(path.toString());
        if(url.hasPart(4))
        {
            uri.append("?");
            uri.append(url.getPart(4));
        }
        // Parsed again so the result has its parts split like any other Url.
        return new Url(uri.toString());
    }
}
