/*
 * Runs the front end that leads into a match: a timed splash picture, a left/right menu, a level
 * briefing read from a resource file, an upgrade shop and a loading picture, before handing the
 * canvas to a GameData built from that level. A Navigator holds the current State, and every
 * change of state calls back changeState, which loads pictures and builds the widget panels that
 * paint draws and onPress drives. menuToken moves along the chain splash, menu, level, shop, load,
 * game, exit, and errorToken leads from load back to menu. Level, money and upgrades live in
 * static GameData fields, and the sound flag persists in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainScreen extends Scene implements InputHandler {
    /**
     * Indexed by shop row: a row is enabled only when GameData.currentLevel is at least its
     * requirement, so row 4 needs level 2. Both tables are indexed by the rows built from string
     * table (0,3), so they need at least that many entries.
     */
    public static final int[] levelRequirements = new int[]{0, 0, 1, 1, 2, 3, 4, 5};
    /**
     * Base price per shop row; a step costs base times (owned steps + 1), so row 1 costs 350, then
     * 700, then 1050 for its third and last step.
     */
    public static final int[] levelPrices = new int[]{100, 350, 150, 220, 340, 300, 320, 360};
    private GameCanvas game;
    /**
     * Selected menu entry, wrapping over the entries of string table (0,0); onPress treats 0 as
     * continue, 1 as a new game, 2 as load, 3 as key setup, 4 as the sound toggle and 5 as exit.
     */
    private int menuIndex;
    /**
     * Selected shop row, kept within 0..levelBars.length-1 by selectPreviousLevel and
     * selectNextLevel.
     */
    private int levelIndex;
    /**
     * Either 1 or -1, flipped every 300 ms by update; the menu arrows are drawn offset by it, so
     * they shift two pixels back and forth.
     */
    private int blinkDirection;
    private long blinkTimer = 0L;
    private boolean textShown = false;
    /**
     * Set once paint has built the level under gameState; from then on paint draws nothing.
     */
    private boolean finished = false;
    /**
     * Set by startLevel; while true, the menu paints the loading text in place of its entries.
     */
    private boolean saving = false;
    /**
     * Level built by paint under gameState and handed to the canvas when exitState is entered.
     */
    private GameData level;
    /**
     * Panels are rebuilt by changeState for levelState and shopState, and set to null by
     * clearPanels before the canvas moves on.
     */
    private Widget levelPanel;
    private Widget infoPanel;
    private ScrollPane listPanel;
    private TextItem titleLabel;
    private TextItem nameLabel;
    private TextItem descLabel;
    private TextItem priceLabel;
    private TextItem statusLabel;
    private TextItem[] levelBars;
    private Widget[] upgradeBars;
    private Navigator navigator;
    /**
     * States are static and shared by every instance; the constructor adds transitions to them
     * keyed on this instance's own token objects.
     */
    public static State splashState = new State();
    public static State menuState = new State();
    public static State levelState = new State();
    public static State shopState = new State();
    public static State loadState = new State();
    public static State defaultState;
    public static State gameState = new State();
    public static State exitState = new State();
    private Object menuToken;
    private Object errorToken;
    /**
     * Opened in changeState(levelState) and left positioned just past the header; paint passes it
     * to GameData under gameState and closes it afterwards.
     */
    private InputStream levelStream;
    private String levelName;
    private String levelSubtitle;
    private String levelText;
    private String levelDescription;
    private int levelReward;
    private int bonusA;
    private int bonusB;
    /**
     * True when the constructor received a non-null scene; only then does the continue entry act.
     */
    private boolean hasSave;
    /**
     * True when the "ut" record store holds a record; only then does the load entry act.
     */
    private boolean hasUserSave;
    private boolean showHint;

    /**
     * The scene argument only decides whether continue is offered and which entry starts selected;
     * a non-null state skips the splash. The sound setting is read before setCurrent because
     * setCurrent runs changeState at once, and entering menuState calls playSound.
     */
    public MainScreen(GameCanvas gameCanvas, Scene scene, State state) {
        this.game = gameCanvas;
        this.blinkDirection = 1;
        this.showHint = false;
        this.menuToken = new Object();
        this.errorToken = new Object();
        // The chain of menuToken transitions runs splash, menu, level, shop, load, game, exit;
        // errorToken is registered only for going from load back to menu.
        splashState.addTransition(this.menuToken, menuState);
        menuState.addTransition(this.menuToken, levelState);
        levelState.addTransition(this.menuToken, shopState);
        shopState.addTransition(this.menuToken, loadState);
        loadState.addTransition(this.errorToken, menuState);
        loadState.addTransition(this.menuToken, gameState);
        gameState.addTransition(this.menuToken, exitState);
        this.navigator = new Navigator(this);
        if (scene != null) {
            this.hasSave = true;
            this.menuIndex = 0;
        } else {
            this.hasSave = false;
            this.menuIndex = 1;
        }
        this.loadSoundSetting();
        this.hasUserSave = this.hasSaveData();
        if (state == null) {
            this.navigator.setCurrent(splashState);
        } else {
            this.navigator.setCurrent(state);
        }
    }

    /**
     * Clears the game area, then draws according to the current state. Under gameState the same
     * call draws the loading picture, releases the stored frames and builds the level, and it sets
     * finished so that this happens only once.
     */
    public final void paint(Graphics graphics) {
        if (!this.finished) {
            State state = this.navigator.getCurrent();
            graphics.setColor(-16777216);
            graphics.fillRect(GameCanvas.getOffsetX(), GameCanvas.getOffsetY(), GameCanvas.gameWidth, GameCanvas.gameHeight);
            if (state == splashState) {
                graphics.setColor(-1);
                graphics.fillRect(GameCanvas.getOffsetX(), GameCanvas.getOffsetY(), GameCanvas.gameWidth, GameCanvas.gameHeight);
                this.drawFrame(graphics, 0, GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (state == menuState) {
                this.drawFrame(graphics, 1, GameCanvas.getOffsetX(), GameCanvas.getOffsetY(), Graphics.TOP | Graphics.LEFT);
                if (!this.saving) {
                    int fontHeight = GameCanvas.font.getHeight();
                    int padding = 4;
                    // Entries 0 and 2 take the second colour when their save is missing; every
                    // other entry always uses the first colour.
                    if (this.menuIndex == 0) {
                        if (this.hasSave) {
                            graphics.setColor(-2691091);
                        } else {
                            graphics.setColor(-13991298);
                        }
                    } else if (this.menuIndex == 2) {
                        if (this.hasUserSave) {
                            graphics.setColor(-2691091);
                        } else {
                            graphics.setColor(-13991298);
                        }
                    } else {
                        graphics.setColor(-2691091);
                    }
                    // With sound off, entry 4 shows the label from table (0,7) in place of its
                    // entry in (0,0).
                    if (this.menuIndex == 4 && !GameCanvas.soundEnabled) {
                        graphics.drawString(this.game.getString(0, 7)[0], GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight - 3 - fontHeight / 3, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawString(this.game.getString(0, 0)[this.menuIndex], GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight - 3 - fontHeight / 3, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // Each arrow is five vertical strokes whose length grows with i, from one
                    // pixel at i = 0 to nine pixels (arrowY-4 to arrowY+4) at i = 4. This gives
                    // triangles with their tips pointing out at the left and right edges, shifted
                    // by blinkDirection.
                    int arrowY = GameCanvas.gameHeight - 3 - fontHeight / 2;
                    graphics.setColor(-2691091);
                    for (int i = 0; i < 5; ++i) {
                        graphics.drawLine(GameCanvas.getOffsetX() + 5 - this.blinkDirection + i, GameCanvas.getOffsetY() + arrowY - i, GameCanvas.getOffsetX() + 5 - this.blinkDirection + i, GameCanvas.getOffsetY() + arrowY + i);
                        graphics.drawLine(GameCanvas.getOffsetX() + GameCanvas.gameWidth - 5 + this.blinkDirection - i, GameCanvas.getOffsetY() + arrowY - i, GameCanvas.getOffsetX() + GameCanvas.gameWidth - 5 + this.blinkDirection - i, GameCanvas.getOffsetY() + arrowY + i);
                    }
                    if (this.showHint) {
                        graphics.setColor(-2691091);
                        graphics.drawString(this.game.getString(0, 5)[0], GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    return;
                }
                // Reached only while saving is set: the loading text from (0,1) replaces the menu
                // entries.
                int fontHeight = graphics.getFont().getHeight();
                graphics.setColor(-2691091);
                graphics.drawString(this.game.getString(0, 1)[0], GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight - 3 - fontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                this.textShown = true;
            } else if (state == levelState) {
                // The briefing panel is drawn only once its scroll pane has a positive size after
                // layout; the reward line is drawn in any case.
                if (this.levelPanel != null && this.listPanel.width > 0 && this.listPanel.height > 0) {
                    this.levelPanel.paint(graphics, GameCanvas.getOffsetX(), GameCanvas.getOffsetY());
                }
                if (this.infoPanel != null) {
                    this.infoPanel.paint(graphics, GameCanvas.getOffsetX(), GameCanvas.getOffsetY());
                }
            } else if (state == shopState) {
                // In the shop, neither panel is drawn until the list has a positive size.
                if (this.listPanel.width > 0 && this.listPanel.height > 0) {
                    if (this.levelPanel != null) {
                        this.levelPanel.paint(graphics, GameCanvas.getOffsetX(), GameCanvas.getOffsetY());
                    }
                    if (this.infoPanel != null) {
                        this.infoPanel.paint(graphics, GameCanvas.getOffsetX(), GameCanvas.getOffsetY());
                    }
                }
            } else if (state == loadState) {
                // Nothing is drawn until changeState(loadState) has stored frame 184.
                if (this.getFrame(184) == null) {
                    return;
                }
                this.drawFrame(graphics, 184, GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                int fontHeight = graphics.getFont().getHeight();
                graphics.setColor(-2691091);
                graphics.drawString(this.game.getString(0, 1)[0], GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight - 3 - fontHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (state == gameState) {
                if (this.getFrame(184) == null) {
                    return;
                }
                this.drawFrame(graphics, 184, GameCanvas.getOffsetX() + GameCanvas.gameWidth / 2, GameCanvas.getOffsetY() + GameCanvas.gameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                try {
                    // The frames are cleared before GameData reads the rest of levelStream; the
                    // header fields parsed in changeState are passed along with the stream.
                    this.clearFrames();
                    this.level = new GameData(this.game, this.levelStream, this.levelReward, this.levelSubtitle, this.levelText, "");
                    this.levelStream.close();
                }
                catch (IOException iOException) {
                    // empty catch block
                }
                // Set even when building throws, so the build is never attempted a second time.
                this.finished = true;
            }
        }
    }

    /**
     * Dispatches a key press by the current state; action is the game action and keyCode the raw
     * key, and the shop checks both.
     */
    public final void onPress(int action, int keyCode) {
        State state = this.navigator.getCurrent();
        if (state == menuState) {
            this.showHint = false;
            switch (action) {
                case Canvas.LEFT: {
                    // Wraps in both directions: with n entries, LEFT from 0 goes to n-1 and RIGHT
                    // from n-1 goes to 0.
                    --this.menuIndex;
                    if (this.menuIndex >= 0) break;
                    this.menuIndex = this.game.getString(0, 0).length - 1;
                    break;
                }
                case Canvas.RIGHT: {
                    ++this.menuIndex;
                    if (this.menuIndex < this.game.getString(0, 0).length) break;
                    this.menuIndex = 0;
                    break;
                }
                case Canvas.FIRE: {
                    switch (this.menuIndex) {
                        case 0: {
                            if (!this.hasSave) break;
                            this.startLevel("auto");
                            break;
                        }
                        case 1: {
                            // New game: level 0, 400 money, and a fresh copy of the default
                            // upgrades, so later purchases leave defaultUpgrades unchanged; then
                            // the briefing is entered.
                            GameData.currentLevel = 0;
                            GameData.money = 400;
                            GameData.upgrades = new int[GameData.defaultUpgrades.length];
                            for (int i = 0; i < GameData.upgrades.length; ++i) {
                                GameData.upgrades[i] = GameData.defaultUpgrades[i];
                            }
                            this.navigator.handleEvent(this.menuToken);
                            break;
                        }
                        case 2: {
                            if (!this.hasUserSave) break;
                            // Level, money and upgrades are loaded before the transition, so the
                            // briefing opens the level file for the loaded level.
                            this.loadProgress("ut");
                            this.navigator.handleEvent(this.menuToken);
                            break;
                        }
                        case 3: {
                            this.game.setScreen(new KeyConfigScreen(this.game, this));
                            break;
                        }
                        case 4: {
                            // Turning sound off also stops any sound that is playing; the new flag
                            // is stored at once.
                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                            if (!GameCanvas.soundEnabled) {
                                this.game.stopSound();
                            }
                            this.saveSoundSetting();
                            break;
                        }
                        case 5: {
                            this.game.exit();
                        }
                    }
                }
            }
        } else if (state == levelState) {
            switch (action) {
                case Canvas.UP: {
                    // UP and DOWN scroll the briefing text by 10 per press.
                    this.listPanel.scrollVertical(-10);
                    break;
                }
                case Canvas.DOWN: {
                    this.listPanel.scrollVertical(10);
                    break;
                }
                case Canvas.FIRE: {
                    // FIRE goes on from the briefing to the shop.
                    this.navigator.handleEvent(this.menuToken);
                }
            }
        } else if (state == shopState) {
            switch (action) {
                case Canvas.UP: {
                    this.selectPreviousLevel();
                    // Row edges are computed as if every row had the first row's height: with
                    // 12-high rows and index 3, UP passes the top edge 36 and DOWN passes the
                    // bottom edge 48.
                    this.listPanel.clampScrollTop(this.levelBars[0].height * this.levelIndex);
                    break;
                }
                case Canvas.DOWN: {
                    this.selectNextLevel();
                    this.listPanel.clampScrollBottom(this.levelBars[0].height * (this.levelIndex + 1));
                    break;
                }
                case Canvas.FIRE: {
                    // Buys one step for an enabled row that has fewer than three: row 0 with one
                    // step owned costs 100 times 2, which is 200. Nothing changes unless money
                    // covers the price; refreshUpgradeLabels then shows the next price and the new
                    // balance.
                    if (this.levelBars[this.levelIndex].enabled && GameData.upgrades[this.levelIndex] < 3) {
                        int price = levelPrices[this.levelIndex] * (GameData.upgrades[this.levelIndex] + 1);
                        if (GameData.money >= price) {
                            GameData.upgrades[this.levelIndex]++;
                            GameData.money -= price;
                            this.refreshUpgradeLabels();
                        }
                    }
                }
            }
            // Checked separately from the action switch, so the pound key leaves the shop whatever
            // action it maps to.
            switch (keyCode) {
                // Canvas.KEY_POUND leaves the shop.
                case Canvas.KEY_POUND: {
                    this.navigator.handleEvent(this.menuToken);
                }
            }
        } else if (state == gameState) {
            // The exit is scheduled 100 ms ahead rather than taken at once,
            // and pressing again restarts that delay.
            if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                this.navigator.schedule(100L, this.menuToken);
            }
        }
    }

    public final void onRelease(int action, int keyCode) {
    }

    /**
     * Held or dragged input in the menu, briefing and shop repeats the press handling, so holding
     * a direction keeps stepping; other states ignore it.
     */
    public final void onDrag(int action, int keyCode) {
        State state = this.navigator.getCurrent();
        if (state == menuState || state == levelState || state == shopState) {
            this.onPress(action, keyCode);
        }
    }

    /**
     * The shop description scrolls by delta/20 per update, so a delta of 40 moves it by 2 and a
     * delta under 20 moves it by nothing. The navigator is updated last, so a scheduled event
     * fires only after this update's scrolling and blinking.
     */
    public final void update(long delta) {
        if (this.navigator.getCurrent() == shopState) {
            this.descLabel.scrollOffset -= delta / 20L;
        }
        this.blinkTimer += delta;
        // Subtracting keeps the remainder, so 320 leaves 20 and the flip rate stays at one per 300
        // ms.
        if (this.blinkTimer > 300L) {
            this.blinkTimer -= 300L;
            this.blinkDirection *= -1;
        }
        this.navigator.update(delta);
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    /**
     * Called by the navigator each time a state is entered; each branch releases or replaces what
     * the previous state held and builds what the new state draws.
     */
    public final void changeState(State state) {
        if (state == splashState) {
            this.clearFrames();
            try {
                // The menuToken is scheduled 2000 ms ahead even when the picture fails to load, so
                // the splash always moves on to the menu.
                this.storeFrame(0, Image.createImage("/l.png"), 0, 128);
            }
            catch (IOException iOException) {
                // empty catch block
            }
            this.navigator.schedule(2000L, this.menuToken);
        } else if (state == menuState) {
            // Entering the menu plays a sound, resets textShown and replaces the splash picture
            // with the menu picture.
            this.game.playSound(0, 1);
            this.textShown = false;
            this.clearFrames();
            try {
                this.storeFrame(1, Image.createImage("/sp.png"), 0, GameCanvas.gameWidth);
            }
            catch (IOException iOException) {
                // empty catch block
            }
        } else if (state == levelState) {
            try {
                // Header layout is a short-length name, a short-length subtitle, a byte-length
                // reward parsed as decimal, a short-length text, a short-length description,
                // two signed bytes, then six ints. The stream stays open, positioned after the
                // header, for GameData to read in paint.
                this.levelStream = this.getClass().getResourceAsStream(new StringBuffer().append(GameData.currentLevel).append(".lvl").toString());
                // The name is built from GameData.currentLevel, so level 3 reads "3.lvl", resolved
                // relative to this class. The reward length is one signed byte, so it must stay
                // under 128, and its bytes must be decimal digits, so "150" gives 150.
                DataInputStream dataInputStream = new DataInputStream(this.levelStream);
                byte[] buffer = new byte[dataInputStream.readShort()];
                dataInputStream.read(buffer);
                this.levelName = new String(buffer);
                buffer = new byte[dataInputStream.readShort()];
                dataInputStream.read(buffer);
                this.levelSubtitle = new String(buffer);
                buffer = new byte[dataInputStream.readByte()];
                dataInputStream.read(buffer);
                this.levelReward = Integer.parseInt(new String(buffer));
                buffer = new byte[dataInputStream.readShort()];
                dataInputStream.read(buffer);
                this.levelText = new String(buffer);
                buffer = new byte[dataInputStream.readShort()];
                dataInputStream.read(buffer);
                this.levelDescription = new String(buffer);
                this.bonusA = dataInputStream.readByte();
                this.bonusB = dataInputStream.readByte();
                GameData.mapWidth = dataInputStream.readInt();
                GameData.mapHeight = dataInputStream.readInt();
                GameData.unitCount = dataInputStream.readInt();
                GameData.itemCount = dataInputStream.readInt();
                GameData.cursorStartX = dataInputStream.readInt();
                GameData.cursorStartY = dataInputStream.readInt();
            }
            catch (IOException iOException) {
                // empty catch block
            }
            // The reward line is laid out once to measure statusLabel, then moved to the bottom
            // edge and laid out again: with a game height of 208 and a 16-high label, it sits at y
            // 192. levelPanel takes the height above it.
            this.infoPanel = new Widget(0, 0, GameCanvas.gameWidth, 0, Widget.FILL_WIDTH, Widget.ALIGN_TOP);
            this.statusLabel = new TextItem(new StringBuffer().append(this.game.getString(4, 2)[0]).append(" : ").append(this.levelReward).append(this.game.getString(4, 3)[0]).toString(), Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            this.statusLabel.alignment = 1;
            this.infoPanel.addChild(this.statusLabel);
            this.infoPanel.layout();
            this.infoPanel.y = GameCanvas.gameHeight - this.statusLabel.height;
            this.infoPanel.layout();
            this.levelPanel = new Widget(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight - this.infoPanel.height, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
            this.listPanel = new ScrollPane();
            this.titleLabel = new TextItem(this.levelName, Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            this.titleLabel.colorFill = -14969977;
            this.nameLabel = new TextItem(this.levelSubtitle, Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            // The briefing body is the level text, a blank line, then the prompt from (0,6),
            // placed in the scroll pane so UP and DOWN can move it.
            this.descLabel = new TextItem(new StringBuffer().append(this.levelText).append("\n\n").append(this.game.getString(0, 6)[0]).toString(), Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            this.listPanel.colorFill = -16108495;
            this.descLabel.colorFill = -16108495;
            this.descLabel.colorSelected = -16108495;
            this.listPanel.addChild(this.descLabel);
            this.levelPanel.addChild(this.titleLabel);
            this.levelPanel.addChild(this.nameLabel);
            this.levelPanel.addChild(this.listPanel);
            this.levelPanel.layout();
        } else if (state == shopState) {
            this.infoPanel = new Widget(0, 0, GameCanvas.gameWidth, 0, Widget.FILL_WIDTH, Widget.ALIGN_TOP);
            this.priceLabel = new TextItem(new StringBuffer().append(this.game.getString(4, 0)[0]).append(" : ").append(this.game.getString(4, 3)[0]).toString(), Widget.ALIGN_LEFT, Widget.ALIGN_TOP, true);
            this.priceLabel.colorSelected = this.priceLabel.colorFill;
            // The balance is shown when the shop opens; refreshUpgradeLabels rewrites it after
            // each purchase.
            this.statusLabel = new TextItem(new StringBuffer().append(this.game.getString(4, 1)[0]).append(" : ").append(GameData.money).append(this.game.getString(4, 3)[0]).toString(), Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            this.statusLabel.colorSelected = this.statusLabel.colorFill;
            this.statusLabel.alignment = 2;
            this.infoPanel.addChild(this.priceLabel);
            this.infoPanel.addChild(this.statusLabel);
            this.infoPanel.layout();
            this.infoPanel.y = GameCanvas.gameHeight - this.infoPanel.height;
            this.nameLabel = new TextItem(this.game.getString(0, 2)[0], Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
            int maxWidth = 0;
            // Half the game height is only a starting value; it is replaced once the other labels
            // have been measured.
            this.listPanel = new ScrollPane(0, 0, 0, GameCanvas.gameHeight / 2, Widget.FILL_WIDTH, Widget.NO_LAYOUT);
            this.levelBars = new TextItem[this.game.getString(0, 3).length];
            this.upgradeBars = new Widget[this.game.getString(0, 3).length];
            // One row per entry of string table (0,3): a name label, disabled when currentLevel is
            // below the row's requirement, and a three-segment bar showing the steps owned. Each
            // name is measured so the widest can be found.
            for (int i = 0; i < this.game.getString(0, 3).length; ++i) {
                Widget widget = new Widget(Widget.FILL_WIDTH, Widget.ALIGN_TOP);
                this.levelBars[i] = new TextItem(this.game.getString(0, 3)[i], true);
                if (GameData.currentLevel < levelRequirements[i]) {
                    this.levelBars[i].enabled = false;
                }
                this.upgradeBars[i] = new Widget(Widget.FILL_WIDTH, Widget.FILL_HEIGHT, true);
                this.upgradeBars[i].visibleCount = GameData.upgrades[i];
                this.upgradeBars[i].segmentCount = 3;
                widget.addChild(this.levelBars[i]);
                widget.addChild(this.upgradeBars[i]);
                this.listPanel.addChild(widget);
                this.levelBars[i].measure();
                if (maxWidth >= this.levelBars[i].getContentWidth()) continue;
                maxWidth = this.levelBars[i].getContentWidth();
            }
            // give every entry the width of the widest one
            for (int i = 0; i < this.game.getString(0, 3).length; ++i) {
                this.levelBars[i].setContentWidth(maxWidth);
                this.levelBars[i].textColor = -1;
            }
            this.descLabel = new TextItem(this.game.getString(0, 4)[0], Widget.FILL_WIDTH, Widget.ALIGN_TOP, false);
            this.descLabel.colorFill = -16777216;
            this.descLabel.colorSelected = -16777216;
            this.levelPanel = new Widget(0, 0, GameCanvas.gameWidth, this.infoPanel.y, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
            this.levelPanel.addChild(this.nameLabel);
            this.levelPanel.addChild(this.listPanel);
            this.levelPanel.addChild(this.descLabel);
            this.levelPanel.layout();
            // The list takes whatever height the info panel, the heading and the description
            // leave, so 208 - 16 - 14 - 14 gives 164, and the panel is laid out again with that
            // height.
            this.listPanel.height = GameCanvas.gameHeight - this.infoPanel.height - this.nameLabel.height - this.descLabel.height;
            this.levelPanel.layout();
            // The description starts offset by its own content width, and update lowers the offset
            // over time, so the text scrolls across.
            this.descLabel.scrollOffset = this.descLabel.getContentWidth();
            this.levelIndex = 0;
            // Row 0 starts selected; refreshUpgradeLabels fills in its price and description.
            this.levelBars[this.levelIndex].selected = true;
            this.refreshUpgradeLabels();
        } else if (state == loadState) {
            // Stores the loading picture and moves straight on to gameState inside this call. If
            // the picture fails to load, the state stays at loadState and paint draws nothing;
            // both returns skip the exitState check below.
            this.clearFrames();
            try {
                this.storeFrame(184, Image.createImage("/k.png"), 0, GameCanvas.gameWidth);
                this.navigator.handleEvent(this.menuToken);
                return;
            }
            catch (IOException iOException) {
                return;
            }
        }
        // On exit the panels and frames are dropped and the canvas passes to the level built in
        // paint.
        if (state == exitState) {
            this.clearPanels();
            this.game.setScreen(this.level);
        }
    }

    public void onStateExit(State state) {
    }

    /**
     * The price shows base times (owned + 1), or dashes once three steps are owned. The method
     * also rewrites the balance, lays out the info panel again, shows the selected row's
     * description from (0,4) and makes every bar match GameData.upgrades.
     */
    public final void refreshUpgradeLabels() {
        if (GameData.upgrades[this.levelIndex] < 3) {
            int price = levelPrices[this.levelIndex] * (GameData.upgrades[this.levelIndex] + 1);
            this.priceLabel.setText(new StringBuffer().append(this.game.getString(4, 0)[0]).append(" : ").append(price).append(this.game.getString(4, 3)[0]).toString());
        } else {
            this.priceLabel.setText(new StringBuffer().append(this.game.getString(4, 0)[0]).append(" : ---").toString());
        }
        this.statusLabel.setText(new StringBuffer().append(this.game.getString(4, 1)[0]).append(" : ").append(GameData.money).append(this.game.getString(4, 3)[0]).toString());
        this.infoPanel.layout();
        this.descLabel.setText(this.game.getString(0, 4)[this.levelIndex]);
        for (int i = 0; i < this.upgradeBars.length; ++i) {
            this.upgradeBars[i].visibleCount = GameData.upgrades[i];
        }
    }

    /**
     * Stops at row 0; the labels are refreshed even when the selection does not move.
     */
    public final void selectPreviousLevel() {
        this.levelBars[this.levelIndex].selected = false;
        --this.levelIndex;
        if (this.levelIndex < 0) {
            this.levelIndex = 0;
        }
        this.levelBars[this.levelIndex].selected = true;
        this.refreshUpgradeLabels();
    }

    /**
     * Stops at the last row; the labels are refreshed even when the selection does not move.
     */
    public final void selectNextLevel() {
        this.levelBars[this.levelIndex].selected = false;
        ++this.levelIndex;
        if (this.levelIndex >= this.levelBars.length) {
            this.levelIndex = this.levelBars.length - 1;
        }
        this.levelBars[this.levelIndex].selected = true;
        this.refreshUpgradeLabels();
    }

    /**
     * Drops every widget reference and stored frame; startLevel and the exitState branch call it
     * before the canvas moves on.
     */
    public final void clearPanels() {
        this.levelPanel = null;
        this.infoPanel = null;
        this.listPanel = null;
        this.titleLabel = null;
        this.nameLabel = null;
        this.descLabel = null;
        this.priceLabel = null;
        this.statusLabel = null;
        this.levelBars = null;
        this.upgradeBars = null;
        this.clearFrames();
    }

    /**
     * The store is opened with creation allowed, so a missing store is created empty and reported
     * as having no save; a record store error also reports no save.
     */
    public final boolean hasSaveData() {
        boolean found = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ut", true);
            found = recordStore.getNumRecords() > 0;
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException recordStoreException) {
            // empty catch block
        }
        return found;
    }

    /**
     * Record 1 holds one signed byte for the level, a four-byte int for money, then one byte per
     * defaultUpgrades entry. A failure part way leaves the fields read so far in place.
     */
    public void loadProgress(String storeName) {
        try {
            byte[] record;
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 0 && (record = recordStore.getRecord(1)) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                GameData.currentLevel = dataInputStream.readByte();
                GameData.money = dataInputStream.readInt();
                GameData.upgrades = new int[GameData.defaultUpgrades.length];
                for (int i = 0; i < GameData.upgrades.length; ++i) {
                    GameData.upgrades[i] = dataInputStream.readByte();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Sets saving first so the menu paints the loading text, drops the panels and frames, resets
     * the players, then builds a GameData with no level stream and the given save name and makes
     * it the screen.
     */
    public void startLevel(String saveName) {
        try {
            this.saving = true;
            this.clearPanels();
            Player.resetAll();
            GameData gameData = new GameData(this.game, null, this.levelReward, this.levelSubtitle, this.levelText, saveName);
            this.game.setScreen(gameData);
        }
        catch (IOException iOException) {
            // errorToken leads nowhere from menuState, where this is called, so the menu is entered
            // afresh: saving showed the loading text, and its picture went with the panels.
            this.saving = false;
            this.navigator.setCurrent(menuState);
        }
    }

    /**
     * The first byte of record 1 is 1 for sound on; any other value means off, and with no record
     * the current flag is kept.
     */
    public void loadSoundSetting() {
        try {
            byte[] record;
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            if (recordStore.getNumRecords() > 0 && (record = recordStore.getRecord(1)) != null) {
                GameCanvas.soundEnabled = record[0] == 1;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Stores the flag as a one-byte record: the first write adds it, which makes it record 1 of a
     * new store, and later writes overwrite record 1.
     */
    public void saveSoundSetting() {
        try {
            byte[] record = new byte[1];
            if (GameCanvas.soundEnabled) {
                record[0] = 1;
            } else {
                record[0] = 0;
            }
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
}
