/*
 * Opens the in-game menu on level 0 and checks two things: moving and resuming leave every unit as
 * it was, and the second entry saves, goes to the main menu and lets continue rebuild the same
 * units and money. The units() string serves as the fingerprint compared before and after, and the
 * restored level must still play a round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest {
    /**
     * These are KEY_CODES indices; MENU is 11, the last of the twelve.
     */
    private static final int UP = 1, DOWN = 6, ACTION = 8, END_TURN = 10, MENU = 11;

    /** Every unit's side, tier, cell, health, points and rounds. */
    private static String units() {
        StringBuilder all = new StringBuilder();
        int side = 0;
        // The side number comes from the order allPlayers gives, so a change in that order also
        // changes the string.
        for (Enumeration p = Player.allPlayers(); p.hasMoreElements(); side++) {
            for (Enumeration e = ((Player) p.nextElement()).units(); e.hasMoreElements();) {
                Unit u = (Unit) e.nextElement();
                all.append(side).append(' ').append(u.tier).append('@').append(u.x).append(',').append(u.y)
                        .append(' ').append(u.getTimeLeft()).append(' ').append(u.getCursor()).append(' ').append(u.getPosition()).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    public void theMenuOpensMovesAndResumesWithTheLevelUnchanged() {
        GameData level = Emulator.play(0);
        // 9 is NEXT and 2 is up-right, so the sniper has moved before the snapshot.
        Emulator.pressKey(9);
        Emulator.pressKey(2);
        String before = units();
        Emulator.pressKey(MENU);
        OptionGroup menu = (OptionGroup) Emulator.field(level, "menu");
        assertNotNull(menu);
        // DOWN and UP move the selection between entries 0 and 1.
        Emulator.pressKey(DOWN);
        assertEquals(1, menu.getSelected());
        Emulator.pressKey(UP);
        assertEquals(0, menu.getSelected());
        // Action on entry 0 closes the menu, whose field goes back to null, and stays on the same
        // level object.
        Emulator.pressKey(ACTION);
        assertNull(Emulator.field(level, "menu"));
        assertSame(level, Emulator.screen());
        assertEquals(before, units());
    }

    @Test
    public void mainMenuSavesTheLevelAndContinueBringsItBack() {
        GameData.money = 0;
        GameData.upgrades = new int[8];
        GameData.upgrades[4] = 1;
        GameData level = Emulator.play(0);
        GameTest.shootFirstGunman(level);
        Emulator.until("the gunman's end", () -> level.getUnitAt(7, 2) == null);
        String before = units();
        Emulator.pressKey(MENU);
        Emulator.pressKey(DOWN);
        Emulator.pressKey(ACTION);
        Emulator.until("the main menu", () -> Emulator.screen() instanceof MainScreen);
        assertSame(MainScreen.menuState, Emulator.state());
        // The main menu comes back with entry 0, continue, selected.
        assertEquals(0, Emulator.field(Emulator.screen(), "menuIndex"));

        // Money is cleared so that the check below sees only what the save restored.
        GameData.money = 0;
        Emulator.pressAction(Canvas.FIRE);
        Emulator.until("the level", () -> Emulator.screen() instanceof GameData);
        GameData restored = (GameData) Emulator.screen();
        // Continue builds a new GameData from the save instead of showing the one left.
        assertNotSame(level, restored);
        assertEquals(before, units());
        assertEquals(Unit.costs[2], GameData.money);

        // The restored level must keep playing: the sniper at (3, 6) gets its points back after
        // end turn.
        Unit sniper = restored.getUnitAt(3, 6);
        Emulator.pressKey(END_TURN);
        Emulator.until("the next round", () -> sniper.getCursor() == 8 && Player.noActivePlayer());
        assertTrue(units().length() > 0);
    }
}
