package unnamed;

public class Url
{
    private String text;
    private String [] parts;

    public Url(String url_)
    {
        text = url_;
        parts = new String[5];
        final int length = url_.length();
        int start = 0;
        int state = 0;
        // A colon after the first '/' or '?' belongs to the path or query, so there is no scheme.
        int colon = url_.indexOf(':');
        int slash = url_.indexOf('/');
        int query = url_.indexOf('?');
        if(colon == -1 || (slash != -1 && slash < colon) || (query != -1 && query < colon))
            state = 5;
        for(int i = 0; i < length; )
        {
            switch(state)
            {
            case 0:
                if(url_.charAt(i) == ':')
                {
                    state = 1;
                    i++;
                } else
                {
                    i++;
                    parts[0] = url_.substring(start, i);
                }
                break;

            case 1:
                if(url_.charAt(i) == '/')
                {
                    state = 2;
                    i++;
                } else
                {
                    state = 3;
                    start = i;
                }
                break;

            case 2:
                if(url_.charAt(i) == '/')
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
                if(url_.charAt(i) == ':')
                {
                    state = 4;
                    start = i + 1;
                    i++;
                } else
                if(url_.charAt(i) == '/' || url_.charAt(i) == '?')
                {
                    state = 5;
                    start = i;
                } else
                {
                    i++;
                    parts[1] = url_.substring(start, i);
                }
                break;

            case 4:
                if(url_.charAt(i) == '/' || url_.charAt(i) == '?')
                {
                    state = 5;
                    start = i;
                } else
                {
                    i++;
                    parts[2] = url_.substring(start, i);
                }
                break;

            case 5:
                if(url_.charAt(i) == '?')
                {
                    state = 6;
                    start = i + 1;
                    i++;
                } else
                {
                    i++;
                    parts[3] = url_.substring(start, i);
                }
                break;

            case 6:
                i++;
                parts[4] = url_.substring(start, i);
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
        if(url.hasPart(0))
            return url;
        String url_path = url.getPart(3);
        if(url_path == null)
        {
            // A link of only a query keeps the base's path and takes the link's query.
            if(!url.hasPart(4))
                return base;
            url_path = base.hasPart(3) ? base.getPart(3) : "/";
        }
        StringBuffer path = new StringBuffer();
        if(url_path.length() > 0 && url_path.charAt(0) == '/')
            path.append(url_path);
        else
        {
            int lastSlash = base.hasPart(3) ? base.getPart(3).lastIndexOf('/') : -1;
            if(lastSlash == -1)
                path.append("/");
            else
                path.append(base.getPart(3).substring(0, lastSlash + 1));
            String remainder;
            for(; url_path.length() > 0; url_path = remainder)
            {
                int slash = url_path.indexOf('/');
                String sub;
                remainder = "";
                if(slash == -1)
                {
                    sub = url_path;
                } else
                {
                    sub = url_path.substring(0, slash);
                    remainder = url_path.substring(slash + 1);
                }
                if(sub.compareTo(".") == 0)
                    continue;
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
        return new Url(uri.toString());
    }
}
