import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts UrbanTactics in MicroEmulator's headless device, once per test JVM, and drives it as a
 * user would: keys go into the displayed GameCanvas, whose own thread runs the game.
 */
public final class Emulator {
    public static final UrbanTactics midlet;

    static {
        Headless.main(new String[] {"--appclassloader", "system", "UrbanTactics"});
        midlet = (UrbanTactics) MIDletBridge.getCurrentMIDlet();
    }

    private Emulator() {
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    public static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static Scene screen() {
        return (Scene) field(canvas(), "currentScreen");
    }

    /** The state of the MainScreen on display. */
    public static State state() {
        return ((Navigator) field(screen(), "navigator")).getCurrent();
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, then gives the game a few steps to take it. */
    public static void press(int keyCode) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        pause(150);
    }

    /** The device key of a game action, as the emulator's arrow and select keys send it. */
    public static void pressAction(int action) {
        press(canvas().getKeyCode(action));
    }

    /** Presses the key that KeyConfigScreen.KEY_CODES holds at index. */
    public static void pressKey(int index) {
        press(KeyConfigScreen.KEY_CODES[index]);
    }

    /** Ends the canvas's thread, which then requests no more paints. */
    public static void stop(GameCanvas canvas) {
        try {
            Field running = GameCanvas.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(canvas, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pause(100);
    }

    /** A new canvas in place of the one on display, whose thread stops. */
    public static GameCanvas freshCanvas() {
        if (canvas() != null) stop(canvas());
        return new GameCanvas(midlet);
    }

    /**
     * A canvas that nothing paints, for tests that drive a scene step by step; the one on
     * display stops too. Its scenes paint at offset 0, 0.
     */
    public static GameCanvas quietCanvas() {
        GameCanvas canvas = freshCanvas();
        stop(canvas);
        GameCanvas.translate(-GameCanvas.getOffsetX(), -GameCanvas.getOffsetY());
        return canvas;
    }

    public static void show(GameCanvas canvas, Scene scene) {
        canvas.setScreen(scene);
        Display.getDisplay(midlet).setCurrent(canvas);
        until("the canvas on display", () -> canvas() == canvas);
    }

    /** As the MIDlet starts, but with the MainScreen in the given state. */
    public static void startAt(State state) {
        GameCanvas canvas = freshCanvas();
        show(canvas, new MainScreen(canvas, null, state));
    }

    /** Restarts the MIDlet as the device would: startApp on a new canvas. */
    public static void restart() {
        GameCanvas old = canvas();
        stop(old);
        midlet.startApp();
        until("the new canvas", () -> canvas() != old && screen() != null);
        Player.resetAll();
    }

    /** New game at the given level, through the briefing, the shop and the loading screen. */
    public static GameData play(int level) {
        GameData.currentLevel = level;
        startAt(MainScreen.levelState);
        // Only now, with the last level's canvas stopped.
        Player.resetAll();
        pressAction(Canvas.FIRE);
        until("the shop", () -> state() == MainScreen.shopState);
        press(Canvas.KEY_POUND);
        until("the loaded level", () -> state() == MainScreen.gameState && field(screen(), "level") != null);
        pressAction(Canvas.FIRE);
        until("the level on screen", () -> screen() instanceof GameData);
        return (GameData) screen();
    }

    /**
     * A level in the level file's body format: rows of . floor, # wall, ~ water, * fire,
     * = cover; units {side, tier, x, y, pattern, level, bonus}; items {id, x, y, blocking}. The
     * cursor starts on the first unit.
     */
    public static GameData level(GameCanvas canvas, String[] rows, int[][] units, int[][] items) throws IOException {
        Player.resetAll();
        GameData.mapWidth = rows[0].length();
        GameData.mapHeight = rows.length;
        GameData.unitCount = units.length;
        GameData.itemCount = items.length;
        GameData.cursorStartX = units[0][2];
        GameData.cursorStartY = units[0][3];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String row : rows) {
            for (char c : row.toCharArray()) body.write(".#~*=".indexOf(c));
        }
        for (int[] record : units) {
            for (int value : record) body.write(value);
        }
        for (int[] record : items) {
            for (int value : record) body.write(value);
        }
        return new GameData(canvas, new ByteArrayInputStream(body.toByteArray()), 100, "", "", "");
    }
}
