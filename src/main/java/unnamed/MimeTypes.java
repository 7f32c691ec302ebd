/*
 * Maps a url's file extension to a mime type by case-sensitive suffix match, e.g. "a.png" gives
 * "image/png", but "a.PNG" and unknown endings give "application/octet-stream". isImage is true
 * only for png, jpg and jpeg.
 */
package unnamed;

/**
 * Guesses at mime type from the extension of a url.
 */
public class MimeTypes
{
    public static String mimeTypeOf(String url)
    {
        if (url.endsWith(".png"))
        {
            return "image/png";
        }
        else if (url.endsWith(".jpg") || url.endsWith(".jpeg"))
        {
            return "image/jpeg";
        }
        else if (url.endsWith(".html") || url.endsWith(".htm"))
        {
            return "text/html";
        }
        else if (url.endsWith(".txt"))
        {
            return "text/plain";
        }
        else if (url.endsWith(".3gp") || url.endsWith(".3gpp"))
        {
            return "video/3gpp";
        }
        else
        {
            return "application/octet-stream";
        }

    }

    public static boolean isImage(String url)
    {
        return mimeTypeOf(url).startsWith("image/");
    }
}
