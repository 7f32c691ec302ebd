/*
 * Builds a list entry that can put a radio dot or check box to the left of the inherited
 * icon-and-text content. layoutContent picks the indicator images, reserves their width and
 * height, and lays out the rest in the space left over. paintContent then draws the indicator and
 * shifts the inherited painting past it, using the sizes stored during layout. The four indicator
 * images are static, drawn on first use and shared by every instance. setSelected only swaps which
 * stored image is painted, so no indicator is drawn until layoutContent has created the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckItem extends IconItem {
	/**
	 * Drawn once, with the color of whichever instance first needs them, then reused by all items.
	 */
	private static Image dotIcon;
	private static Image ringIcon;
	private static Image checkedBoxIcon;
	private static Image emptyBoxIcon;
	
	private boolean square;
	private Image selectedImage;
	private Image unselectedImage;
	public boolean selected;
	private Image indicator;
	private int indicatorWidth;
	private int extraHeight;
	private boolean hasIndicator;
	private int type;
	private int color;
	private boolean hideUnselected;
	
	public CheckItem(String text, Image image, int type, StyleSpec baseStyle) {	
		super(text, image, baseStyle);
		
		//Type 1 is a radiobox, type 2 a checkbox; both get an indicator image:
		hasIndicator = type == 1 || type == 2;
		this.type = type;
		square = type == 2;
	}
	
	public String getTypeName() {
		// Any type other than 1, 2 or 3 is reported as popup.
		if(type == 1) 
			return "radiobox";
		else if(type == 2)
			return "checkbox";
		else if(type == 3)
			return "listitem";
		else
			return "popup";
	}

	
	public void layoutContent(int width, int height) {
		//Items without an indicator use the plain layout:
		if(!hasIndicator) {
			super.layoutContent(width, height);
			
			return;
		}

		// With hideUnselected set, the unselected image stays null, so an unselected item paints
		// no indicator but still keeps its space.
		if(selectedImage == null) 	
			selectedImage = createSelectedImage();
		if(unselectedImage == null && !hideUnselected)
			unselectedImage = createUnselectedImage();
		
		//Check various image sizes:
		int w = selectedImage.getWidth();
		
		if(!hideUnselected && unselectedImage.getWidth() > w)
			w = unselectedImage.getWidth();

		// The horizontal spacing counts toward the reserved width, e.g. a 12-pixel box with spacingX 2
		// reserves 14.
		w += spacingX;

		indicatorWidth = w;
		
		int h = selectedImage.getHeight();
		if(!hideUnselected && unselectedImage.getHeight() > h)
			h = unselectedImage.getHeight();
		
		// The text and icon are laid out in the width left after the indicator, then the indicator
		// width is added back so contentWidth covers both.
		super.layoutContent(width - w, height);
			
		//Add the indicator width to our content width:
		contentWidth += w;
		
		//Add the height to our content height if it isn't high enough:
		if(contentHeight < h) {
			// For example, a 12-pixel box beside 8-pixel content gives extraHeight 4, which
			// paintContent adds to top.
			extraHeight = h - contentHeight;
			contentHeight = h;
		} else
			extraHeight = 0;
		
		//Set indicator image for paint:
		if(selected)
			indicator = selectedImage;
		else
			indicator = unselectedImage;	
	}
	
	private Image createSelectedImage() {
		if(square) {
			if(checkedBoxIcon == null) {
				checkedBoxIcon = Image.createImage(12, 12);
				Graphics g = checkedBoxIcon.getGraphics();
				
				g.setColor(color);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
				g.drawLine(0, 0, 11, 11);
				g.drawLine(11, 0, 0, 11);
			}
			
			return checkedBoxIcon;
		}
		else {
			if(dotIcon == null) {
				dotIcon = Image.createImage(11, 11);
				Graphics g = dotIcon.getGraphics();
				
				g.setColor(color);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
				g.setColor(color);
				g.fillArc(3, 3, 5, 5, 0, 360);
			}
			
			return dotIcon;
		}
	}
	
	private Image createUnselectedImage() {
		if(square) {
			if(emptyBoxIcon == null) {
				emptyBoxIcon = Image.createImage(12, 12);			
				Graphics g = emptyBoxIcon.getGraphics();				
				
				g.setColor(color);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
			}
			
			return emptyBoxIcon;
		}
		else {
			if(ringIcon == null) {
				ringIcon = Image.createImage(11, 11);				
				Graphics g = ringIcon.getGraphics();
				
				g.setColor(color);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
			}	
			
			return ringIcon;
		}
	}	
	
	public void paintContent(int left, int top, int width, int height, Graphics g) {
		if(hasIndicator) {
			if(indicator != null)
				g.drawImage(indicator, left, top, Graphics.LEFT | Graphics.TOP);
			
			// These shifts repeat the space reserved in layoutContent, so painting must follow a
			// layout call.
			left += indicatorWidth;
			width -= indicatorWidth;
			top += extraHeight;
		}
		
		super.paintContent(left, top, width, height, g);
	}	
	
	public void applyStyle(StyleSpec style) {
		super.applyStyle(style);
		
		if(hasIndicator) {
		}
	}
	
	
	public void setSelected(boolean value) {
		selected = value;
		
		//Update indicator:
		if(value)
			indicator = selectedImage;
		else
			indicator = unselectedImage;				
	}

	public void toggle() {
		setSelected(!selected);
	}
}
