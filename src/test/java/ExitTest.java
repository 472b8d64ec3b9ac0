/*
 * Drives the main menu to its last entry and fires it. The test passes once the emulator no longer
 * reports the started MIDlet as current.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Emulator.startAt(MainScreen.menuState);
        // Two lefts from the starting entry 1 reach entry 5: one goes to 0, the next wraps to the
        // last.
        Emulator.pressAction(Canvas.LEFT);
        Emulator.pressAction(Canvas.LEFT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }
}
