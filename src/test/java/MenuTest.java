/*
 * Checks the main menu through the emulator. It covers the splash that leads to the menu and
 * starts its sound, left and right walking and wrapping over six entries, and continue and load
 * game being dimmed and doing nothing without a save. It also checks that the sound entry's choice
 * survives a restart. The last test drives Navigator directly to check that pop unwinds a history
 * holding the same state twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest {
    private static int menuIndex() {
        return (Integer) Emulator.field(Emulator.screen(), "menuIndex");
    }

    /** Whether the menu's label is drawn in the second colour, that of an entry not to be had. */
    private static boolean labelDimmed() {
        Image image = Image.createImage(GameCanvas.gameWidth + 48, GameCanvas.gameHeight + 92);
        Emulator.screen().paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The whole image is scanned, so a single pixel of 0x2a827e anywhere counts as a dimmed
        // label.
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == 0x2a827e) return true;
        }
        return false;
    }

    @Test
    public void startShowsTheSplashForTwoSecondsThenTheMenuWithItsSound() {
        long start = System.currentTimeMillis();
        Emulator.restart();
        // The splash is on right after the restart, and the menu must follow no sooner than 2000
        // ms after the restart began.
        assertSame(MainScreen.splashState, Emulator.state());
        Emulator.until("the menu", () -> Emulator.state() == MainScreen.menuState);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The canvas's sound must be playing once the menu shows.
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Emulator.field(Emulator.canvas(), "sound")).getState());
    }

    @Test
    public void leftAndRightWalkTheSixEntriesAndWrap() {
        Emulator.startAt(MainScreen.menuState);
        // The menu opens on entry 1; five rights go 2, 3, 4, 5 and wrap to 0, and a left from 0
        // wraps to 5.
        assertEquals(1, menuIndex());
        for (int i = 0; i < 5; i++) Emulator.pressAction(Canvas.RIGHT);
        assertEquals(0, menuIndex());
        Emulator.pressAction(Canvas.LEFT);
        assertEquals(5, menuIndex());
    }

    @Test
    public void continueAndLoadGameAreDimmedAndDoNothingWithoutASave() {
        Emulator.startAt(MainScreen.menuState);
        // Entry 1 is not dimmed; LEFT reaches entry 0, continue, which is dimmed.
        assertFalse(labelDimmed());
        Emulator.pressAction(Canvas.LEFT);
        assertTrue(labelDimmed());
        Scene menu = Emulator.screen();
        // Fire on continue does nothing, and two rights then reach entry 2, load game, which is
        // also dimmed.
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.RIGHT);
        assertEquals(2, menuIndex());
        assertTrue(labelDimmed());
        Emulator.pressAction(Canvas.FIRE);
        // The pause gives the game thread time to act on the fire before the test checks that
        // nothing changed.
        Emulator.pause(300);
        assertSame(menu, Emulator.screen());
        assertSame(MainScreen.menuState, Emulator.state());
    }

    @Test
    public void theSoundEntrySwitchesSoundAndTheChoiceOutlivesARestart() {
        Emulator.startAt(MainScreen.menuState);
        // Three rights from entry 1 reach entry 4, the sound entry; fire turns sound off and stops
        // the playing sound.
        for (int i = 0; i < 3; i++) Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(Sound.SOUND_STOPPED, ((Sound) Emulator.field(Emulator.canvas(), "sound")).getState());

        // The static is set to the opposite value before each restart, so only the stored choice
        // can explain what startApp leaves.
        GameCanvas.soundEnabled = true;
        Emulator.restart();
        assertFalse(GameCanvas.soundEnabled);
        Emulator.until("the menu", () -> Emulator.state() == MainScreen.menuState);
        for (int i = 0; i < 3; i++) Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        assertTrue(GameCanvas.soundEnabled);

        GameCanvas.soundEnabled = false;
        Emulator.restart();
        assertTrue(GameCanvas.soundEnabled);
    }

    /** Pop restores the states pushed, last first, even when one was pushed twice. */
    @Test
    public void popWalksBackThroughAHistoryThatHoldsAStateTwice() {
        // a and b send the same event to each other. Three pushes go a, b, a, b, with the history
        // holding a, b, a, so the pops must give a, b, a in turn.
        State a = new State(), b = new State();
        Object event = new Object();
        a.addTransition(event, b);
        b.addTransition(event, a);
        Navigator navigator = new Navigator(null);
        navigator.setCurrent(a);
        navigator.push(event);
        navigator.push(event);
        navigator.push(event);
        navigator.pop();
        assertSame(a, navigator.getCurrent());
        navigator.pop();
        assertSame(b, navigator.getCurrent());
        navigator.pop();
        assertSame(a, navigator.getCurrent());
    }
}
