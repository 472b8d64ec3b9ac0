import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The level being played: the map, the squad, the computer sides (one Player each) and the shots
 * in flight. Cells are x, y; off the map counts as wall. The squad moves first, then every
 * Player takes its turn, then the next round begins.
 */
public class GameData extends Scene {
    public static int currentLevel;
    public static int money;
    /** Owned upgrades per shop row, indexed like MainScreen.levelRequirements. */
    public static final int[] defaultUpgrades = new int[8];
    public static int[] upgrades = new int[8];
    /** Level header: map width, map height, unit count, item count, cursor start x and y. */
    public static int mapWidth;
    public static int mapHeight;
    public static int unitCount;
    public static int itemCount;
    public static int cursorStartX;
    public static int cursorStartY;

    private static final int LAST_LEVEL = 5;
    private static final int CELL = 16;
    /** The screen shows VIEW by VIEW cells; the status line covers most of the last row. */
    private static final int VIEW = 8;
    private static final int ROWS = VIEW - 1;
    private static final int SIGHT = 9;
    private static final int ACTION_COST = 5;
    /** Milliseconds a shot takes to fly one cell. */
    private static final int SHOT_STEP = 60;
    private static final int ALARM_ITEM = 6;
    /** Frames of /t.png: tiles 0 to 4, then units, items and the highlight mark. */
    private static final int UNIT_FRAME = 5;
    private static final int ITEM_FRAME = 14;
    private static final int MARK_FRAME = 142;
    /** Step of each direction, numbered as in Player.advance. */
    private static final int[] DX = new int[]{-1, -1, 0, -1, 1, 0, 1, 1};
    private static final int[] DY = new int[]{0, -1, -1, 1, -1, 1, 1, 0};
    /** Direction of each of the first eight KeyConfigScreen.KEY_CODES, keypad 1 2 3 4 6 7 8 9. */
    private static final int[] KEY_DIRECTIONS = new int[]{1, 2, 4, 0, 7, 3, 5, 6};

    /** Shots in flight: from x, from y, stop x, stop y, time flown, flight time, accuracy, damage. */
    public Vector shots = new Vector();
    private GameCanvas canvas;
    private Image strip;
    private int reward;
    private int width;
    private int height;
    private byte[] tiles;
    private boolean[] marks;
    private Vector items = new Vector();
    private Vector squad = new Vector();
    /** The squad's units stand in a Player too, so that the computer sides see them. */
    private Player squadPlayer;
    private Vector sides = new Vector();
    private int selected;
    private boolean squadTurn = true;
    private int mode;
    private int cursorX;
    private int cursorY;
    private int viewX;
    private int viewY;
    private boolean cursorVisible = true;
    private boolean pathShown;
    private OptionGroup menu;

    /**
     * With an empty save name the level body is read from stream, whose header MainScreen has
     * read. Otherwise the level is restored from record store save.
     */
    public GameData(GameCanvas canvas, InputStream stream, int reward, String subtitle, String text, String save) throws IOException {
        this.canvas = canvas;
        this.strip = Image.createImage("/t.png");
        if (save.length() == 0) {
            this.reward = reward;
            this.readBody(new DataInputStream(stream), false);
        } else {
            byte[] record;
            try {
                RecordStore recordStore = RecordStore.openRecordStore(save, false);
                record = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            currentLevel = in.readByte();
            money = in.readInt();
            upgrades = new int[defaultUpgrades.length];
            for (int i = 0; i < upgrades.length; i++) upgrades[i] = in.readByte();
            this.reward = in.readInt();
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            unitCount = in.readInt();
            itemCount = in.readInt();
            cursorStartX = in.readInt();
            cursorStartY = in.readInt();
            this.readBody(in, true);
        }
        this.occupy(cursorStartX, cursorStartY);
    }

    /**
     * Tiles row by row, then 7 bytes a unit (side, tier, x, y, pattern, base level, base bonus),
     * which a save follows with health, points, rounds, group and cooldowns, then 4 bytes an item
     * (id, x, y, blocking). Side 0 is the squad; side n is the nth Player.
     */
    private void readBody(DataInputStream in, boolean saved) throws IOException {
        this.width = mapWidth;
        this.height = mapHeight;
        this.tiles = new byte[this.width * this.height];
        in.readFully(this.tiles);
        this.marks = new boolean[this.tiles.length];
        // First in the list and in state 1, the squad's Player never takes a turn.
        this.squadPlayer = Player.create(this);
        this.squadPlayer.setState(1);
        for (int i = 0; i < unitCount; i++) {
            int side = in.readByte();
            Unit unit = new Unit(i, in.readByte(), 0, this);
            unit.x = in.readByte();
            unit.y = in.readByte();
            unit.pattern = in.readByte();
            unit.setLevel(in.readByte());
            unit.setBonus(in.readByte());
            unit.setLimit(Unit.durations[unit.tier]);
            unit.setSpan(Unit.lengths[unit.tier]);
            unit.setBaseCapacity(Unit.counts[unit.tier]);
            if (saved) {
                unit.setTimeLeft(in.readByte());
                unit.setCursor(in.readByte());
                unit.setPosition(in.readByte());
                unit.group = in.readByte();
                for (int c = 0; c < unit.cooldowns.length; c++) unit.cooldowns[c] = in.readByte();
            } else {
                unit.setTimeLeft(unit.getMaxTime());
                unit.setCursor(unit.getSpan());
                unit.setPosition(unit.getCapacity());
            }
            if (side == 0) {
                this.squad.addElement(unit);
                this.squadPlayer.addUnit(unit);
            } else {
                while (this.sides.size() < side) this.sides.addElement(Player.create(this));
                ((Player)this.sides.elementAt(side - 1)).addUnit(unit);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            this.items.addElement(new MapItem(in.readByte(), in.readByte(), in.readByte(), in.readByte() != 0));
        }
    }

    /**
     * Writes record store "auto" with all that the constructor needs to restore the level.
     */
    private void saveLevel() {
        try {
            Vector units = this.allUnits();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentLevel);
            out.writeInt(money);
            for (int i = 0; i < upgrades.length; i++) out.writeByte(upgrades[i]);
            out.writeInt(this.reward);
            out.writeInt(this.width);
            out.writeInt(this.height);
            out.writeInt(units.size());
            out.writeInt(this.items.size());
            out.writeInt(this.cursorX);
            out.writeInt(this.cursorY);
            out.write(this.tiles);
            for (Enumeration e = units.elements(); e.hasMoreElements();) {
                Unit unit = (Unit)e.nextElement();
                out.writeByte(this.sides.indexOf(unit.player) + 1);
                out.writeByte(unit.tier);
                out.writeByte(unit.x);
                out.writeByte(unit.y);
                out.writeByte(unit.pattern);
                out.writeByte(unit.getBaseLevel());
                out.writeByte(unit.getBaseBonus());
                out.writeByte(unit.getTimeLeft());
                out.writeByte(unit.getCursor());
                out.writeByte(unit.getPosition());
                out.writeByte(unit.group);
                for (int c = 0; c < unit.cooldowns.length; c++) out.writeByte(unit.cooldowns[c]);
            }
            for (Enumeration e = this.items.elements(); e.hasMoreElements();) {
                MapItem item = (MapItem)e.nextElement();
                out.writeByte(item.id);
                out.writeByte(item.x);
                out.writeByte(item.y);
                out.writeByte(item.blocking ? 1 : 0);
            }
            writeRecord("auto", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Record 1 of "ut" as MainScreen.loadProgress reads it: level, money, one byte per upgrade.
     */
    private static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentLevel);
            out.writeInt(money);
            for (int i = 0; i < upgrades.length; i++) out.writeByte(upgrades[i]);
            writeRecord("ut", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void writeRecord(String storeName, byte[] record) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** Every Player's units, the squad's first. */
    private Vector allUnits() {
        Vector units = new Vector();
        for (Enumeration p = Player.allPlayers(); p.hasMoreElements();) {
            for (Enumeration e = ((Player)p.nextElement()).units(); e.hasMoreElements();) units.addElement(e.nextElement());
        }
        return units;
    }

    public final Unit getUnitAt(int x, int y) {
        for (Enumeration p = Player.allPlayers(); p.hasMoreElements();) {
            for (Enumeration e = ((Player)p.nextElement()).units(); e.hasMoreElements();) {
                Unit unit = (Unit)e.nextElement();
                if (unit.x == x && unit.y == y) return unit;
            }
        }
        return null;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    private int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) return 1;
        return this.tiles[y * this.width + x];
    }

    public boolean isWall(int x, int y) {
        return this.tileAt(x, y) == 1;
    }

    public boolean isWater(int x, int y) {
        return this.tileAt(x, y) == 2;
    }

    public boolean isFire(int x, int y) {
        return this.tileAt(x, y) == 3;
    }

    public boolean isCovered(int x, int y) {
        return this.tileAt(x, y) == 4;
    }

    public boolean hasObject(int x, int y) {
        return this.getItem(x, y) != null;
    }

    public MapItem getItem(int x, int y) {
        for (Enumeration e = this.items.elements(); e.hasMoreElements();) {
            MapItem item = (MapItem)e.nextElement();
            if (item.x == x && item.y == y) return item;
        }
        return null;
    }

    public MapItem findItem(int id) {
        for (Enumeration e = this.items.elements(); e.hasMoreElements();) {
            MapItem item = (MapItem)e.nextElement();
            if (item.id == id) return item;
        }
        return null;
    }

    /**
     * Turns whole cells of the item's pixel offset into cells, and puts it on the map.
     */
    public void placeItem(MapItem item) {
        item.x += item.offsetX / CELL;
        item.y += item.offsetY / CELL;
        item.offsetX %= CELL;
        item.offsetY %= CELL;
        if (!this.items.contains(item)) this.items.addElement(item);
    }

    /**
     * The cells of the straight line from the first cell to the second, the first left out and
     * the second kept.
     */
    public int[][] reachTiles(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int stepX = x1 < x2 ? 1 : -1;
        int stepY = y1 < y2 ? 1 : -1;
        int[][] cells = new int[Math.max(dx, dy)][2];
        int error = dx - dy;
        for (int i = 0; i < cells.length; i++) {
            int twice = 2 * error;
            if (twice > -dy) {
                error -= dy;
                x1 += stepX;
            }
            if (twice < dx) {
                error += dx;
                y1 += stepY;
            }
            cells[i][0] = x1;
            cells[i][1] = y1;
        }
        return cells;
    }

    public boolean blockedBetween(int x1, int y1, int x2, int y2) {
        int[][] line = this.reachTiles(x1, y1, x2, y2);
        for (int i = 0; i < line.length; i++) {
            if (this.isWall(line[i][0], line[i][1])) return true;
        }
        return false;
    }

    private boolean stopsShot(int x, int y) {
        return this.isWall(x, y) || this.isCovered(x, y) || (this.hasObject(x, y) && this.getItem(x, y).blocking);
    }

    /**
     * No wall, cover or blocking item stands on the line before its end. hit, when not null,
     * receives the cell where the line stops.
     */
    public boolean canReach(int x1, int y1, int x2, int y2, int[] hit) {
        int[][] line = this.reachTiles(x1, y1, x2, y2);
        int i = 0;
        while (i < line.length - 1 && !this.stopsShot(line[i][0], line[i][1])) i++;
        if (hit != null) {
            hit[0] = line.length > 0 ? line[i][0] : x2;
            hit[1] = line.length > 0 ? line[i][1] : y2;
        }
        return i >= line.length - 1;
    }

    public boolean isInAttackRange(int x, int y, int ux, int uy) {
        Unit unit = this.getUnitAt(ux, uy);
        return x >= 0 && y >= 0 && x < this.width && y < this.height && unit != null
                && Math.max(Math.abs(x - ux), Math.abs(y - uy)) <= unit.getRange();
    }

    /** The cell is among those on screen. */
    public boolean hasUnit(int x, int y) {
        return x >= this.viewX && y >= this.viewY && x < this.viewX + VIEW && y < this.viewY + VIEW;
    }

    /** Puts the cursor on the cell and scrolls the view to show it above the status line. */
    public void occupy(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
        if (x < this.viewX) this.viewX = x;
        else if (x >= this.viewX + VIEW) this.viewX = x - VIEW + 1;
        if (y < this.viewY) this.viewY = y;
        else if (y >= this.viewY + ROWS) this.viewY = y - ROWS + 1;
        this.viewX = Math.max(0, Math.min(this.viewX, this.width - VIEW));
        this.viewY = Math.max(0, Math.min(this.viewY, this.height - ROWS));
    }

    public void setCursorVisible(boolean visible) {
        this.cursorVisible = visible;
    }

    /** 0 moving, 1 aiming. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void markSelected(Unit unit) {
        this.marks[unit.y * this.width + unit.x] = true;
    }

    public void clearHighlights() {
        for (int i = 0; i < this.marks.length; i++) this.marks[i] = false;
    }

    /**
     * Marks the cells seen from (x, y) within SIGHT cells, and sets shift to the pixel step from
     * the alarm marker to that cell.
     */
    public void fillVisible(int x, int y, int[] shift) {
        this.setSight(x, y, true);
        MapItem alarm = this.findItem(ALARM_ITEM);
        if (alarm != null) {
            shift[0] = (x - alarm.x) * CELL - alarm.offsetX;
            shift[1] = (y - alarm.y) * CELL - alarm.offsetY;
        }
    }

    public void clearReach(Unit unit) {
        this.setSight(unit.x, unit.y, false);
    }

    private void setSight(int x, int y, boolean mark) {
        for (int cx = Math.max(0, x - SIGHT); cx <= Math.min(this.width - 1, x + SIGHT); cx++) {
            for (int cy = Math.max(0, y - SIGHT); cy <= Math.min(this.height - 1, y + SIGHT); cy++) {
                if (!mark || this.canReach(x, y, cx, cy, null)) this.marks[cy * this.width + cx] = mark;
            }
        }
    }

    public void setPathShown(boolean shown) {
        this.pathShown = shown;
    }

    /** Stores frame n, column n of /t.png, unless it is stored already. */
    public void placeTile(int n) {
        if (this.getFrame(n) == null) {
            try {
                this.storeFrame(n, this.strip, n, CELL);
            } catch (IOException e) {
            }
        }
    }

    /**
     * One step in direction d onto a free passable cell, for one action point. A blocked step
     * does nothing.
     */
    public void moveUnitStep(Unit unit, int d) {
        int x = unit.x + DX[d];
        int y = unit.y + DY[d];
        if (unit.getCursor() > 0 && this.tileAt(x, y) == 0 && !this.stopsShot(x, y) && this.getUnitAt(x, y) == null) {
            unit.x = x;
            unit.y = y;
            unit.setCursor(unit.getCursor() - 1);
        }
    }

    /** The unit faces its aimed cell (targetX, targetY). */
    public void commitUnit(Unit unit) {
        unit.mode = unit.targetX < unit.x ? DirectGraphics.FLIP_HORIZONTAL : 0;
    }

    /**
     * The unit fires one round at (x, y). The shot flies along the line and stops where canReach
     * stops it.
     */
    public void fireAt(Unit unit, int x, int y) {
        if (unit.getPosition() > 0) {
            unit.setPosition(unit.getPosition() - 1);
            int[] hit = new int[2];
            this.canReach(unit.x, unit.y, x, y, hit);
            int cells = Math.max(Math.abs(hit[0] - unit.x), Math.abs(hit[1] - unit.y));
            this.shots.addElement(new int[]{unit.x, unit.y, hit[0], hit[1], 0, cells * SHOT_STEP, unit.getLevel(), unit.getDamage()});
            this.canvas.playSound(1, 1);
        }
    }

    /**
     * A shot that lands hits the unit on its cell when UrbanTactics.random(10) is below the
     * shooter's accuracy, for its damage less the target's armour, at least 1.
     */
    private void landShot(int[] shot) {
        Unit target = this.getUnitAt(shot[2], shot[3]);
        if (target != null && UrbanTactics.random(10) < shot[6]) {
            boolean computer = !this.squad.contains(target);
            this.canvas.playSound(2, 1);
            target.setTimeLeft(target.getTimeLeft() - Math.max(1, shot[7] - target.getBonus()));
            if (computer && !target.isTimerRunning()) money += Unit.costs[target.tier];
        }
    }

    /** Drops the unit from the squad and from every Player. */
    public void removeUnit(Unit unit) {
        this.squad.removeElement(unit);
        Player.removeFromAll(unit);
        if (this.selected >= this.squad.size()) this.selected = 0;
    }

    /** Won when no computer unit of tier 1 to 9 is left. */
    private boolean isWon() {
        for (Enumeration e = this.allUnits().elements(); e.hasMoreElements();) {
            Unit unit = (Unit)e.nextElement();
            if (!this.squad.contains(unit) && unit.tier >= 1 && unit.tier <= 9) return false;
        }
        return true;
    }

    private boolean isLost() {
        return this.squad.isEmpty();
    }

    private void leave(Scene next) {
        Player.resetAll();
        Player.releaseBuffers();
        this.canvas.setScreen(next);
    }

    public void update(long delta) {
        if (this.menu != null) return;
        for (Enumeration e = this.allUnits().elements(); e.hasMoreElements();) ((Unit)e.nextElement()).addElapsed(delta);
        for (int i = this.shots.size() - 1; i >= 0; i--) {
            int[] shot = (int[])this.shots.elementAt(i);
            shot[4] += delta;
            if (shot[4] >= shot[5]) {
                this.shots.removeElementAt(i);
                this.landShot(shot);
            }
        }
        if (this.isLost()) {
            this.canvas.playSound(4, 1);
            this.leave(new MainScreen(this.canvas, null, MainScreen.menuState));
        } else if (this.isWon()) {
            this.canvas.playSound(3, 1);
            money += this.reward;
            currentLevel++;
            if (currentLevel > LAST_LEVEL) {
                this.leave(new MainScreen(this.canvas, null, MainScreen.menuState));
            } else {
                saveProgress();
                this.leave(new MainScreen(this.canvas, null, MainScreen.levelState));
            }
        } else if (!this.squadTurn) {
            if (!Player.noActivePlayer()) {
                Player.updateActive(delta);
            } else if (this.shots.isEmpty()) {
                this.beginRound();
            }
        }
    }

    private void beginRound() {
        for (Enumeration e = this.allUnits().elements(); e.hasMoreElements();) ((Unit)e.nextElement()).decrementCooldowns();
        for (Enumeration e = this.squad.elements(); e.hasMoreElements();) ((Unit)e.nextElement()).tick();
        this.squadTurn = true;
        this.setPathShown(false);
        this.setCursorVisible(true);
        this.setMode(0);
        Unit unit = (Unit)this.squad.elementAt(this.selected);
        this.occupy(unit.x, unit.y);
    }

    private void endTurn() {
        this.squadTurn = false;
        this.setMode(0);
        for (Enumeration p = this.sides.elements(); p.hasMoreElements();) ((Player)p.nextElement()).setState(0);
        Player.activateFirstReady();
    }

    /**
     * Action with 5 points: one round at a computer unit in range and reach, or with no rounds
     * left a reload to capacity. Anything short of that leaves the soldier as it was.
     */
    private void fire(Unit unit) {
        if (unit.getCursor() < ACTION_COST) return;
        if (unit.getPosition() == 0) {
            unit.setPosition(unit.getCapacity());
        } else {
            Unit target = this.getUnitAt(this.cursorX, this.cursorY);
            if (target == null || this.squad.contains(target)
                    || !this.isInAttackRange(this.cursorX, this.cursorY, unit.x, unit.y)
                    || !this.canReach(unit.x, unit.y, this.cursorX, this.cursorY, null)) return;
            unit.targetX = this.cursorX;
            unit.targetY = this.cursorY;
            this.commitUnit(unit);
            this.fireAt(unit, this.cursorX, this.cursorY);
        }
        unit.setCursor(unit.getCursor() - ACTION_COST);
    }

    /** Keys are read through KeyConfigScreen.KEY_CODES, so remapped keys apply. */
    public void onPress(int action, int keyCode) {
        int key = -1;
        for (int i = 0; i < KeyConfigScreen.KEY_CODES.length; i++) {
            if (KeyConfigScreen.KEY_CODES[i] == keyCode) key = i;
        }
        if (!this.squadTurn || key < 0) return;
        if (this.menu != null) {
            if (key == 1) this.menu.selectPrevious();
            else if (key == 6) this.menu.selectNext();
            else if (key == 8 && this.menu.getSelected() == 0) this.menu = null;
            else if (key == 8) {
                this.saveLevel();
                this.leave(new MainScreen(this.canvas, this, MainScreen.menuState));
            }
            return;
        }
        Unit unit = (Unit)this.squad.elementAt(this.selected);
        if (key < 8) {
            int d = KEY_DIRECTIONS[key];
            if (this.mode == 0) {
                this.moveUnitStep(unit, d);
                this.occupy(unit.x, unit.y);
            } else {
                this.occupy(Math.max(0, Math.min(this.width - 1, this.cursorX + DX[d])), Math.max(0, Math.min(this.height - 1, this.cursorY + DY[d])));
            }
            return;
        }
        switch (key) {
            case 8:
                if (this.mode == 1) this.fire(unit);
                this.setMode(1 - this.mode);
                break;
            case 9:
                this.selected = (this.selected + 1) % this.squad.size();
                this.setMode(0);
                unit = (Unit)this.squad.elementAt(this.selected);
                break;
            case 10:
                this.endTurn();
                return;
            case 11:
                this.menu = new OptionGroup(this.canvas.getString(2, 0));
                this.menu.x = (GameCanvas.gameWidth - this.menu.getWidth()) / 2;
                this.menu.y = (GameCanvas.gameHeight - this.menu.height) / 2;
                return;
        }
        this.occupy(unit.x, unit.y);
    }

    public void onRelease(int action, int keyCode) {
    }

    public void onDrag(int action, int keyCode) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    private void drawCell(Graphics g, int frame, int x, int y) {
        this.placeTile(frame);
        this.drawFrame(g, frame, GameCanvas.getOffsetX() + (x - this.viewX) * CELL, GameCanvas.getOffsetY() + (y - this.viewY) * CELL, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles and marks, units, items, shots, the cursor and the status line of the selected
     * soldier. Marks go under the units and items over them, since frames have no transparency:
     * the alarm marker is the one item that can share a unit's cell.
     */
    public void paint(Graphics g) {
        int ox = GameCanvas.getOffsetX();
        int oy = GameCanvas.getOffsetY();
        g.setColor(0);
        g.fillRect(ox, oy, GameCanvas.gameWidth, GameCanvas.gameHeight);
        for (int x = this.viewX; x < Math.min(this.width, this.viewX + VIEW); x++) {
            for (int y = this.viewY; y < Math.min(this.height, this.viewY + VIEW); y++) {
                this.drawCell(g, this.tiles[y * this.width + x], x, y);
                if (this.pathShown && this.marks[y * this.width + x]) this.drawCell(g, MARK_FRAME, x, y);
            }
        }
        Unit chosen = this.squad.isEmpty() ? null : (Unit)this.squad.elementAt(this.selected);
        for (Enumeration e = this.allUnits().elements(); e.hasMoreElements();) {
            Unit unit = (Unit)e.nextElement();
            if (!this.hasUnit(unit.x, unit.y) || (unit == chosen && this.squadTurn && !unit.isActive())) continue;
            int frame = UNIT_FRAME + Unit.stages[unit.tier];
            this.placeTile(frame);
            this.drawFrameDirect(g, frame, ox + (unit.x - this.viewX) * CELL, oy + (unit.y - this.viewY) * CELL, Graphics.TOP | Graphics.LEFT, unit.mode);
        }
        for (Enumeration e = this.items.elements(); e.hasMoreElements();) {
            MapItem item = (MapItem)e.nextElement();
            if (this.hasUnit(item.x, item.y)) this.drawCell(g, ITEM_FRAME + item.id, item.x, item.y);
        }
        g.setColor(0xffff40);
        for (Enumeration e = this.shots.elements(); e.hasMoreElements();) {
            int[] shot = (int[])e.nextElement();
            int px = shot[0] * CELL + (shot[2] - shot[0]) * CELL * shot[4] / Math.max(1, shot[5]);
            int py = shot[1] * CELL + (shot[3] - shot[1]) * CELL * shot[4] / Math.max(1, shot[5]);
            g.fillRect(ox + px - this.viewX * CELL + CELL / 2 - 1, oy + py - this.viewY * CELL + CELL / 2 - 1, 3, 3);
        }
        if (this.cursorVisible && this.hasUnit(this.cursorX, this.cursorY)) {
            g.setColor(this.mode == 0 ? 0xffffff : 0xff3030);
            g.drawRect(ox + (this.cursorX - this.viewX) * CELL, oy + (this.cursorY - this.viewY) * CELL, CELL - 1, CELL - 1);
        }
        if (chosen != null) {
            String[] labels = this.canvas.getString(2, 1);
            int fontHeight = GameCanvas.font.getHeight();
            g.setColor(0);
            g.fillRect(ox, oy + GameCanvas.gameHeight - fontHeight, GameCanvas.gameWidth, fontHeight);
            g.setColor(0xffffff);
            g.drawString(labels[0] + " " + chosen.getTimeLeft() + " " + labels[1] + " " + chosen.getCursor() + " " + labels[2] + " " + chosen.getPosition(),
                    ox + 2, oy + GameCanvas.gameHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.menu != null) this.menu.paint(g, ox, oy);
    }
}
