import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text label. With wrap set and its width fixed by the parent (FILL_WIDTH), the text is broken
 * into lines that fit; it is always broken at '\n'.
 */
public class TextItem extends Widget {
	private static final int PADDING = 2;

	// 0 left, 1 centre, 2 right
	public int alignment;
	public int textColor;
	// Pixels the text is shifted right; once it has moved out on the left it comes back in on
	// the right.
	public int scrollOffset;

	private String text;
	private boolean wrap;
	private Vector lines = new Vector();
	private int contentWidth, contentHeight;

	public TextItem (String text, boolean wrap) {
		this(text, ALIGN_LEFT, ALIGN_TOP, wrap);
	}

	public TextItem (String text, int horizontalMode, int verticalMode, boolean wrap) {
		super(horizontalMode, verticalMode);
		this.wrap = wrap;
		this.textColor = 0xffd6efed;
		setText(text);
	}

	public void setText (String text) {
		this.text = text;
		measure();
	}

	/**
	 * Breaks the text into lines and sets the content size from GameCanvas.font.
	 */
	public void measure () {
		int limit = wrap && horizontalMode == FILL_WIDTH ? width - PADDING * 2 : Integer.MAX_VALUE;
		lines.removeAllElements();
		contentWidth = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			// Words are added while the line still fits; a single word wider than the line stands
			// alone.
			int lineEnd = start;
			for (int next = start; next <= end; next++) {
				if (next == end || text.charAt(next) == ' ') {
					if (lineEnd > start && GameCanvas.font.substringWidth(text, start, next - start) > limit) {
						addLine(start, lineEnd);
						start = lineEnd + 1;
					}
					lineEnd = next;
				}
			}
			addLine(start, end);
			start = end + 1;
		}
		contentHeight = lines.size() * GameCanvas.font.getHeight();
	}

	private void addLine (int start, int end) {
		String line = text.substring(start, end);
		lines.addElement(line);
		contentWidth = Math.max(contentWidth, GameCanvas.font.stringWidth(line));
	}

	public int getContentWidth () {
		return contentWidth;
	}

	public void setContentWidth (int contentWidth) {
		this.contentWidth = contentWidth;
	}

	/**
	 * Measures, then sizes the item to its content.
	 */
	public void pack () {
		measure();
		setWidth(contentWidth + PADDING * 2);
		height = contentHeight + PADDING * 2;
	}

	/**
	 * Fitting modes size the item to its content; a width fixed by the parent re-breaks the
	 * lines.
	 */
	public void layout () {
		if (horizontalMode == FILL_WIDTH) measure();
		if (horizontalMode == ALIGN_LEFT || horizontalMode == STACK_HORIZONTAL)
			setWidth(contentWidth + PADDING * 2);
		if (verticalMode == ALIGN_TOP || verticalMode == STACK_VERTICAL)
			height = contentHeight + PADDING * 2;
	}

	public void paint (Graphics g, int offsetX, int offsetY) {
		paintFrame(g, offsetX, offsetY);

		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x + offsetX + PADDING, y + offsetY + PADDING, width - PADDING * 2, height - PADDING * 2);

		if (scrollOffset + contentWidth < 0) scrollOffset = width;
		g.setColor(textColor);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			int free = width - PADDING * 2 - GameCanvas.font.stringWidth(line);
			g.drawString(line, x + offsetX + PADDING + free * alignment / 2 + scrollOffset,
					y + offsetY + PADDING + i * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
