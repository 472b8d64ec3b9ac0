/*
 * Models a UI node with a position, size, colors, selection flags and a Vector of child widgets.
 * layoutChildren places children left to right and starts a new row after any FILL_WIDTH,
 * STACK_HORIZONTAL, FILL_HEIGHT or STACK_VERTICAL child. It then fits the parent to its content
 * when the parent's mode is ALIGN_LEFT or ALIGN_TOP, and stretches stacked children to the content
 * edge. Painting passes each parent's absolute position down as the children's offset, skips
 * children wholly outside their parent, and can draw a segmented bar.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {
	// Layout modes
	public static final int NO_LAYOUT = -1;
	/**
	 * Both sentinels are -1, which no case in layoutChildren matches, so such a child keeps the
	 * size it was given and advances x by its width.
	 */
	public static final int AUTO_SIZE = -1;

	// Constraint modes
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_TOP = 1;
	public static final int FILL_WIDTH = 2;
	public static final int FILL_HEIGHT = 3;
	public static final int STACK_HORIZONTAL = 4;
	public static final int STACK_VERTICAL = 5;

	/**
	 * x and y are relative to the parent; paint adds the parent's offset.
	 */
	public int x, y, height;
	protected int width;

	// Constraints
	public int horizontalMode, verticalMode;

	public int colorFill, colorBorder, colorDisabled, colorSelected;

	public boolean selected, enabled;

	protected Vector children;

	/**
	 * With showSegments set, segmentCount equal parts are outlined and the first visibleCount of
	 * them are filled.
	 */
	public int visibleCount, segmentCount;
	private int padding = 2;
	public boolean showSegments = false;
	
	public Widget (int horizontalMode, int verticalMode, boolean showSegments) {
		this(0, 0, 0, 0, horizontalMode, verticalMode);
		this.showSegments = showSegments;
	}

	public Widget (int horizontalMode, int verticalMode) {
		this(0, 0, 0, 0, horizontalMode, verticalMode);
	}

	protected Widget (int x, int y, int width, int height, int horizontalMode, int verticalMode) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		this.horizontalMode = horizontalMode;
		this.verticalMode = verticalMode;

		this.colorFill = 0xff115c58;
		this.colorBorder = 0xff0e242c;
		this.colorDisabled = 0xff000000;
		this.colorSelected = 0xff1b9387;

		this.selected = false;
		this.enabled = true;
		children = new Vector();
	}

	public void setWidth (int width) {
		this.width = width;
	}

	public int getWidth () {
		return width;
	}

	public void addChild (Widget child) {
		children.addElement(child);
	}

	public void removeChild (Widget child) {
		children.removeElement(child);
	}

	public Widget getChild (int index) {
		return (Widget)children.elementAt(index);
	}

	public void layout () {
		layoutChildren(width, height);
	}

	public void layoutChildren (int width, int height) {
		int x = 0, y = 0;
		int minX = 0, minY = 0, maxX = 0, maxY = 0;
		boolean firstChild = true;

		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			Widget child = (Widget)e.nextElement();

			// Apply constraints
			switch (child.horizontalMode) {
			case FILL_WIDTH:
				// Takes the rest of the current row; e.g. 128 wide after a 40-wide label gives 88.
				child.setWidth(width - x);
				break;
			}
			switch (child.verticalMode) {
			case FILL_HEIGHT:
				child.height = height - y;
				break;
			}

			// Position child at current layout position
			child.x = x;
			child.y = y;

			// The child is laid out after its size and position are set, so its own children see
			// the final width.
			child.layout();

			if (firstChild) {
				minX = child.x;
				minY = child.y;
				maxX = child.x + child.width;
				maxY = child.y + child.height;
				firstChild = false;
			} else {
				minX = Math.min(minX, child.x);
				minY = Math.min(minY, child.y);
				maxX = Math.max(maxX, child.x + child.width);
				maxY = Math.max(maxY, child.y + child.height);
			}

			// Advance layout position
			switch (child.horizontalMode) {
			case FILL_WIDTH:
			case STACK_HORIZONTAL:
				x = 0;
				y += child.height;
				break;
			default:
				x += child.width;
				break;
			}
			switch (child.verticalMode) {
			case FILL_HEIGHT:
			case STACK_VERTICAL:
				// Set rather than added to, so a child that also ended its row above moves y once.
				x = 0;
				y = child.y + child.height;
				break;
			}
		}

		// Fit to contents
		switch (horizontalMode) {
		// A parent in ALIGN_LEFT or ALIGN_TOP mode takes its children's extent, overriding the
		// size it was given; with no children it becomes 0 wide or tall.
		case ALIGN_LEFT:
			setWidth(maxX - minX);
			break;
		}
		switch (verticalMode) {
		case ALIGN_TOP:
			this.height = maxY - minY;
			break;
		}

		// Apply constraints
		e = children.elements();
		// Needs the final maxX and maxY, so it runs after every child is placed. Stacked children
		// are widened or heightened to the content edge, but their own children are not laid out
		// again.
		while (e.hasMoreElements()) {
			Widget child = (Widget)e.nextElement();
			switch (child.horizontalMode) {
			case STACK_HORIZONTAL:
				child.setWidth(maxX - child.x);
				break;
			}
			switch (child.verticalMode) {
			case STACK_VERTICAL:
				child.height = maxY - child.y;
				break;
			}
		}
	}

	public void paint (Graphics g, int offsetX, int offsetY) {
		if (showSegments) {
			paintFrame(g, offsetX, offsetY);
			
			// Fills run from widest to narrowest, all from the left padding. E.g. 104 wide with
			// segmentCount 4 and visibleCount 2: i=1 fills 50 pixels and i=0 fills 25 over it.
			// With segmentCount 0 neither loop runs.
			for (int i = segmentCount-1; i >= 0; i--)
				if (i < visibleCount) {
					g.setColor(colorSelected);
					g.fillRect(
							x + offsetX + padding, 
							y + offsetY + padding,
							(width - padding * 2) * (i+1) / segmentCount,
							height - padding*2);
				}
			
			// Nested outlines, each one segment longer and all starting at the left edge, together
			// draw the dividing lines.
			for (int i = 0; i < segmentCount; i++) {
				g.setColor(colorBorder);
				g.drawRect(
						x + offsetX + padding, 
						y + offsetY + padding,
						(width - padding * 2) * (i+1) / segmentCount-1,
						(height - padding*2)-1);
			}
			paintChildren(g, offsetX, offsetY);
		} else
			paintChildren(g, offsetX, offsetY);
	}

	public void paintFrame (Graphics g, int offsetX, int offsetY) {
		// Selected takes precedence over disabled, which takes precedence over the normal fill.
		if (selected)
			g.setColor(colorSelected);
		else
			if (!enabled)
				g.setColor(colorDisabled);
			else
				g.setColor(colorFill);
		g.fillRect(x + offsetX, y + offsetY, width, height);
		g.setColor(colorBorder);
		g.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
	}

	public void paintChildren (Graphics g, int offsetX, int offsetY) {
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			Widget child = (Widget)e.nextElement();
			// Don't draw widgets for which the entire widget is invisible.
			if (!(
					(child.x < 0 && child.x + child.getWidth() < 0) ||
					(child.x >= getWidth() && child.x + child.getWidth() >= getWidth()) ||
					(child.y < 0 && child.y + child.height < 0) ||
					(child.y >= height && child.y + child.height >= height))) { 
				// Children get this widget's absolute position as their offset.
				child.paint(g, offsetX + x, offsetY + y);
			}
		}
	}
}
