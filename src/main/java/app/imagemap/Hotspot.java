package app.imagemap;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a hotspot within an image map.
 */
public class Hotspot {
	/**
	 * This group number is used to link the Hotspot to a group of Hotspots.
	 */
    public int groupId;
	public String hint = "";
	public boolean highlighted = false;

	/* Specifies the position and size of the Hotspot as fractions of the
	 * drawable area's dimensions.
	 */
	public float leftFrac, topFrac, rightFrac, bottomFrac;

	public float scale;

	/**
	 * The Hotspot's tooltip, which is displayed while the user hovers the mouse over
	 * the hotspot. If the tooltip is longer than 120 pixels, it will be broken into
	 * several lines.
	 */
	public String tooltip=null;

	/**
	 * The Hotspot's title.
	 */
	public String title;
	/**
	 * The name of the image to display as the hotspot graphic.
	 */
	public String imageName;
	/**
	 * The loaded hotspot graphic, drawn for small Hotspots that have an image name.
	 */
	public Image image;
	public Image hoverImage;

	/**
	 * This ViewEvent is used to store the Hotspot's default state.
	 *
	 * @see getDefaultState()
	 */
	public ViewEvent defaultState = new ViewEvent();

	/**
	 * This ViewEvent is used to store a change to the Hotspot's "hover" state,
	 * which occurs when the user moves the mouse over the hotspot.
	 *
	 * @see getHoverState()
	 */
	public ViewEvent hoverState = new ViewEvent();

	/**
	 * This ViewEvent is used to store a change to the Hotspot's "normal" state.
	 *
	 * @see getNormalState()
	 */
	public ViewEvent normalState = new ViewEvent();

	/**
	 * This AreaLink is used to store the URL that is linked to this Hotspot.
	 *
	 * @see setLink()
	 * @see getLink()
	 */
	public AreaLink link;

	public String href;
	public boolean visible;
	public int order = 0;
	// Last mouse position at which the tooltip was drawn
	private int lastX, lastY;
	/**
	 * Pixel rectangle set by the last paint, or by paintIfGroup when the group matches; it stays
	 * null until then. drawTooltipInside and drawTooltipAtPoint read it, so one of those paint
	 * calls must come first.
	 */
	private Rectangle bounds = null;
	/**
	 * Recomputed on every paint: true when either side is 32 pixels or less, which selects image
	 * drawing instead of frames.
	 */
	public boolean compact;

	// The font to use on the tool tip
	public Font tooltipFont = new Font("Arial Black", Font.BOLD, 12);

	/**
	 * Sets the link to the specified target when the Hotspot is activated (the
	 * user clicks the hotspot).
	 *
	 */
	public void setLink(AreaLink link) {
		this.link = link;
	}

	/**
	 * Sets the group number of the Hotspot.
	 */
	public void setGroupId(int num) {
		groupId = num;
	}

	/**
	 * Paints the Hotspot to the specified graphics object.
	 *
	 */
	public void paint(float scaleWidth, float scaleHeight,
                      AppletContext appletContext,
                      Graphics g, Rectangle rectangle, Rectangle drawableSize,
                      Rectangle rect) {
		bounds = new Rectangle(0, 0, 0, 0); // X, Y, Width, Height

		// Calculate the size/position based on the image size
		bounds.x = (int) (drawableSize.width * leftFrac) + drawableSize.x;
		bounds.y = (int) (drawableSize.height * topFrac) + drawableSize.y;
		bounds.width = (int) (drawableSize.width * (rightFrac - leftFrac));
		bounds.height = (int) (drawableSize.height * (bottomFrac - topFrac));

		// The test is strictly greater, so a 32-pixel side is compact. Example: a drawable width
		// of 512 with fractions 0.5 to 0.5625 gives x = 256 plus the area's x, and width 32.
		if (bounds.width > 32 && bounds.height > 32) {
			compact = false;
		} else {
			compact = true;
		}

		if (visible) {
			if (compact && imageName != null) {
				// Draw the hotspot image
				g.drawImage(this.image, bounds.x, bounds.y, null);
			} else if (compact && imageName == null) {
				// Draw the hover image
				g.drawImage(this.getHoverImage(), bounds.x, bounds.y, null);
			} else {
				g.setColor(Color.black);

				// Outer black frame
				if (bounds.width >= 1 && bounds.height >= 1) {
					// drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the
					// frame inside bounds. The guard keeps sizes from going negative.
					g.drawRect(bounds.x, bounds.y, bounds.width - 1,
							bounds.height - 1);
				}

				g.setColor(Color.white);

				// Inner white frame
				if (bounds.width >= 3 && bounds.height >= 3) {
					// Inset by one pixel on each side, so width - 3 (2 for the inset, 1 for
					// drawRect) stays inside the black frame.
					g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3,
							bounds.height - 3);
				}
			}
		}
	}

	/**
	 * Paints the Hotspot if it belongs to no group or to the selected group.
	 *
	 */
	public void paintIfGroup(int selectedGroup, float scaleWidth, float scaleHeight,
                             AppletContext appletContext,
                             Graphics g, Rectangle rectangle, Rectangle drawableSize,
                             Rectangle rect) {
		// Group 0 shows with every group. Otherwise the Hotspot paints, and updates bounds, only
		// while its group is selected.
		if (groupId == 0 || (groupId == selectedGroup)) {
			bounds = new Rectangle(0, 0, 0, 0); // X, Y, Width, Height

			// Calculate the size/position based on the image size
			bounds.x = (int) (drawableSize.width * leftFrac) + drawableSize.x;
			bounds.y = (int) (drawableSize.height * topFrac) + drawableSize.y;
			bounds.width = (int) (drawableSize.width * (rightFrac - leftFrac));
			bounds.height = (int) (drawableSize.height * (bottomFrac - topFrac));

			if (bounds.width > 32 && bounds.height > 32) {
				compact = false;
			} else {
				compact = true;
			}

			if (visible) {
				if (compact && imageName != null) {
					// Draw the hotspot image
					g.drawImage(this.image, bounds.x, bounds.y, null);
				} else if (compact && imageName == null) {
					// Draw the hover image
					g.drawImage(this.getHoverImage(), bounds.x, bounds.y, null);
				} else {
					g.setColor(Color.black);

					// Outer black frame
					if (bounds.width >= 1 && bounds.height >= 1) {
						g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
					}

					g.setColor(Color.white);

					// Inner white frame
					if (bounds.width >= 3 && bounds.height >= 3) {
						g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
					}
				}
			}
		}
	}

	/**
	 * Paints the frame of the Hotspot to the specified graphics object.
	 *
	 */
	public void paintFrame(int x, int y, int width, int height, Graphics g) {
		if (visible) {
			if (compact && imageName != null) {
				// Draw the hotspot image
				g.drawImage(this.image, x, y, null);
			} else if (compact && imageName == null) {
				// Draw the hover image
				g.drawImage(this.getHoverImage(), x, y, null);
			} else {
				// Frames drawn here are never smaller than 20 by 20 pixels, whatever size is
				// passed.
				if (width < 20) { width = 20; }
				if (height < 20) {height = 20; }

				g.setColor(Color.red);
				g.draw3DRect(x, y, width, height, true);
			}
		}
	}

	/**
	 * Splits s on the characters in br and packs words greedily into lines narrower than wraplimit
	 * pixels. A "~" token pushes the following word onto a new line, and one that starts the text
	 * or follows another gives an empty line. A word wider than the limit still gets a line of its
	 * own. Empty input gives no lines.
	 */
	private Vector wrapText(FontMetrics metrics, String s, String br,
                            int wraplimit) {
		int newlineCount = 0;
		// Capacity starts at 0 and grows by exactly 1 per added line, so capacity() equals the
		// line count. The checks here and the callers' loops rely on that.
		Vector lines = new Vector(0, 1);
		StringTokenizer st = new StringTokenizer(s, br, false);

		while (st.hasMoreTokens()) {
			String word = st.nextToken();

			if (word.equalsIgnoreCase("~")) {
				if (lines.capacity() == newlineCount) lines.addElement("");
				newlineCount++;
			} else if (lines.capacity() == newlineCount) {
				lines.addElement(word);
			} else {
				int textWidth = metrics.stringWidth(lines.elementAt(newlineCount) + " " + word);

				// Strictly less, so a joined line exactly wraplimit wide wraps.
				if (textWidth < wraplimit) {
					lines.setElementAt(lines.elementAt(newlineCount) + " " + word, newlineCount);
				} else {
					newlineCount++;
					lines.addElement(word);
				}
			}
		}

		return lines;
	}

	/**
	 * Draws the appropriate tooltip if the cursor is hovering over the graphic.
	 *
	 */
	public boolean drawTooltipOnMove(int maxWidth, int maxHeight,
			int xPos, int yPos, // Mouse Position
			int left, int top, int drawWidth, int drawHeight,
                                     Graphics gfx) {
		int x, y;
		int boxW = 1;
		int boxH;
		int boxW1;
		Vector lines;
		int safeWidth = maxWidth;
		int safeHeight = maxHeight;

		Rectangle r;

		// Small hotspots react over a 32 by 32 square at their top-left corner, the same rule as
		// containsPoint.
		if (drawWidth > 32 && drawHeight > 32) {
			r = new Rectangle(left, top, drawWidth, drawHeight);
		} else {
			r = new Rectangle(left, top, 32, 32);
		}

		// Draws only when the mouse has moved since the last drawn tooltip, and returns false
		// while the pointer rests. That avoids redrawing on repeated events at one point.
		if (visible && (tooltip != null) && r.inside(xPos, yPos) && (xPos != lastX || yPos != lastY)) {
			// Draw Tooltip
			gfx.setFont(tooltipFont);

			FontMetrics metrics = gfx.getFontMetrics();

			boxW1 = 120;
			lines = wrapText(metrics, tooltip, " ", boxW1);

			// Line height is half the glyph height without leading, plus ascent and leading, minus
			// 4. E.g. height 17, leading 0 and ascent 13 give 8 + 13 - 4 = 17.
			boxH = (metrics.getHeight() - metrics.getLeading()) / 2 + metrics.getAscent() + metrics.getLeading();
			boxH -= 4;
			int stringWidth = metrics.stringWidth(tooltip);

			// Float near point
			x = left - (stringWidth / 2) + 20;

			// If the box would start off the left edge, it moves to x = 10. If the reserved
			// 124-pixel box would pass safeWidth, it moves to safeWidth - 130. E.g. anchor 50 with
			// text 200 wide gives -30, so 10.
			if (x < 0) {
				x = 10;
			}

			if (x + boxW1 + 4 > safeWidth) {
				x = safeWidth - boxW1 - 10;
			}

			y = top - (boxH / 2) + 30;

			if (y < 0) {
				y = 10;
			}

			// If the box plus a 20-pixel margin would pass safeHeight, it flips above the anchor,
			// ending 28 pixels above it.
			if (y + 20 + (boxH * lines.capacity()) > safeHeight) {
				y = top - 28 - (boxH * lines.capacity());
			}

			// A single line that fits gets its own width plus 4. Otherwise the widest wrapped line
			// sets the width, and the fill adds 4 more.
			if ((lines.capacity() <= 1) && (stringWidth <= boxW1)) {
				boxW = stringWidth + 4;
			}

			for (int i = 0; i < lines.capacity(); i++) {
				stringWidth = metrics.stringWidth((String) lines.elementAt(i));

				if (stringWidth > boxW) {
					boxW = stringWidth;
				}
			}

			gfx.setColor(new Color(255, 255, 177));
			gfx.fillRoundRect(x, y, boxW + 4, 4 + (boxH * lines.capacity()), 4, 4);

			gfx.setColor(Color.black);

			for (int i = 0; i < lines.capacity(); i++) {
				// Baselines step by boxH, starting boxH - 2 below the box top and 3 pixels in from
				// its left.
				gfx.drawString((String) lines.elementAt(i), x + 3, y + boxH - 2 + (boxH * i));
			}

			lastX = xPos;
			lastY = yPos;
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Works like drawTooltipAtPoint, with the added group test. It always builds its own 12-point
	 * bold font instead of using tooltipFont, and it leaves lastX and lastY untouched.
	 */
	public boolean drawTooltipInside(int selected, int maxWidth, int maxHeight, int xPos, int yPos, int mouseX, int mouseY, Graphics gfx) {
		int x, y;
		int boxW = 1;
		int boxH;
		int boxW1;
		Vector lines;
		int safeWidth = maxWidth;
		int safeHeight = maxHeight;

		// Check if in Area
		if (visible && (tooltip != null) && (groupId == 0 || (groupId == selected)) && bounds.contains(xPos, yPos)) {
			// Draw Tooltip
			gfx.setFont(new Font("Arial Black", Font.BOLD, 12));

			FontMetrics metrics = gfx.getFontMetrics();

			boxW1 = 120;
			lines = wrapText(metrics, tooltip, " ", boxW1);

			boxH = (metrics.getHeight() - metrics.getLeading()) / 2 + metrics.getAscent() + metrics.getLeading();
			boxH -= 4;
			int stringWidth = metrics.stringWidth(tooltip);

			// Float near point
			x = mouseX - (stringWidth / 2) + 20;

			if (x < 0) {
				x = 10;
			}

			if (x + boxW1 + 4 > safeWidth) {
				x = safeWidth - boxW1 - 10;
			}

			y = mouseY - (boxH / 2) + 30;

			if (y < 0) {
				y = 10;
			}

			if (y + 20 + (boxH * lines.capacity()) > safeHeight) {
				y = mouseY - 28 - (boxH * lines.capacity());
			}

			if ((lines.capacity() <= 1) && (stringWidth <= boxW1)) {
				boxW = stringWidth + 4;
			}

			for (int i = 0; i < lines.capacity(); i++) {
				stringWidth = metrics.stringWidth((String) lines.elementAt(i));

				if (stringWidth > boxW) {
					boxW = stringWidth;
				}
			}

			gfx.setColor(new Color(255, 255, 177));
			gfx.fillRoundRect(x, y, boxW + 4, 4 + (boxH * lines.capacity()), 4, 4);

			gfx.setColor(Color.black);

			for (int i = 0; i < lines.capacity(); i++) {
				gfx.drawString((String) lines.elementAt(i), x + 3, y + boxH - 2 + (boxH * i));
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws a tooltip at a specified point.
	 * @param maxWidth the width in pixels to use for horizontal positioning
	 * @param maxHeight the height in pixels to use for vertical positioning
	 * @param xPos X coordinate of the point tested against the Hotspot
	 * @param yPos Y coordinate of the point tested against the Hotspot
	 * @param mouseX X coordinate to use for horizontal positioning
	 * @param mouseY Y coordinate to use for vertical positioning
	 * @param gfx The graphics object to use for drawing the tooltip
	 * @return <code>true</code> if the tooltip was drawn; otherwise <code>false</code>
	 */
	public boolean drawTooltipAtPoint(int maxWidth, int maxHeight, int xPos, int yPos,
			int mouseX, int mouseY, Graphics gfx) {
		int x, y;
		int boxW = 1;
		int boxH;
		int boxW1;
		Vector lines;
		int safeWidth = maxWidth;
		int safeHeight = maxHeight;

		// Check if in Area
		if (visible && (tooltip != null) && bounds.contains(xPos, yPos)) {
			// Draw Tooltip
			gfx.setFont(tooltipFont);

			FontMetrics metrics = gfx.getFontMetrics();

			boxW1 = 120;
			lines = wrapText(metrics, tooltip, " ", boxW1);

			boxH = (metrics.getHeight() - metrics.getLeading()) / 2 + metrics.getAscent() + metrics.getLeading();
			boxH -= 4;
			int stringWidth = metrics.stringWidth(tooltip);

			// Float near point
			x = mouseX - (stringWidth / 2) + 20;

			if (x < 0) {
				x = 10;
			}

			if (x + boxW1 + 4 > safeWidth) {
				x = safeWidth - boxW1 - 10;
			}

			y = mouseY - (boxH / 2) + 30;

			if (y < 0) {
				y = 10;
			}

			if (y + 20 + (boxH * lines.capacity()) > safeHeight) {
				y = mouseY - 28 - (boxH * lines.capacity());
			}

			if ((lines.capacity() <= 1) && (stringWidth <= boxW1)) {
				boxW = stringWidth + 4;
			}

			for (int i = 0; i < lines.capacity(); i++) {
				stringWidth = metrics.stringWidth((String) lines.elementAt(i));

				if (stringWidth > boxW) {
					boxW = stringWidth;
				}
			}

			gfx.setColor(new Color(255, 255, 177));
			gfx.fillRoundRect(x, y, boxW + 4, 4 + (boxH * lines.capacity()), 4, 4);

			gfx.setColor(Color.black);

			for (int i = 0; i < lines.capacity(); i++) {
				gfx.drawString((String) lines.elementAt(i), x + 3, y + boxH - 2 + (boxH * i));
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns <code>true</code> if the Hotspot contains the specified point;
	 * otherwise <code>false</code> if not.
	 *
	 */
	public boolean hitTest(float mouseXFrac, float mouseYFrac, Rectangle drawableSize,
                           int mouseX, int mouseY) {
		Rectangle rect = new Rectangle(0, 0, 0, 0); // X, Y, Width, Height
		rect.x = (int) (drawableSize.width * leftFrac) + drawableSize.x;
		rect.y = (int) (drawableSize.height * topFrac) + drawableSize.y;
		rect.width = (int) (drawableSize.width * (rightFrac - leftFrac));
		rect.height = (int) (drawableSize.height * (bottomFrac - topFrac));

		// Here a 32-pixel side already counts as large, while paint treats it as compact. Small
		// hotspots are tested over a 32 by 32 square at their top-left corner.
		if (rect.width < 32 || rect.height < 32) {
			rect.width = 32;
			rect.height = 32;

			// Define the HotSpot area and determine whether point is within it
			if (rect.inside(mouseX, mouseY)) {
				return true;
			}

			rect = null;
		} else {
			try {
				// Otherwise, check whether the cursor is in the "hot" area
				if (rightFrac > leftFrac && mouseXFrac > leftFrac
						&& mouseXFrac < rightFrac && mouseYFrac > topFrac && mouseYFrac < bottomFrac) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		rect = null;
		return false;
	}

	/**
	 * Returns <code>true</code> if the Hotspot contains the specified point;
	 * otherwise <code>false</code> if not.
	 *
	 * @see hitTest()
	 */
	public boolean containsPoint(int xPos, int yPos, int left, int top,
                                 int drawWidth, int drawHeight) {
		Rectangle r;

		if (drawWidth > 32 && drawHeight > 32) {
			r = new Rectangle(left, top, drawWidth, drawHeight);
		} else {
			r = new Rectangle(left, top, 32, 32);
		}

		if (r.inside(xPos, yPos)) {
			r = null;
			return true;
		} else {
			r = null;
			return false;
		}
	}

	/**
	 * Returns the ViewEvent that stores the hotspot's "normal" state.
	 *
	 */
	public ViewEvent getNormalState() {
		return normalState;
	}

	/**
	 * Returns the ViewEvent that stores the hotspot's "hover" state.
	 *
	 */
	public ViewEvent getHoverState() {
		return hoverState;
	}

	/**
	 * Returns the ViewEvent that stores the hotspot's default state.
	 *
	 */
	public ViewEvent getDefaultState() {
		return defaultState;
	}

	public Image getHoverImage() {
		return hoverImage;
	}

	/**
	 * Returns the AreaLink object that encapsulates the link URL for this Hotspot.
	 *
	 */
	public AreaLink getLink() {
		return this.link;
	}

	public void setHoverImage(Image image) {
		this.hoverImage = image;
    }

}
