/**
 * Holds a list of TextItem options, of which at most one is highlighted, tracked by index with -1
 * meaning none. Moving the selection wraps around and skips disabled items by recursing.
 * disableItem clears the selection once no item is left enabled, and selectFirstEnabled picks the
 * lowest enabled index.
 */
public class OptionGroup extends Widget {
	private int selected;
	private TextItem[] items;

	public OptionGroup (String[] optionStrings) {
		super(ALIGN_LEFT, ALIGN_TOP);

		items = new TextItem[optionStrings.length];

		// Create item menu items
		for (int i = 0; i < optionStrings.length; i++) {
			items[i] = new TextItem(optionStrings[i], STACK_HORIZONTAL, ALIGN_TOP, true);
			items[i].alignment = 1;
			addChild(items[i]);
		}

		layout();

		selectFirstEnabled();
	}

	public void enableItem (int index) {
		items[index].enabled = true;
	}

	public void disableItem (int index) {
		items[index].enabled = false;
		// With no item left enabled nothing is selected, so selectNext cannot loop for ever.
		int i;
		for (i = 0; i < items.length && !isItemEnabled(i); i++);
		if (i == items.length) setSelected(-1);
	}

	public boolean isItemEnabled (int index) {
		return items[index].enabled;
	}

	/**
	 * Steps back with wrap-around, e.g. from 0 to the last index, and recurses past disabled
	 * items. With one enabled item the walk comes back to it.
	 */
	public void selectPrevious () {
		if (selected < 0) return;
		items[selected].selected = false;
		selected--;
		if (selected < 0) selected = items.length - 1;
		if (!items[selected].enabled)
			selectPrevious();
		else
			items[selected].selected = true;
	}

	public void selectNext () {
		// -1 means nothing is selected, so there is nowhere to move from.
		if (selected < 0) return;
		items[selected].selected = false;
		selected++;
		if (selected >= items.length) selected = 0;
		if (!items[selected].enabled)
			selectNext();
		else
			items[selected].selected = true;
	}

	public int getSelected () {
		return selected;
	}

	public void setSelected (int selected) {
		if (this.selected >= 0)
			items[this.selected].selected = false;
		this.selected = selected;
		if (this.selected >= 0)
			items[this.selected].selected = true;
	}

	/**
	 * Clears any selection first, so with every item disabled the result is -1.
	 */
	public void selectFirstEnabled () {
		setSelected(-1);
		int i;
		for (i = 0; i < items.length && !isItemEnabled(i); i++);
		if (i < items.length) setSelected(i);
	}
}
