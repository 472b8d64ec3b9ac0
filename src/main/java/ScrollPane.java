/*
 * Extends Widget with scrolling: after the normal layout it measures its children's bounding box,
 * and if that box is wider or taller than the pane it sets aside a SCROLLBAR_SIZE strip for a bar
 * and lays the children out again in the smaller viewport. While the children paint, scrollX and
 * scrollY are applied through Graphics.translate under a clip of the pane's bounds; the bars are
 * drawn afterwards without that shift. Callers move the view with scrollHorizontal/scrollVertical,
 * or keep a given y visible with clampScrollTop/clampScrollBottom.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class ScrollPane extends Widget {
	private int SCROLLBAR_SIZE = 5;

	private int scrollX;
	private int scrollY;

	/**
	 * layout only ever sets these to true.
	 */
	private boolean hasHorizontalBar = false;
	private boolean hasVerticalBar = false;

	/**
	 * Bounding box of the children in pane coordinates. It starts from 0,0, so it always includes
	 * the origin, and it sets the scroll limits and thumb ranges.
	 */
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	private int thumbColor;
	private int barColor;

	public ScrollPane () {
		this(0, 0, 0, 0, Widget.FILL_WIDTH, Widget.FILL_HEIGHT);
	}

	public ScrollPane(int x, int y, int width, int height, int horizontalMode, int verticalMode) {
		super(x, y, width, height, horizontalMode, verticalMode);

		scrollX = 0;
		scrollY = 0;

		thumbColor = 0xff1b9387;
		barColor = 0xff115c58;
	}

	public void layout () {
		super.layout();

		// Calculate minimum bounds of scroll pane
		minX = 0;
		minY = 0;
		maxX = 0;
		maxY = 0;

		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			Widget child = (Widget)e.nextElement();

			if (minX > child.x)
				minX = child.x;

			if (minY > child.y)
				minY = child.y;

			if (maxX < child.x + child.width)
				maxX = child.x + child.width;

			if (maxY < child.y + child.height)
				maxY = child.y + child.height;
		}

		if (maxX - minX > width)
			hasHorizontalBar = true;

		if (maxY - minY > height)
			hasVerticalBar = true;

		if (hasHorizontalBar || hasVerticalBar) {
			// Second pass at the viewport size, so FILL_WIDTH children leave room for the vertical
			// bar (a 128-wide pane gives them 123). The bounds are measured again because this
			// pass can change child sizes.
			layoutChildren(viewportWidth(), viewportHeight());

			// Calculate minimum bounds of scroll pane again
			minX = 0;
			minY = 0;
			maxX = 0;
			maxY = 0;

			e = children.elements();
			while (e.hasMoreElements()) {
				Widget child = (Widget)e.nextElement();

				if (minX > child.x)
					minX = child.x;

				if (minY > child.y)
					minY = child.y;

				if (maxX < child.x + child.width)
					maxX = child.x + child.width;

				if (maxY < child.y + child.height)
					maxY = child.y + child.height;
			}
		}
	}

	public int viewportWidth () {
		if (hasVerticalBar)
			return width - SCROLLBAR_SIZE;
		else
			return width;
	}

	public int viewportHeight () {
		if (hasHorizontalBar)
			return height - SCROLLBAR_SIZE;
		else
			return height;
	}

	public void paintChildren (Graphics g, int offsetX, int offsetY) {
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			Widget child = (Widget)e.nextElement();
			// Skips a child only when it lies wholly outside the pane after the scroll shift; e.g.
			// with scrollY -40, a child at y 10 and 12 tall spans -30 to -18 and is skipped. The
			// shift itself comes from g.translate, not from the offsets passed on.
			if (!(
					(child.x + scrollX < 0 && child.x + scrollX + child.getWidth() < 0) ||
					(child.x + scrollX >= getWidth() && child.x + scrollX + child.getWidth() >= getWidth()) ||
					(child.y + scrollY < 0 && child.y + scrollY + child.height < 0) ||
					(child.y + scrollY >= height && child.y + scrollY + child.height >= height)))
				child.paint(g, offsetX + x, offsetY + y);
		}
	}

	public void paint (Graphics g, int offsetX, int offsetY) {
		super.paintFrame(g, offsetX, offsetY);

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(offsetX + x, offsetY + y, width, height);

		g.translate(scrollX, scrollY);

		paintChildren(g, offsetX, offsetY);

		g.translate(-scrollX, -scrollY);

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

		// Draw scrollbars

		if (hasHorizontalBar) {
			g.setColor(colorFill);
			g.fillRect(offsetX + x, offsetY + y + height - SCROLLBAR_SIZE, width, SCROLLBAR_SIZE);
			// Maps scrollX from its range (content width minus viewport) onto the bar length minus
			// 7 pixels (5*3/2 in int math). A negative scrollX gives a negative thumbPos, and
			// subtracting it moves the thumb right.
			int thumbPos = scrollX * (viewportWidth() - (SCROLLBAR_SIZE * 3 / 2)) / ((maxX - minX) - viewportWidth());

			g.setColor(thumbColor);
			g.fillRect(offsetX + x - thumbPos, offsetY + y + height - SCROLLBAR_SIZE, SCROLLBAR_SIZE, SCROLLBAR_SIZE);

			g.setColor(barColor);
			g.drawRect(offsetX + x, offsetY + y + height - SCROLLBAR_SIZE, width - 1, SCROLLBAR_SIZE - 1);
		}

		if (hasVerticalBar) {
			g.setColor(colorFill);
			g.fillRect(offsetX + x + width - SCROLLBAR_SIZE, offsetY + y, SCROLLBAR_SIZE, height);

			// Draw arrows at both ends of the vertical bar

			g.setColor(thumbColor);
			g.fillRect(offsetX + x + width - SCROLLBAR_SIZE, offsetY + y, SCROLLBAR_SIZE, SCROLLBAR_SIZE);
			g.setColor(0xffffff);
			// Each arrow is a triangle drawn with SCROLLBAR_SIZE-4 lines; at size 5 that is a
			// single one-pixel line.
			for (int i = 0; i < SCROLLBAR_SIZE - 4; i++)
				g.drawLine(
						offsetX + x + width - SCROLLBAR_SIZE / 2 - i / 2, offsetY + y + i + 2,
						offsetX + x + width - SCROLLBAR_SIZE / 2 + i / 2, offsetY + y + i + 2);

			g.setColor(thumbColor);
			g.fillRect(offsetX + x + width - SCROLLBAR_SIZE, offsetY + y + height - SCROLLBAR_SIZE, SCROLLBAR_SIZE, SCROLLBAR_SIZE);
			g.setColor(0xffffff);
			for (int i = 0; i < SCROLLBAR_SIZE - 4; i++)
				g.drawLine(
						offsetX + x + width - SCROLLBAR_SIZE / 2 - i / 2, offsetY + y + height - i - 3,
						offsetX + x + width - SCROLLBAR_SIZE / 2 + i / 2, offsetY + y + height - i - 3);

			// The thumb travels over the height minus three squares (two arrows and the thumb).
			// E.g. height 128, content 200 tall, scrollY -36: -36*113/72 = -56 after truncation,
			// so the thumb sits 56 pixels below the top arrow.
			int thumbPos = scrollY * (height - (SCROLLBAR_SIZE * 3)) / ((maxY - minY) - viewportHeight());

			g.setColor(thumbColor);
			g.fillRect(offsetX + x + width - SCROLLBAR_SIZE, offsetY + y - thumbPos + SCROLLBAR_SIZE, SCROLLBAR_SIZE, SCROLLBAR_SIZE);

			g.setColor(barColor);
			g.drawRect(offsetX + x + width - SCROLLBAR_SIZE, offsetY + y, SCROLLBAR_SIZE - 1, height - 1);
		}
	}

	/**
	 * A positive delta moves the content left. The result is clamped between viewportWidth - maxX
	 * and minX, and nothing moves unless the content is wider than the viewport.
	 */
	public void scrollHorizontal (int delta) {
		if (viewportWidth() < maxX - minX) {
			scrollX -= delta;

			// Limit scrolling to viewport bounds

			if (scrollX + maxX < viewportWidth())
				scrollX = viewportWidth() - maxX;
			else if (scrollX > minX)
				scrollX = minX;
		}
	}

	public void scrollVertical (int delta) {
		if (viewportHeight() < maxY - minY) {
			scrollY -= delta;

			// Limit scrolling to viewport bounds

			if (scrollY + maxY < viewportHeight())
				scrollY = viewportHeight() - maxY;
			else if (scrollY > minY)
				scrollY = minY;
		}
	}

	/**
	 * y is a top edge in pane coordinates. If it is above the visible top, the view scrolls so
	 * that edge sits at the top; e.g. scrollY -50 and y 30 gives scrollY -30.
	 */
	public void clampScrollTop (int y) {
		if (y < -scrollY) {
			scrollY = -y;
		}
	}

	/**
	 * y is a bottom edge. If it is below the viewport, the view scrolls so it lands on the bottom;
	 * e.g. viewport 128, scrollY 0 and y 140 gives scrollY -12.
	 */
	public void clampScrollBottom (int y) {
		if (y + scrollY > viewportHeight()) {
			scrollY = viewportHeight() - y;
		}
	}
}
