package net.r401.yaruorss.fragment.index;

import java.util.LinkedList;

import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.ListType;

/**
 * 閲覧履歴をセッション中に保存
 */
public class History {

	/**
	 * The stacks below are parallel: one entry in each per visited list, with the same index
	 * across items, positions and types.
	 */
	public ListType currentType = ListType.ARCHIVES;
	public final LinkedList<Base> items = new LinkedList<>();
	public final LinkedList<Integer> positions = new LinkedList<>();
	public final LinkedList<ListType> types = new LinkedList<>();

	/**
	 * Pushes the list being left, with its top row, onto the stacks.
	 */
	public void save(int position, Base base) {
		items.push(base);
		positions.push(position);
		types.push(currentType);
	}

	/**
	 * Records the type of the list now shown.
	 */
	public void update(ListType type) {
		currentType = type;
	}

	/**
	 * The last saved list, with state set to its saved top row so the index scrolls back there.
	 */
	public Base getBase() {
		Base base = items.peek().copy();
		base.state = positions.peek();
		return base;
	}

	/**
	 * Drops the last saved entry from each stack; its type becomes the current one again.
	 */
	public void trim() {
		items.pop();
		positions.pop();
		currentType = types.pop();
	}
}
