/*
 * Shows a scrollable list that pairs each configurable action label with the name of the key bound
 * to it, followed by a Back item. A two-page Navigator switches between moving the cursor and
 * capturing the next key press. The captured key is written into the shared static KEY_CODES
 * table. The bindings are loaded from the record store each time the screen is shown and saved
 * when it is hidden, one byte per entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Lets the player reassign the number keys; the mapping is kept in record store "k".
public class KeyConfigScreen extends Scene implements InputHandler {
	/**
	 * Public and mutable. Its order matches the labels in string module 1, entry 0, and slot i of
	 * the saved record.
	 */
	public static int[] KEY_CODES = {
		Canvas.KEY_NUM1,
		Canvas.KEY_NUM2,
		Canvas.KEY_NUM3, 
		Canvas.KEY_NUM4,
		Canvas.KEY_NUM6,
		Canvas.KEY_NUM7,
		Canvas.KEY_NUM8,
		Canvas.KEY_NUM9,
		Canvas.KEY_NUM5,
		Canvas.KEY_STAR,
		Canvas.KEY_NUM0,
		Canvas.KEY_POUND};

	private GameCanvas canvas;
	private Scene returnScreen;

	/**
	 * Values 0 to KEY_CODES.length-1 mark a key row; KEY_CODES.length marks the Back item.
	 */
	private int cursor = 0;
	private ScrollPane menu;
	private TextItem[] keyItems;
	private TextItem[] nameItems;
	private TextItem backItem;

	private Navigator navigator;
	private State keyPage, editPage;
	private Object focusToken;

	public KeyConfigScreen (GameCanvas canvas, Scene returnScreen) {
		this.canvas = canvas;
		this.returnScreen = returnScreen;

		Widget layout = new Widget(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight, Widget.FILL_WIDTH, Widget.ALIGN_TOP);

		// Create item menu items

		int maxWidth = 0;

		keyItems = new TextItem[KEY_CODES.length];
		nameItems = new TextItem[KEY_CODES.length];

		for (int i = 0; i < KEY_CODES.length; i++) {
			// Needs the string table loaded with at least as many labels as there are KEY_CODES
			// entries.
			keyItems[i] = new TextItem(this.canvas.getString(1, 0)[i], true);
			String keyName;
			try {
				// getKeyName throws IllegalArgumentException for codes the device does not name,
				// and those show as "?".
				keyName = canvas.getKeyName(KEY_CODES[i]);
			} catch (IllegalArgumentException e) {
				keyName = "?";
			}
			nameItems[i] = new TextItem(keyName, Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
			nameItems[i].alignment = 2;
			layout.addChild(keyItems[i]);
			layout.addChild(nameItems[i]);

			// Make width of all labels same as that of the longest one
			keyItems[i].pack();
			if (maxWidth < keyItems[i].getWidth())
				maxWidth = keyItems[i].getWidth();
		}

		for (int i = 0; i < KEY_CODES.length; i++) {
			keyItems[i].setWidth(maxWidth);
			// NO_LAYOUT matches no case in layoutChildren, so the width just set survives
			// menu.layout(). The name item that follows (FILL_WIDTH) then takes the rest of the
			// row and ends it.
			keyItems[i].horizontalMode = Widget.NO_LAYOUT;
		}

		backItem = new TextItem("Back", Widget.FILL_WIDTH, Widget.ALIGN_TOP, true);
		backItem.alignment = 1;
		layout.addChild(backItem);

		// Create scroll pane for menu items
		menu = new ScrollPane(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight, Widget.NO_LAYOUT, Widget.NO_LAYOUT);
		menu.addChild(layout);
		menu.layout();

		// The cursor starts at 0, so the first key row is highlighted.
		keyItems[cursor].selected = true;

		keyPage = new State();
		editPage = new State();
		focusToken = new Object();
		keyPage.addTransition(focusToken, editPage);
		editPage.addTransition(focusToken, keyPage);
		navigator = new Navigator(this);
		navigator.setCurrent(keyPage);		
	}

	@Override
	public void paint (Graphics g) {
		menu.paint(g, GameCanvas.getOffsetX(), GameCanvas.getOffsetY());
	}

	@Override
	public void onPress (int action, int keyCode) {
		// On keyPage the keys navigate. Otherwise the screen is capturing, and any key press,
		// including -7, becomes the new binding.
		if (navigator.getCurrent()==keyPage) {
		switch (keyCode) {
		// Raw code -7 leaves the screen, and onHide saves the bindings on the way out. The action
		// switch below still runs for the same press.
		case -7:
			canvas.setScreen(returnScreen);
			break;
		}
		
		switch (action) {
		case Canvas.UP:
			// From Back (cursor == KEY_CODES.length), UP clears Back's highlight and moves to the
			// last key row; from row 0 it stays on row 0.
			if (cursor < KEY_CODES.length) {
				keyItems[cursor].selected = false;
			} else {
				backItem.selected = false;
			}
			if (cursor > 0) cursor--;
			keyItems[cursor].selected = true;
			// Scrolls only as far as needed to bring the row's top into view.
			menu.clampScrollTop(keyItems[cursor].y);
			break;
		case Canvas.DOWN:
			if (cursor < KEY_CODES.length) {
				keyItems[cursor].selected = false;
			} else {
				backItem.selected = true;
			}
			// Past the last key row the cursor lands on Back and stays there on further DOWN
			// presses.
			if (cursor < KEY_CODES.length -1) {
				cursor++;
				keyItems[cursor].selected = true;
				menu.clampScrollBottom(keyItems[cursor].y + keyItems[cursor].height);
				break;
			} else {
				cursor = KEY_CODES.length;
				backItem.selected = true;
				menu.clampScrollBottom(backItem.y + backItem.height);
				break;
			}
		case Canvas.FIRE:
			if (cursor < KEY_CODES.length) {
				// The emptied, highlighted name shows that the row is waiting for a key.
				nameItems[cursor].setText("");
				nameItems[cursor].selected = true;
				navigator.handleEvent(focusToken);
			} else {
				canvas.setScreen(returnScreen);
			}
			break;
		}
		} else {
			// Stores the raw code. saveKeys casts it to a byte, so only codes from -128 to 127
			// come back unchanged after a save and load.
			KEY_CODES[cursor] = keyCode;
			try {
				nameItems[cursor].selected = false;
				nameItems[cursor].setText(canvas.getKeyName(keyCode));
			} catch (IllegalArgumentException e) {
				nameItems[cursor].setText("?");
			}
			navigator.handleEvent(focusToken);
		}
	}

	@Override
	public void onRelease (int action, int keyCode) {
	}

	@Override
	public void onDrag (int gameaction, int keycode) {
	}

	@Override
	public void update (long timeDelta) {
	}

	@Override
	public void onShow () {
		loadKeys();
	}

	@Override
	public void onHide () {
		saveKeys();
	}

	@Override
	public void changeState (State state) {
	}

	@Override
	public void onStateExit(State state) {
	}

	/**
	 * Record store "k" holds a single record with id 1: the first save adds it and later saves
	 * overwrite it. Errors are ignored, so a failed save keeps only the in-memory table.
	 */
	public final void saveKeys() {
		byte[] keyset = new byte[KEY_CODES.length];
		for (int i = 0; i < keyset.length; i++) keyset[i] = (byte)KEY_CODES[i];
		try {
			RecordStore rs = RecordStore.openRecordStore("k", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(keyset, 0, keyset.length);
			else
				rs.setRecord(1, keyset, 0, keyset.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Copies the saved bytes back, sign-extended, and refreshes the shown names. The record's
	 * length drives the loop, so it must not exceed KEY_CODES.length. Any exception is swallowed
	 * and leaves the rest of the table as it was.
	 */
	public final void loadKeys() {
		try {
			byte[] keyset;
			int i;
			RecordStore rs = RecordStore.openRecordStore("k", true);
			if (rs.getNumRecords()>0) {
				keyset = rs.getRecord(1);
				if (keyset != null) {
					for (i = 0; i < keyset.length; i++) {
						KEY_CODES[i] = keyset[i];
						String keyName;
						try {
							keyName = canvas.getKeyName(KEY_CODES[i]);
						} catch (IllegalArgumentException e) {
							keyName = "?";
						}
				        nameItems[i].setText(keyName);
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e){}
	}
}
