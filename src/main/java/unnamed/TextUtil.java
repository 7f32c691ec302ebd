package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A collection of useful text rendering related utility functions,
 * such as {@link #split(String s, char delim)} 
 * and {@link #wrapText(String data, Font font, int firstLineWidth, int subsequentLineWidth)}.
 */
public final class TextUtil {    
    /**
     * Given some text and a font, splits up the text to neatly fit
     * inside the given width.  The first supplied width is used for the 
     * first line, and the second for any subsequent lines - to allow
     * special treatment for the first line having a label in front of it, e.g.
     * <code>"Name: "</code>
     *
     * @param data
     * @param font
     * @param firstLineWidth
     * @param subsequentLineWidth
     * @return An array of {@link String}s.
     */
    public static String[] wrapText(
                String data, Font font, int firstLineWidth, int subsequentLineWidth) 
    {
        // A width of zero or less returns the text unwrapped as a single element, even when it
        // contains newlines.
        if (firstLineWidth <= 0 || subsequentLineWidth <=0) {
            return new String[] { data };
        }
        
        // data must not be null.
        boolean hasLineBreaks = 
                (data.indexOf('\n') != -1);

        int textWidth = font.stringWidth(data);
        
        // The whole text fits on the first line, but it is still split at its newlines.
        if (textWidth <= firstLineWidth) {
            // only one line, just return the string
            if (hasLineBreaks) {
                return split(data, '\n');
            }
            else {
                return new String[] { data };
            }
        }
        // ok, to do it properly, split by spaces
        CommandSet buffer = new CommandSet();

        if (hasLineBreaks) {
            // it might be that the page contains line breaks, so 
            // we want to split up the source text into lines first,
            // then check the line lengths
            char chars[] = data.toCharArray();

            int startIndex = 0;

            // Each line ends at a '\n' or at the last character. In the second case the last
            // character is included in the line, unless it is the '\n' itself.
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\n' || i == (chars.length - 1)) {
                    String line = null;

                    if (i == (chars.length - 1) && chars[i] != '\n') {
                        line = new String(chars, startIndex, i + 1 - startIndex);
                    }
                    else {
                        line = new String(chars, startIndex, i - startIndex);
                    }

                    int lineWidth = font.stringWidth(line);

                    if (lineWidth <= firstLineWidth) {
                        buffer.add(line);
                    }
                    else {
                        // need to split this line up
                        wrapWords(line, font, lineWidth, firstLineWidth, subsequentLineWidth, buffer);
                    }

                    startIndex = i + 1;
                    // Every line after the first uses the subsequent width.
                    firstLineWidth = subsequentLineWidth;
                }
            }
        }
        else {
            wrapWords(data, font, textWidth, firstLineWidth, subsequentLineWidth, buffer);            
        }

        return (String[])buffer.toArray(new String[buffer.size()]);
    }

    /**
     * This is the actual word wrapping process, a helper called from 
     * {@link #wrapText(String data, Font font, int firstLineWidth, int subsequentLineWidth) }.
     */
    public static void wrapWords(
                        String data, Font font, int textWidth, 
                        int firstLineWidth, int subsequentLineWidth, 
                        CommandSet buffer) 
    {
        // split it in linear proportion, i.e. 
        
        // substringWidth    textWidth
        // --------------- = ------------
        // lineWidth         numberOfChars
        // where numberOfChars is the char index we would start the next line on
        // in substring time
        
        try {
            char chars[] = data.toCharArray();
            
            // pixels per char, times 100
            int stringCharDensity = (textWidth * 100) / chars.length;
            
            int start = 0;
            int perLineWidth = firstLineWidth;
            while (true) {

                // possible end is start + number of chars we could fit in on a line
                int numberOfChars = (perLineWidth * 100) / stringCharDensity;
                // A line narrower than one average character still takes one, so the text advances.
                if (numberOfChars < 1) numberOfChars = 1;

                // The line length is an estimate from the average density, not a width measured
                // with the font.
                int possibleEnd = start + numberOfChars;

                if (possibleEnd >= chars.length) {
                    // the rest of the text fits on one line
                    buffer.add(new String(chars, start, chars.length - start));
                    break;
                }
                
                // might need to break in the middle of a word, try and find a space so as
                // not to do this
                int realEnd = possibleEnd;

                // case where possible end in middle of word
                while (chars[realEnd] != ' ') {
                    // couldn't find a nearby space, we've gone past the start and
                    // had to give up.
                    if (--realEnd < start) {
                        // When there is no space between start and possibleEnd, the line is cut
                        // mid-word at possibleEnd.
                        realEnd = possibleEnd;
                        break;
                    }
                }
                // realEnd-1 is the last char on the line
                buffer.add(new String(chars, start, realEnd - start));

                // now find the start of the next word
                if (chars[realEnd] == ' ' || chars[realEnd] == '\t') {
                    // broke at a space or tab, skip over it
                    // and start on the next line
                    start = realEnd + 1;
                }
                else {
                    // no space was found, so the next line
                    // carries on in the middle of the word
                    start = realEnd;
                }

                // The first line uses firstLineWidth; every line after it uses
                // subsequentLineWidth.
                perLineWidth = subsequentLineWidth;
            }
        }
        catch (ArithmeticException ex) {
            // cope with this exception whose cause is unknown
            System.out.println("unable to split: " + ex);
            ex.printStackTrace();
            System.out.println("complete width=" + textWidth + " number of chars=" + data.length());
        }  
    }
    
    /**
     * Splits the given {@link String} over the given character 
     * boundaries returning the sections of string between the 
     * boundaries, or an array with just the input {@link String} 
     * in if the pattern is not found (since 
     * {@link java.lang.String#split(String)} isn't implemented
     * on J2ME...
     *
     * @param data - The {@link String} to split.
     * @param delim - The char to split up over.
     * @return An array of {@link String}s.
     */
    public static String[] split(String data, char delim) {

        char chars[] = data.toCharArray();

        int start = 0;
        // The buffer is created lazily, so text without a delimiter returns the original string
        // unchanged.
        CommandSet buff = null;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == delim) {
                if (buff == null) {
                    buff = new CommandSet();
                }

                // Adjacent delimiters produce empty strings. For example, "a,,b," split on ','
                // gives "a", "", "b", "".
                buff.add(new String(chars, start, i-start));
                start = i+1;
            }
        }
        
        if (buff == null) {
            return new String[] { data };
        }

        buff.add(new String(chars, start, chars.length-start));
        return (String[])buff.toArray(new String[buff.size()]);
    }
}
