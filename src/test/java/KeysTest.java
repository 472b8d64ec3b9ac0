import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
    private static String text(Object item) {
        return (String) Emulator.field(item, "text");
    }

    private static KeyConfigScreen openKeys() {
        Emulator.until("the menu", () -> Emulator.state() == MainScreen.menuState);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the keys screen", () -> Emulator.screen() instanceof KeyConfigScreen);
        return (KeyConfigScreen) Emulator.screen();
    }

    @Test
    public void theKeysScreenNamesTheTwelveKeys() {
        Emulator.startAt(MainScreen.menuState);
        KeyConfigScreen keys = openKeys();
        Object[] labels = (Object[]) Emulator.field(keys, "keyItems");
        Object[] names = (Object[]) Emulator.field(keys, "nameItems");
        assertEquals(12, labels.length);
        for (int i = 0; i < 12; i++) {
            assertEquals(Emulator.canvas().getString(1, 0)[i], text(labels[i]));
            assertEquals(Emulator.canvas().getKeyName(KeyConfigScreen.KEY_CODES[i]), text(names[i]));
        }
        // Back, below the last key, returns to the menu.
        for (int i = 0; i < 12; i++) Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the menu", () -> Emulator.screen() instanceof MainScreen);
    }

    @Test
    public void aKeyTakenOnARowIsKeptInRecordStoreKAcrossARestart() {
        Emulator.startAt(MainScreen.menuState);
        KeyConfigScreen keys = openKeys();
        Emulator.pressAction(Canvas.FIRE);
        assertEquals("", text(((Object[]) Emulator.field(keys, "nameItems"))[0]));
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(Canvas.KEY_NUM0, KeyConfigScreen.KEY_CODES[0]);
        assertEquals(Emulator.canvas().getKeyName(Canvas.KEY_NUM0), text(((Object[]) Emulator.field(keys, "nameItems"))[0]));
        // The right soft key returns to the menu.
        Emulator.press(-7);
        Emulator.until("the menu", () -> Emulator.screen() instanceof MainScreen);

        KeyConfigScreen.KEY_CODES[0] = Canvas.KEY_NUM1;
        Emulator.restart();
        openKeys();
        assertEquals(Canvas.KEY_NUM0, KeyConfigScreen.KEY_CODES[0]);
        assertTrue(KeyConfigScreen.KEY_CODES[1] == Canvas.KEY_NUM2);
    }
}
