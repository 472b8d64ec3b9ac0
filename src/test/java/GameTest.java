/*
 * Plays level 0 in the running emulator as a user would and checks the game screen. It covers
 * where the units start, that the painted frame stays inside the 128 by 128 game area, and
 * stepping, switching soldier and shooting with their point and money costs. It also checks the
 * gunmen's turn after end turn, and that progress saved by a win comes back through load game
 * after a restart. Keys are given as KEY_CODES indices, and the opening shot is a helper that
 * InGameMenuTest also calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game screen, played through the program as a user plays it. */
public class GameTest {
    /**
     * These are indices into KeyConfigScreen.KEY_CODES, as pressKey takes them, not device key
     * codes.
     */
    static final int UP_RIGHT = 2, UP = 1, ACTION = 8, NEXT = 9, END_TURN = 10;

    /**
     * Reads one pixel through getRGB and drops the alpha byte, so results compare with plain
     * 0xRRGGBB values such as 0xffffff.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Level 0's sniper, second of the squad, steps up to (3, 6) and shoots the gunman at (7, 2). */
    static Unit shootFirstGunman(GameData level) {
        // NEXT switches from the first soldier at (1, 8) to the sniper at (2, 8).
        Emulator.pressKey(NEXT);
        Unit sniper = level.getUnitAt(2, 8);
        Emulator.pressKey(UP_RIGHT);
        Emulator.pressKey(UP);
        assertSame(sniper, level.getUnitAt(3, 6));
        // Two steps from 8 points leave 6, one point per step.
        assertEquals(6, sniper.getCursor());
        // Action enters aiming; four up-right moves take the aim from (3, 6) to (7, 2), and the
        // second action fires.
        Emulator.pressKey(ACTION);
        for (int i = 0; i < 4; i++) Emulator.pressKey(UP_RIGHT);
        Emulator.pressKey(ACTION);
        return sniper;
    }

    @Test
    public void theLevelStartsWithMapSquadGunmenAndStatusInsideTheGameArea() {
        GameData level = Emulator.play(0);
        // The level opens with its cursor on the start cell that GameData holds statically.
        assertEquals(GameData.cursorStartX, Emulator.field(level, "cursorX"));
        assertEquals(GameData.cursorStartY, Emulator.field(level, "cursorY"));
        // Tier 0 is the soldier at (2, 8) and tier 2 the gunman at (7, 2).
        assertEquals(0, level.getUnitAt(2, 8).tier);
        assertEquals(2, level.getUnitAt(7, 2).tier);

        // The canvas thread stops so that nothing else paints into the test's image. The offset
        // 24, 46 centres a 128 by 128 area on 176 by 220, since (176 - 128) / 2 = 24 and (220 -
        // 128) / 2 = 46.
        Emulator.stop(Emulator.canvas());
        GameCanvas.translate(24 - GameCanvas.getOffsetX(), 46 - GameCanvas.getOffsetY());
        Image image = Image.createImage(176, 220);
        level.paint(image.getGraphics());
        // The view shows rows 2 to 9, so (2, 8) is drawn in the seventh row, (7, 2) in the first.
        assertEquals(pixel(level.getFrame(5 + Unit.stages[0]), 8, 8), pixel(image, 24 + 2 * 16 + 8, 46 + 6 * 16 + 8));
        // Columns are not scrolled: cell x 7 lies at 24 + 7 * 16 = 136, and + 8 reaches the cell's
        // centre.
        assertEquals(pixel(level.getFrame(5 + Unit.stages[2]), 8, 8), pixel(image, 24 + 7 * 16 + 8, 46 + 8));
        assertEquals(0xffffff, pixel(image, 24 + 16, 46 + 6 * 16));
        // Counts white pixels on the line half a font height above the area's last row (46 + 127),
        // where the status text is drawn; at least one must be white.
        int text = 0;
        for (int x = 24; x < 24 + 128; x++) {
            if (pixel(image, x, 46 + 127 - GameCanvas.font.getHeight() / 2) == 0xffffff) text++;
        }
        assertTrue(text > 0);
        // A new mutable Image starts white, so any other colour outside x 24..151 and y 46..173
        // would come from the paint.
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 220; y++) {
                if (x < 24 || y < 46 || x >= 24 + 128 || y >= 46 + 128) assertEquals(0xffffff, pixel(image, x, y));
            }
        }
    }

    @Test
    public void theSquadStepsSwitchesSoldierAndShootsAGunmanForItsCost() {
        // Money starts at 0 so that only the gunman's pay is seen below; only upgrade 4 is set,
        // the same setup InGameMenuTest uses before the same shot.
        GameData.money = 0;
        GameData.upgrades = new int[8];
        GameData.upgrades[4] = 1;
        GameData level = Emulator.play(0);
        Unit first = level.getUnitAt(1, 8);
        // UP from (1, 8) does not move the soldier, and it keeps all 8 points, so a refused step
        // costs nothing.
        Emulator.pressKey(UP);
        assertSame(first, level.getUnitAt(1, 8));
        assertEquals(8, first.getCursor());
        Unit sniper = shootFirstGunman(level);
        // The shot lands on the game's own thread, so the test polls until the cell is empty.
        Emulator.until("the gunman's end", () -> level.getUnitAt(7, 2) == null);
        // A kill pays the tier's entry in Unit.costs, here tier 2.
        assertEquals(Unit.costs[2], GameData.money);
        // The 6 points left after the steps, less the shot's 5, leave 1; one round is left.
        assertEquals(1, sniper.getCursor());
        assertEquals(1, sniper.getPosition());
    }

    @Test
    public void endTurnLetsTheGunmenPlayThenTheNextRoundBegins() {
        GameData level = Emulator.play(0);
        Unit first = level.getUnitAt(1, 8);
        // A cooldown of 2 must drop by exactly one across the gunmen's turn and the new round.
        first.cooldowns[0] = 2;
        Emulator.pressKey(NEXT);
        Unit second = level.getUnitAt(2, 8);
        Emulator.pressKey(UP_RIGHT);
        // One step takes the second soldier from 8 points to 7, and the next round must bring it
        // back to 8.
        assertEquals(7, second.getCursor());
        // The gunmen's Player is taken before end turn, while a gunman is sure to be at (7, 2).
        Player gunmen = level.getUnitAt(7, 2).player;
        Emulator.pressKey(END_TURN);
        // Refilled points together with no player acting mark the start of the new round.
        Emulator.until("the next round", () -> second.getCursor() == 8 && Player.noActivePlayer());
        assertEquals(1, first.cooldowns[0]);
        // At least one gunman must end with a group above 0, as the gunman that sees the squad
        // does in RulesTest.
        int seeing = 0;
        for (Enumeration e = gunmen.units(); e.hasMoreElements();) {
            if (((Unit) e.nextElement()).group > 0) seeing++;
        }
        assertTrue(seeing > 0);
    }

    @Test
    public void loadGameAfterARestartBringsBackTheProgressOfTheLastWin() throws Exception {
        // Level 2 with 500 money and upgrade 0 at 1 is the progress the win should save.
        GameData.currentLevel = 2;
        GameData.money = 500;
        GameData.upgrades = new int[] {1, 0, 0, 0, 0, 0, 0, 0};
        GameCanvas canvas = Emulator.freshCanvas();
        // A one-row corridor holds the soldier at (1, 1) and a tier 2 gunman at (5, 1), four cells
        // to the right.
        GameData level = Emulator.level(canvas, new String[] {"#######", "#.....#", "#######"},
                new int[][] {{0, 0, 1, 1, 2, 10, 0}, {1, 2, 5, 1, 0, 0, 0}}, new int[0][]);
        Emulator.show(canvas, level);
        Emulator.pressKey(ACTION);
        // KEY_NUM6 sent as a device key moves the aim right four times, from x 1 to x 5.
        for (int i = 0; i < 4; i++) Emulator.press(Canvas.KEY_NUM6);
        Emulator.pressKey(ACTION);
        // The kill leaves no gunman, so the win goes on to the briefing of level 3.
        Emulator.until("the next briefing", () -> Emulator.screen() instanceof MainScreen);
        assertSame(MainScreen.levelState, Emulator.state());
        assertEquals(3, GameData.currentLevel);

        // The statics are cleared before the restart, so only the stored save can bring the values
        // back.
        GameData.currentLevel = 0;
        GameData.money = 0;
        GameData.upgrades = new int[8];
        Emulator.restart();
        Emulator.until("the menu", () -> Emulator.state() == MainScreen.menuState);
        // RIGHT from the starting entry 1 reaches entry 2, load game.
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the briefing", () -> Emulator.state() == MainScreen.levelState);
        assertEquals(3, GameData.currentLevel);
        // The win adds 100 on top of the kill's pay before saving, as in RulesTest's won level.
        assertEquals(500 + 100 + Unit.costs[2], GameData.money);
        assertEquals(1, GameData.upgrades[0]);
        // Loading leads to the briefing with no level built yet.
        assertNull(Emulator.field(Emulator.screen(), "level"));
    }
}
