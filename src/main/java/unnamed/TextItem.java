/*
 * Shows a block of text as a Widget. layoutContent wraps the text with TextUtil into lines, given
 * a first-line width and a width for later lines, and records the resulting size; paintContent
 * draws those stored lines, so a layout must run before painting. Font and colour come from
 * applyStyle unless setFont has fixed the font, and the state passed to the superclass picks the
 * type name.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget
{
	public TextItem(String label, String textValue)
	{
		this(label, textValue, 0);
	}

	public TextItem(String label, String textValue, StyleSpec style)
	{
		this(label, textValue, 0, style);
	}

	public TextItem(String label, String textValue, int state)
	{
		this(label, textValue, state, null);
	}
	
	public TextItem(String label, String textValue, int state, StyleSpec explicitStyle)
	{
		super(label, 0, state, explicitStyle);
		text = textValue;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText2(String newText)
	{
		text = newText;
		// A null text drops the stored lines; a new non-null text keeps the old lines until the
		// next layout.
		if (newText == null)
			lines = null;
		invalidateLayout();
	}

	public void setFont(Font newFont)
	{
		font = newFont;
		ownFont = true;
		layoutValid = false;
	}
	
	public void layoutContent(int firstLineWidth, int lineWidth)
	{
		if (text != null && font == null)
		{
			font = Font.getDefaultFont();
		}
		
		if (text == null)
		{
			contentHeight = 0;
			contentWidth = 0;
			return;
		}
		
		String[] textLines = TextUtil.wrapText(text, font, firstLineWidth, lineWidth);
		
		int baseHeight = font.getHeight();
		// Spacing falls only between lines, e.g. three lines at font height 12 with spacingY 2
		// give 3*14-2 = 40.
		int totalHeight = textLines.length*(baseHeight + spacingY) - spacingY;
		contentHeight = totalHeight;
		int maxWidth = 0;
		for (int i = 0; i < textLines.length; i++)
		{
			String line = textLines[i];
			int width = font.stringWidth(line);
			if (width > maxWidth)
				maxWidth = width;
		}
		contentWidth = maxWidth;
		
		lines = textLines;
	}
	
	public void paintContent(int x, int y, int clipLeft, int clipRight, Graphics g)
	{
		if (text != null)
		{
			g.setFont(font);
			g.setColor(textColor);
			int ystep = font.getHeight() + spacingY;
			int xcenter = 0;
			// Centring uses the midpoint of the clip span rather than x.
			if (fillWidth)
				xcenter = clipLeft + (clipRight - clipLeft)/2;
			
			// Only the first line starts at x, which can be indented when the first-line width
			// differs from the others.
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				// Right alignment takes precedence over fillWidth when both are set.
				if (alignRight)
					g.drawString(line, clipRight, y, Graphics.RIGHT | Graphics.TOP);
				else if (fillWidth)
					g.drawString(line, xcenter, y, Graphics.HCENTER | Graphics.TOP);
				else
					g.drawString(line, x, y, Graphics.LEFT | Graphics.TOP);
				
				y += ystep;
				x = clipLeft; /* Line start at left. */
			}
		}
	}
	
	public void applyStyle(StyleSpec style)
	{
		super.applyStyle(style);
		textColor = style.color;
		// A font set with setFont outlasts the style, which is applied at the first measure.
		if (!ownFont)
			font = style.font;
	}
	
	public String getTypeName()
	{
		// State 2 reads as button, 1 as a link, and any other value as a paragraph.
		if (state == 2)
			return "button";
		else if (state == 1)
			return "a";
		else
			return "p";
	}

	// Data
	
	public String text;
	public String[] lines;

	// Style
	
	public int textColor;
	public Font font;
	private boolean ownFont;
}
