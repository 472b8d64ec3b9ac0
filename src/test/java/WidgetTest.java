/*
 * Checks three widget behaviours: how a parent's layout stacks rows, where the scroll bar thumbs
 * are drawn in a ScrollPane scrolled fully both ways, and an OptionGroup's selection once its
 * options are disabled.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WidgetTest {
    @Test
    public void aChildThatEndsItsRowBothWaysMovesTheNextRowDownOnce() {
        Widget parent = new Widget(0, 0, 100, 100, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
        // This child has zero width and a height of 10, and it ends its row both horizontally and
        // vertically. The next child lands at y 10, not 20.
        parent.addChild(new Widget(0, 0, 0, 10, Widget.STACK_HORIZONTAL, Widget.STACK_VERTICAL));
        Widget next = new Widget(0, 0, 20, 10, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
        parent.addChild(next);
        parent.layout();
        assertEquals(10, next.y);
    }

    /** Scrolled to the end both ways, each thumb shows whole at the end of its own travel. */
    @Test
    public void withBothBarsEachThumbIsSeenAtTheEndOfItsTravel() {
        Emulator.canvas();
        ScrollPane pane = new ScrollPane(0, 0, 40, 40, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
        pane.addChild(new Widget(0, 0, 80, 80, Widget.NO_LAYOUT, Widget.NO_LAYOUT));
        pane.layout();
        // Both amounts exceed the 40 pixels of overflow on each axis, so the view is pushed to its
        // end both ways.
        pane.scrollHorizontal(100);
        pane.scrollVertical(100);
        Image image = Image.createImage(40, 40);
        pane.paint(image.getGraphics(), 0, 0);
        // Travel 28 of 45: the horizontal thumb spans x 28 to 32, and the vertical one y 30 to
        // 34, above the bottom cap.
        assertEquals(0x1b9387, GameTest.pixel(image, 30, 37));
        assertEquals(0x115c58, GameTest.pixel(image, 34, 37));
        assertEquals(0x1b9387, GameTest.pixel(image, 37, 31));
        assertEquals(0x115c58, GameTest.pixel(image, 37, 29));
    }

    @Test
    public void withEveryOptionDisabledNoneIsSelectedAndMovingDoesNothing() {
        Emulator.canvas();
        OptionGroup group = new OptionGroup(new String[] {"a", "b"});
        group.disableItem(1);
        assertEquals(0, group.getSelected());
        // With both options disabled, the selection falls to -1 and neither move finds an option.
        group.disableItem(0);
        group.selectNext();
        group.selectPrevious();
        assertEquals(-1, group.getSelected());
    }
}
