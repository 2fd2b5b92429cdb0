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

}
