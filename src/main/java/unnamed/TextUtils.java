/*
 * Static string helpers: collapsing whitespace under a length cap, encoding URL parameters,
 * turning text into identifiers, splitting on a separator, and reading a classpath resource as
 * text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TextUtils
{
	/**
	 * Appends text to a buffer with all whitespace of any type, any length and
	 * at any position in the string collapsed down into a single ' ' space.
	 */
	public static void appendCollapsed(StringBuffer dest, String src, int maxLength)
	{
		// max caps the total buffer length, not the amount appended. A 95-character buffer with
		// cap 100 takes at most 5 more characters, and a buffer already at the cap takes none.
		int max = Math.min(dest.length() + src.length(), maxLength);
		dest.ensureCapacity(max);
		for (int i = 0; i < src.length() && dest.length() < max; i++)
		{
			switch (src.charAt(i))
			{
				// add a space if and only if the buffer has content and the last thing in it is not already a space or a line feed.
				case ' ':
				case '\t': // tab
				case '\n': // line feed (LF)
				case '\r': // carriage return (CR)
					// With an empty buffer, leading whitespace is dropped, so "  a \t\n b"
					// appended to an empty buffer gives "a b".
					if (dest.length() > 0)
					{
						if (dest.charAt(dest.length() - 1) != ' ' &&
								dest.charAt(dest.length() - 1) != '\n')
						{
							dest.append(' ');
						}
					}
					break;
				default:
					dest.append(src.charAt(i));
					break;
			}
		}
	}
	
	/**
	 * Makes a string safe for use in an URL parameter.
	 */
	public static void appendUrlEncoded(StringBuffer sb, String s)
	{
		int i = 0;
		while (i < s.length())
		{
			switch (s.charAt(i))
			{
				case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
				case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g': case 'h': case 'i': case 'j': case 'k': case 'l': case 'm': case 'n': case 'o': case 'p': case 'q': case 'r': case 's': case 't': case 'u': case 'v': case 'w': case 'x': case 'y': case 'z':
				case 'A': case 'B': case 'C': case 'D': case 'E': case 'F': case 'G': case 'H': case 'I': case 'J': case 'K': case 'L': case 'M': case 'N': case 'O': case 'P': case 'Q': case 'R': case 'S': case 'T': case 'U': case 'V': case 'W': case 'X': case 'Y': case 'Z':
				case '.':
				case '-':
				case '*':
				case '_':
					sb.append(s.charAt(i));
					break;
					
				// A space becomes '+'.
				case ' ': sb.append("+"); break;
				default:
					{
						char c = s.charAt(i);
						// Any other character becomes its UTF-16 code unit in lowercase hex,
						// padded to an even digit count, with each pair prefixed by '%'. '/'
						// (0x2f) gives "%2f", and 0x100 becomes "0100", giving "%01%00".
						String hex = Integer.toString(c, 16);
						if (hex.length() % 2 == 1)
						{hex = "0" + hex;}
						int h = 0;
						while (h < hex.length())
						{
							sb.append("%");
							sb.append(hex.substring(h, h+2));
							h += 2;
						}
					}
					break;
			}
			i++;
		}
	}
	
	/**
	 * Makes a string safe for use as an identifier.
	 */
	public static void appendIdentifier(StringBuffer sb, String s)
	{
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			// Only ASCII letters and digits are kept, and every other character becomes '_', so
			// "a-b c" gives "a_b_c".
			if (
				(c >= '0' && c <= '9') ||
				(c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z')
			)
			{sb.append(c);}
			else
			{sb.append('_');}
			i++;
		}
	}
	
	/**
	 * Splits a string at every occurrence of a separator
	 */
	public static String[] split(String str, String sep)
	{
		Vector out = new Vector();
		int start = 0;
		// An empty string gives an empty array. A trailing separator adds no final element, but
		// doubled separators give empty strings, so "a,,b," with "," gives "a", "", "b".
		while (start < str.length())
		{
			int end = str.indexOf(sep, start);
			if (end == -1)
			{
				out.addElement(str.substring(start));
				start = str.length();
			}
			else
			{
				out.addElement(str.substring(start, end));
				start = end + sep.length();
			}
		}
		String[] result = new String[out.size()];
		for (int i = 0; i < out.size(); i++)
		{result[i] = (String)out.elementAt(i);}
		return result;
	}
	
	/**
	 * @param name should be an absolute path
	 */
	public static String readResource(String name)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The lookup goes through a system class, which is why the name should be absolute. A
			// missing resource returns an empty string.
			InputStream f = bytes.getClass().getResourceAsStream(name);
			if (f == null) {return new String();}
			int ch;
			while ((ch = f.read()) != -1)
			{bytes.write(ch);}
			f.close();
			// The resource is UTF-8 text.
			return new String(bytes.toByteArray(), "UTF-8");
		}
		catch (IOException e) {return new String();}
	}
}
