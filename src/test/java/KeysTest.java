/*
 * Opens the keys screen from the main menu and checks its twelve rows of action labels and key
 * names. It then rebinds one row, leaves with the right soft key, and after a restart steps a
 * soldier with the new key. Bindings live in the static KeyConfigScreen.KEY_CODES, which startApp
 * reloads from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
    /**
     * Reads the private text field of a label item by reflection.
     */
    private static String text(Object item) {
        return (String) Emulator.field(item, "text");
    }

    private static KeyConfigScreen openKeys() {
        Emulator.until("the menu", () -> Emulator.state() == MainScreen.menuState);
        // Two rights from entry 1 reach entry 3, the keys screen.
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
            // Row i's label is the i-th string of getString(1, 0), and its name is the device name
            // of KEY_CODES[i].
            assertEquals(Emulator.canvas().getString(1, 0)[i], text(labels[i]));
            assertEquals(Emulator.canvas().getKeyName(KeyConfigScreen.KEY_CODES[i]), text(names[i]));
        }
        // Back, below the last key, returns to the menu.
        for (int i = 0; i < 12; i++) Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the menu", () -> Emulator.screen() instanceof MainScreen);
    }

    @Test
    public void aKeyTakenOnARowIsKeptInRecordStoreKAndStepsTheSquadAfterARestart() {
        Emulator.startAt(MainScreen.menuState);
        KeyConfigScreen keys = openKeys();
        // Up-right, the third row, takes the W key.
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        // Once the row is chosen, its name is blank until a key comes.
        assertEquals("", text(((Object[]) Emulator.field(keys, "nameItems"))[2]));
        Emulator.press('W');
        assertEquals('W', KeyConfigScreen.KEY_CODES[2]);
        assertEquals(Emulator.canvas().getKeyName('W'), text(((Object[]) Emulator.field(keys, "nameItems"))[2]));
        // The right soft key returns to the menu.
        Emulator.press(-7);
        Emulator.until("the menu", () -> Emulator.screen() instanceof MainScreen);

        // Without the keys screen, the start alone reads the stored mapping.
        KeyConfigScreen.KEY_CODES[2] = Canvas.KEY_NUM3;
        Emulator.restart();
        assertEquals('W', KeyConfigScreen.KEY_CODES[2]);
        // Other rows keep their default, here KEY_NUM2 at index 1.
        assertEquals(Canvas.KEY_NUM2, KeyConfigScreen.KEY_CODES[1]);
        // In level 0, W steps the sniper from (2, 8) up and right.
        GameData level = Emulator.play(0);
        // 9 is NEXT, from the first soldier to the sniper.
        Emulator.pressKey(9);
        Unit sniper = level.getUnitAt(2, 8);
        Emulator.press('W');
        assertSame(sniper, level.getUnitAt(3, 7));
    }
}
