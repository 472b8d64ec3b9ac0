/*
 * Checks the game rules on small levels that Emulator.level builds from rows and unit records,
 * calling onPress and update directly on a canvas whose thread is stopped. Each test starts at
 * level 0 with no money or upgrades. press maps KEY_CODES indices to keys, fire steps the aim cell
 * by cell, and settle advances the game in 100 ms updates until shots and the computer's turn are
 * done. The tests cover stepping, upgrades, the alarm marker, bad saves, paths, gunman moves, shot
 * rules and damage, winning, losing, and maps without borders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the game screen rests on, on small levels that the tests lay out, driven step
 * by step on a canvas that nothing else paints.
 */
public class RulesTest {
    /**
     * These are KEY_CODES indices laid out as a 3 by 3 pad read row by row, with the centre left
     * out.
     */
    private static final int UP_LEFT = 0, UP = 1, UP_RIGHT = 2, LEFT = 3, RIGHT = 4, DOWN_LEFT = 5, DOWN = 6, DOWN_RIGHT = 7;
    private static final int ACTION = 8, NEXT = 9, END_TURN = 10;
    private static final int[][] NO_ITEMS = new int[0][];

    private GameCanvas canvas;

    @Before
    public void quiet() {
        canvas = Emulator.quietCanvas();
        GameData.currentLevel = 0;
        GameData.money = 0;
        GameData.upgrades = new int[8];
    }

    private GameData level(String[] rows, int[][] units, int[][] items) throws IOException {
        return Emulator.level(canvas, rows, units, items);
    }

    private static void press(GameData level, int... keys) {
        // The keys go straight to the level with no paint or thread step between them.
        for (int key : keys) level.onPress(0, KeyConfigScreen.KEY_CODES[key]);
    }

    /** Aims from the selected soldier, dx and dy cells away, and presses action. */
    private static void fire(GameData level, int dx, int dy) {
        press(level, ACTION);
        // Each pass moves diagonally while both offsets are non-zero, then straight. The table is
        // indexed by sign + 1, x first, and its -1 centre is never reached because the loop stops
        // at 0, 0. For dx 4, dy -1 this gives up-right once, then right three times.
        while (dx != 0 || dy != 0) {
            int sx = Integer.signum(dx), sy = Integer.signum(dy);
            press(level, new int[][] {{UP_LEFT, LEFT, DOWN_LEFT}, {UP, -1, DOWN}, {UP_RIGHT, RIGHT, DOWN_RIGHT}}[sx + 1][sy + 1]);
            dx -= sx;
            dy -= sy;
        }
        press(level, ACTION);
    }

    /** Runs the game until the shots have landed and the computer's turn, if any, is over. */
    private static void settle(GameData level) {
        // The 2000-update cap ends the loop if the game never settles, instead of hanging the
        // test.
        for (int i = 0; i < 2000 && (level.shots.size() > 0 || !Player.noActivePlayer()); i++) level.update(100);
        if (Player.allPlayers().hasMoreElements()) level.update(100);
    }

    /**
     * Builds a width by height room with a wall border and floor inside; room(7, 5) has floor at x
     * 1..5 and y 1..3.
     */
    private static String[] room(int width, int height) {
        String[] rows = new String[height];
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) row.append(x == 0 || y == 0 || x == width - 1 || y == height - 1 ? '#' : '.');
            rows[y] = row.toString();
        }
        return rows;
    }

    @Test
    public void soldiersStepOnlyOntoFreePassableCellsForAPointEach() throws IOException {
        GameData level = level(new String[] {
            "#####",
            "#.#~#",
            "#*..#",
            "#=..#",
            "#####"},
            new int[][] {{0, 0, 2, 2, 0, 3, 0}, {0, 0, 3, 3, 0, 3, 0}},
            new int[][] {{6, 1, 1, 0}, {0, 2, 3, 1}});
        Unit soldier = level.getUnitAt(2, 2);
        // All six steps from (2, 2) are refused and cost no point. UP hits a wall, UP_RIGHT water,
        // LEFT fire and DOWN_LEFT cover; DOWN hits the blocking item at (2, 3) and DOWN_RIGHT the
        // other soldier.
        press(level, UP, UP_RIGHT, LEFT, DOWN_LEFT, DOWN, DOWN_RIGHT);
        assertEquals(2, soldier.x);
        assertEquals(2, soldier.y);
        assertEquals(8, soldier.getCursor());
        // Right, back left, and up-left onto the non-blocking item at (1, 1) cost 3 of the 8
        // points.
        press(level, RIGHT, LEFT, UP_LEFT);
        assertEquals(1, soldier.x);
        assertEquals(1, soldier.y);
        assertEquals(5, soldier.getCursor());
        // With no points left, the step to the free cell (2, 2) is refused.
        soldier.setCursor(0);
        press(level, DOWN_RIGHT);
        assertEquals(1, soldier.x);

        Unit other = level.getUnitAt(3, 3);
        // NEXT selects the other soldier, whose points are its own.
        press(level, NEXT, UP);
        assertSame(other, level.getUnitAt(3, 2));
        assertEquals(7, other.getCursor());
    }

    @Test
    public void upgradesGiveSoldiersMorePointsHealthRoundsHealingAndRange() throws IOException {
        GameData.upgrades = new int[] {1, 1, 1, 1, 1, 1, 1, 1};
        GameData level = level(room(10, 4), new int[][] {{0, 0, 1, 1, 0, 10, 0}, {1, 2, 8, 1, 0, 0, 0}}, NO_ITEMS);
        Unit soldier = level.getUnitAt(1, 1);
        // With every upgrade at 1, points are 8 + 1, health 10 + 5 and rounds 2 + 6.
        assertEquals(8 + 1, soldier.getCursor());
        assertEquals(10 + 5, soldier.getTimeLeft());
        assertEquals(2 + 6, soldier.getPosition());
        // Health set to 5 heals by 2 over the round.
        soldier.setTimeLeft(5);
        press(level, END_TURN);
        settle(level);
        assertEquals(5 + 2, soldier.getTimeLeft());
        // A shot seven cells away, at (8, 1), still lands and kills.
        fire(level, 7, 0);
        settle(level);
        assertNull(level.getUnitAt(8, 1));
    }

    @Test
    public void aSentryThatSeesTheSquadRaisesTheAlarmAndTheMarkerMovesToIt() throws IOException {
        // The gunman, walled off, keeps the level going.
        GameData level = level(new String[] {
            "#########",
            "#.....#.#",
            "#.....#.#",
            "#.....#.#",
            "#########"},
            new int[][] {{0, 0, 1, 1, 0, 3, 0}, {1, 10, 5, 3, 0, 0, 0}, {1, 2, 7, 2, 0, 0, 0}}, new int[][] {{6, 1, 3, 0}});
        // Item 6 starts at (1, 3); the loop ends once it leaves column 1, or after 200 rounds.
        MapItem marker = level.findItem(6);
        for (int round = 0; round < 200 && marker.x == 1; round++) {
            press(level, END_TURN);
            settle(level);
        }
        // The marker ends on the sentry's cell, (5, 3), with no offset left.
        assertEquals(5, marker.x);
        assertEquals(3, marker.y);
        assertEquals(0, marker.offsetX);
        // Items are painted over units, so the sentry's cell shows the marker's frame (item 6, cut from /t.png).
        Image screen = Image.createImage(GameCanvas.getOffsetX() + GameCanvas.gameWidth, GameCanvas.getOffsetY() + GameCanvas.gameHeight);
        level.paint(screen.getGraphics());
        int viewX = (Integer) Emulator.field(level, "viewX"), viewY = (Integer) Emulator.field(level, "viewY");
        assertEquals(GameTest.pixel(level.getFrame(14 + 6), 8, 8),
            GameTest.pixel(screen, GameCanvas.getOffsetX() + (5 - viewX) * 16 + 8, GameCanvas.getOffsetY() + (3 - viewY) * 16 + 8));
    }

    @Test
    public void aMissingOrShortSaveIsAnIOException() throws Exception {
        // A null stream with a save name restores from that record store, first with no store and
        // then with one that is too short.
        try {
            new GameData(canvas, null, 0, "", "", "auto");
            fail("no save to restore");
        } catch (IOException expected) {
        }
        // The store is created here with a 3-byte record, too short to be a save.
        RecordStore save = RecordStore.openRecordStore("auto", true);
        save.addRecord(new byte[] {0, 0, 0}, 0, 3);
        save.closeRecordStore();
        try {
            new GameData(canvas, null, 0, "", "", "auto");
            fail("a short save");
        } catch (IOException expected) {
        }
    }

    @Test
    public void pathsGoAroundWallsAndCoverAndMissWhatCannotBeReached() throws IOException {
        GameData level = level(new String[] {
            "#######",
            "#.=...#",
            "#.#.#.#",
            "#...#~#",
            "#######"},
            new int[][] {{0, 0, 1, 1, 0, 3, 0}, {1, 2, 5, 2, 0, 3, 0}}, NO_ITEMS);
        Player player = level.getUnitAt(5, 2).player;
        // Cover at (2, 1) closes the direct row, so the path to (5, 1) must pass (3, 2); element 2
        // of the result is checked as 8.
        assertEquals(8, player.findPath(1, 1, 5, 1)[2]);
        // A null result means no path: (5, 3) is water and (2, 1) is cover.
        assertNull(player.findPath(1, 1, 5, 3));
        assertNull(player.findPath(1, 1, 2, 1));
    }

    @Test
    public void aGunmanWhoSeesTheSquadWalksToTheNearestOfTheHighestWeightedCells() throws IOException {
        // In a room with floor x 1..7, the gunman at (7, 2) faces the soldier at (2, 2).
        GameData level = level(room(9, 5), new int[][] {{0, 0, 2, 2, 0, 3, 0}, {1, 3, 7, 2, 0, 0, 0}}, NO_ITEMS);
        Unit gunman = level.getUnitAt(7, 2);
        press(level, END_TURN);
        settle(level);
        // Seeing the soldier sets its group to 1, and it ends at (4, 1) with one point left.
        assertEquals(1, gunman.group);
        assertEquals(4, gunman.x);
        assertEquals(1, gunman.y);
        assertEquals(1, gunman.getCursor());
    }

    @Test
    public void shotsNeedRangeALineOfFireAndFivePoints() throws IOException {
        GameData level = level(new String[] {
            "#########",
            "#.......#",
            "#.......#",
            "#...=...#",
            "#########"},
            new int[][] {{0, 0, 1, 2, 0, 10, 0}, {1, 6, 7, 2, 0, 0, 0}, {1, 6, 6, 3, 0, 0, 0}, {1, 6, 5, 1, 0, 0, 2}},
            NO_ITEMS);
        Unit soldier = level.getUnitAt(1, 2);
        // The first two aims fire nothing: the target 6 cells right, and (6, 3) past the cover at
        // (4, 3). Points, rounds and shots stay unchanged.
        fire(level, 6, 0);
        fire(level, 5, 1);
        assertEquals(8, soldier.getCursor());
        assertEquals(2, soldier.getPosition());
        assertEquals(0, level.shots.size());

        // The shot at (5, 1) goes: 5 of the 8 points and one of the 2 rounds are spent, and a shot
        // is in flight.
        fire(level, 4, -1);
        assertEquals(3, soldier.getCursor());
        assertEquals(1, soldier.getPosition());
        assertEquals(1, level.shots.size());
        settle(level);
        // The target with bonus 2 loses 3 of its 14 health, written here as 5 - 2.
        assertEquals(14 - (5 - 2), level.getUnitAt(5, 1).getTimeLeft());

        // With only 3 points left this aim fires nothing, so rounds stay at 1 and health at 11.
        fire(level, 4, -1);
        settle(level);
        assertEquals(1, soldier.getPosition());
        assertEquals(11, level.getUnitAt(5, 1).getTimeLeft());
    }

    @Test
    public void withNoRoundsLeftActionReloadsToCapacity() throws IOException {
        GameData.upgrades[2] = 1;
        GameData level = level(room(5, 5), new int[][] {{0, 0, 1, 1, 0, 3, 0}, {1, 2, 3, 3, 0, 0, 0}}, NO_ITEMS);
        Unit soldier = level.getUnitAt(1, 1);
        soldier.setPosition(0);
        // With the rounds at 0, action reloads instead of shooting. Capacity is 2 + 6 with upgrade
        // 2 at 1, as in the upgrades test, and the reload costs 5 of the 8 points, leaving 3.
        fire(level, 2, 2);
        assertEquals(8, soldier.getPosition());
        assertEquals(3, soldier.getCursor());
        assertEquals(0, level.shots.size());
    }

    @Test
    public void aHitCostsDamageLessArmourAtLeastOneAndAKillPaysTheUnitsCost() throws IOException {
        GameData.upgrades[0] = 7;
        GameData.upgrades[2] = 1;
        GameData level = level(room(7, 6), new int[][] {
            {0, 0, 1, 1, 2, 10, 0}, {1, 6, 5, 1, 0, 0, 12}, {1, 2, 5, 2, 0, 0, 0}, {1, 12, 5, 4, 0, 0, 0}}, NO_ITEMS);
        // The money sums below count from 500.
        GameData.money = 500;
        fire(level, 4, 0);
        settle(level);
        // 13 is one below the 14 that the shots test's tier 6 target starts from, so this hit
        // takes only 1.
        assertEquals(13, level.getUnitAt(5, 1).getTimeLeft());
        fire(level, 4, 1);
        settle(level);
        assertNull(level.getUnitAt(5, 2));
        // Each kill pays its tier's cost: tier 2 here, and tier 12 below.
        assertEquals(500 + Unit.costs[2], GameData.money);
        fire(level, 4, 3);
        settle(level);
        assertNull(level.getUnitAt(5, 4));
        assertEquals(500 + Unit.costs[2] + Unit.costs[12], GameData.money);
    }

    @Test
    public void theLevelIsWonWhenNoGunmanIsLeftAndProgressGoesToTheNextBriefing() throws Exception {
        // Besides the gunman, the level holds a side 1 tier 10 unit and a side 2 tier 12 unit, and
        // the win comes with both still on the map.
        GameData level = level(room(7, 5), new int[][] {
            {0, 0, 1, 1, 2, 10, 0}, {1, 2, 5, 1, 0, 0, 0}, {1, 10, 5, 3, 0, 0, 0}, {2, 12, 3, 3, 0, 0, 0}}, NO_ITEMS);
        GameData.money = 50;
        canvas.setScreen(level);
        // One update with the gunman alive leaves the level on screen.
        level.update(33);
        assertSame(level, Emulator.field(canvas, "currentScreen"));
        fire(level, 4, 0);
        settle(level);
        Scene next = (Scene) Emulator.field(canvas, "currentScreen");
        assertTrue(next instanceof MainScreen);
        assertSame(MainScreen.levelState, ((Navigator) Emulator.field(next, "navigator")).getCurrent());
        assertEquals(1, GameData.currentLevel);
        // The sum is the starting 50, plus 100 for the win, plus the gunman's cost.
        assertEquals(50 + 100 + Unit.costs[2], GameData.money);
        // No players are left once the level is won.
        assertFalse(Player.allPlayers().hasMoreElements());
        // Record 1 of store "ut" holds the next level, 1, in its first byte.
        RecordStore progress = RecordStore.openRecordStore("ut", false);
        assertEquals(1, progress.getRecord(1)[0]);
        progress.closeRecordStore();
    }

    @Test
    public void afterTheLastLevelTheWinLeadsToTheMenu() throws IOException {
        // After level 5 the win goes to the menu state instead of a briefing.
        GameData.currentLevel = 5;
        GameData level = level(room(7, 5), new int[][] {{0, 0, 1, 1, 2, 10, 0}, {1, 2, 5, 1, 0, 0, 0}}, NO_ITEMS);
        fire(level, 4, 0);
        settle(level);
        Scene next = (Scene) Emulator.field(canvas, "currentScreen");
        assertSame(MainScreen.menuState, ((Navigator) Emulator.field(next, "navigator")).getCurrent());
    }

    @Test
    public void theLevelIsLostWhenTheSquadIsGone() throws IOException {
        GameData level = level(room(7, 5), new int[][] {{0, 0, 1, 1, 0, 3, 0}, {1, 7, 3, 1, 0, 10, 0}}, NO_ITEMS);
        // With only 3 health, the soldier is lost in the tier 7 gunman's turn two cells away, and
        // with no squad left the level ends in the menu state.
        level.getUnitAt(1, 1).setTimeLeft(3);
        press(level, END_TURN);
        settle(level);
        Scene next = (Scene) Emulator.field(canvas, "currentScreen");
        assertTrue(next instanceof MainScreen);
        assertSame(MainScreen.menuState, ((Navigator) Emulator.field(next, "navigator")).getCurrent());
    }

    @Test
    public void offTheMapCountsAsWallAndTheComputerPlaysOnMapsWithoutBorders() throws IOException {
        GameData level = level(new String[] {
            "...=..",
            "......",
            "......"},
            new int[][] {{0, 0, 0, 0, 0, 3, 0}, {1, 3, 5, 2, 0, 0, 0}, {1, 4, 5, 0, 0, 0, 0}}, NO_ITEMS);
        // Off the 6 by 3 map counts as wall, at x -1 on the left as at x 6, one past the last
        // column.
        assertTrue(level.isWall(-1, 0));
        assertTrue(level.isWall(6, 2));
        // Yet a cell off the map, here y 3 just below, is none of water, fire, cover or object.
        assertFalse(level.isWater(0, 3) || level.isFire(0, 3) || level.isCovered(0, 3) || level.hasObject(0, 3));
        // A line that ends off the map at (6, 1) is blocked.
        assertTrue(level.blockedBetween(4, 1, 6, 1));
        Unit soldier = level.getUnitAt(0, 0);
        Unit[] gunmen = {level.getUnitAt(5, 2), level.getUnitAt(5, 0)};
        // Two full rounds are played with the gunmen beside open edges; the squad's turn must come
        // back and the gunmen must stay on the map.
        press(level, END_TURN);
        settle(level);
        press(level, END_TURN);
        settle(level);
        assertTrue(Player.noActivePlayer());
        assertEquals(8, soldier.getCursor());
        for (Unit unit : gunmen) {
            assertTrue(unit.x >= 0 && unit.x < 6 && unit.y >= 0 && unit.y < 3);
        }
    }
}
