/*
 * Drives the game through the emulator from the main menu to a level briefing, then to the upgrade
 * shop, then to a loaded level. It presses keys and reads the current screen's private fields by
 * name. Each test seeds the static GameData fields itself before starting at a state. Each until
 * call waits for the state change that the key press before it causes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
    /**
     * Looks up the named widget field on the current screen, then reads that widget's text field.
     */
    private static String text(String item) {
        return (String) Emulator.field(Emulator.field(Emulator.screen(), item), "text");
    }

    /**
     * Index of the row selected in the shop.
     */
    private static int row() {
        return (Integer) Emulator.field(Emulator.screen(), "levelIndex");
    }

    @Test
    public void newGameShowsLevelZerosBriefingWhoseTextScrollsThenTheShop() {
        // A non-zero level shows that a new game resets it to 0.
        GameData.currentLevel = 3;
        Emulator.startAt(MainScreen.menuState);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the briefing", () -> Emulator.state() == MainScreen.levelState);
        assertEquals(0, GameData.currentLevel);
        assertEquals(400, GameData.money);
        assertEquals(Emulator.field(Emulator.screen(), "levelName"), text("titleLabel"));
        assertEquals(Emulator.field(Emulator.screen(), "levelSubtitle"), text("nameLabel"));
        // The test needs an index above 0, not just one other than -1, so some text must come
        // before the reward.
        assertTrue(text("statusLabel").indexOf(" : " + Emulator.field(Emulator.screen(), "levelReward")) > 0);
        assertTrue(text("descLabel").startsWith((String) Emulator.field(Emulator.screen(), "levelText")));

        Object pane = Emulator.field(Emulator.screen(), "listPanel");
        Emulator.pressAction(Canvas.DOWN);
        // One press down scrolls the briefing pane by 10 pixels, and one press up brings it back
        // to 0.
        assertEquals(-10, Emulator.field(pane, "scrollY"));
        Emulator.pressAction(Canvas.UP);
        assertEquals(0, Emulator.field(pane, "scrollY"));

        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the shop", () -> Emulator.state() == MainScreen.shopState);
    }

    @Test
    public void theShopSellsWhatLevelAndMoneyAllowThenStartsTheLevel() {
        GameData.currentLevel = 0;
        GameData.money = 400;
        GameData.upgrades = new int[8];
        Emulator.startAt(MainScreen.levelState);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the shop", () -> Emulator.state() == MainScreen.shopState);
        Emulator.pressAction(Canvas.UP);
        assertEquals(0, row());
        // Nine presses from row 0 stop at row 7, so the list has eight rows, one per upgrades
        // slot, and does not wrap.
        for (int i = 0; i < 9; i++) Emulator.pressAction(Canvas.DOWN);
        assertEquals(7, row());
        for (int i = 0; i < 7; i++) Emulator.pressAction(Canvas.UP);
        assertEquals("Price : 100$", text("priceLabel"));
        assertEquals("Money : 400$", text("statusLabel"));

        // Buying row 0 costs 100, which leaves 300, and the next step of that row then costs 200.
        Emulator.pressAction(Canvas.FIRE);
        assertEquals(300, GameData.money);
        assertEquals(1, GameData.upgrades[0]);
        assertEquals(1, ((Widget[]) Emulator.field(Emulator.screen(), "upgradeBars"))[0].visibleCount);
        assertEquals("Price : 200$", text("priceLabel"));
        assertEquals("Money : 300$", text("statusLabel"));

        // Row 2 opens at level 1; row 1 is full; then the money runs short.
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.DOWN);
        assertEquals(Emulator.canvas().getString(0, 4)[2], text("descLabel"));
        // This purchase is refused, because the final array still holds 0 in slot 2.
        Emulator.pressAction(Canvas.FIRE);
        GameData.upgrades[1] = 3;
        Emulator.pressAction(Canvas.UP);
        assertEquals("Price : ---", text("priceLabel"));
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.UP);
        // This is one short of the 200 that row 0's next step costs, so the press that follows
        // buys nothing.
        GameData.money = 199;
        Emulator.pressAction(Canvas.FIRE);
        assertEquals(199, GameData.money);
        assertArrayEquals(new int[] {1, 3, 0, 0, 0, 0, 0, 0}, GameData.upgrades);

        // The pound key leaves the shop, and the level loads in the game state before FIRE starts
        // play.
        Emulator.press(Canvas.KEY_POUND);
        Emulator.until("the loaded level", () -> Emulator.state() == MainScreen.gameState && Emulator.field(Emulator.screen(), "level") != null);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the level", () -> Emulator.screen() instanceof GameData);
    }
}
