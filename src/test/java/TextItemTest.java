/*
 * Lays out a wrapping TextItem inside a 60-pixel parent and checks the lines it stores. Each line
 * must fit, no word may be split or lost, a blank line in the text must survive, and the height
 * must follow the line count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TextItemTest {
    @Test
    public void wrappedTextBreaksBetweenWordsToFitTheWidthItsParentGivesAndAtNewLines() {
        Emulator.canvas();
        TextItem item = new TextItem("one two three four five six\n\nseven", Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
        Widget parent = new Widget(0, 0, 60, 0, Widget.NO_LAYOUT, Widget.ALIGN_TOP);
        parent.addChild(item);
        parent.layout();
        Vector lines = (Vector) Emulator.field(item, "lines");
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Each line must fit 4 pixels inside the parent's width.
            assertTrue(line, GameCanvas.font.stringWidth(line) <= 60 - 4);
            if (line.length() > 0) words.append(words.length() > 0 ? " " : "").append(line);
        }
        assertEquals("one two three four five six seven", words.toString());
        assertTrue(lines.size() > 3);
        // The two newlines give one empty line before the last line.
        assertEquals("", lines.elementAt(lines.size() - 2));
        assertEquals("seven", lines.lastElement());
        assertEquals(60, item.getWidth());
        assertEquals(lines.size() * GameCanvas.font.getHeight() + 4, item.height);
    }
}
