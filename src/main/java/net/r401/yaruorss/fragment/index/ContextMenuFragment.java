/*
 * Shows a long-press menu for one Item passed in the arguments under "item", with a "menu" flag
 * that lets the author, site and category search rows appear. onCreateView inflates the layout,
 * keeps the rows it later adjusts and wires each row's click handler; onActivityCreated then reads
 * the arguments and sets titles and visibility, so it depends on onCreateView having run first.
 * Each handler reads the shared item field and hands a request to mainActivity (item action,
 * clipboard, browser, share or mail intent), then removes this fragment. The block row instead
 * stacks a ContextBlockMenuFragment.
 */
package net.r401.yaruorss.fragment.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.r401.android.common.UserSupportMail;
import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.BaseFragment;

/**
 * アイテムのコンテキストメニュー画面
 */
public class ContextMenuFragment extends BaseFragment {

	public static final int DEFAULT_FLAG = 0;

	/**
	 * Set from the arguments in onActivityCreated; every click handler reads this field, so the
	 * handlers rely on that step having run.
	 */
	public Item item;

	//後から取得するView
	public TextView titleView;
	public LinearLayout searchByAuthorLayout;
	public LinearLayout searchBySiteLayout;
	public LinearLayout searchByCategoryLayout;
	public LinearLayout blockLayout;
	public LinearLayout deleteHistoryLayout;
	public TextView authorText;
	public TextView siteText;
	public TextView categoryText;
	public LinearLayout copyUrlLayout;
	public LinearLayout shareLayout;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean shouldHide = false; //コンテンツURLをコピーしない場合にtrue
		boolean isAvailableBlock = false; //検索メニューを表示する場合にtrue

		final Bundle bundle = getArguments();
		if(bundle != null){
			item = bundle.getParcelable("item");
			// A false or absent "menu" flag leaves the three search rows at their layout default,
			// since the code below only ever switches them to VISIBLE and never hides them.
			isAvailableBlock = bundle.getBoolean("menu");
		}
		if(item == null){
			removeFragment();
		}

		if(titleView != null) {
			titleView.setText(item.title);
		}

		//アイテムを元に各項目を表示
		if(searchByAuthorLayout != null && item.position != 0 && isAvailableBlock) {
			searchByAuthorLayout.setVisibility(View.VISIBLE);
		}
		// The author label shows item.link, while the author row's handler sends item.position as
		// the id, so a zero position keeps the row unshown even when a name is present.
		if(authorText != null && !item.link.isEmpty()) {
			authorText.setText(String.format("%s : %s", context.getString(R.string.context_menu_search_by_author), item.link));
		}
		// Site rows pair parentId (the id, zero meaning none) with author (the label), and
		// category rows below pair rank with summary, matching what their click handlers send.
		if(searchBySiteLayout != null && item.parentId != 0 && isAvailableBlock) {
			searchBySiteLayout.setVisibility(View.VISIBLE);
		}
		if(siteText != null && !item.author.isEmpty()) {
			siteText.setText(String.format("%s : %s", context.getString(R.string.context_menu_search_by_site), item.author));
		}
		if(searchByCategoryLayout != null && item.rank != 0 && isAvailableBlock) {
			searchByCategoryLayout.setVisibility(View.VISIBLE);
		}
		if(categoryText != null && !item.summary.isEmpty()) {
			categoryText.setText(item.summary);
		}
		// Block is hidden only when both the site id and the author id are zero; for example,
		// parentId 0 with position 5 keeps it.
		if(item.parentId == 0 && item.position == 0) {
			blockLayout.setVisibility(View.GONE);
		}
		// Clearing the jump history is offered for read items and for category entries, and every
		// other item hides the row.
		if(item.read || item.type == ListType.CATEGORY) {
			deleteHistoryLayout.setVisibility(View.VISIBLE);
		}else{
			deleteHistoryLayout.setVisibility(View.GONE);
		}

		//コンテンツがない場合はシェア・コンテンツコピーを非表示
		if(item == null || item.content == null || item.content.isEmpty()){
			shouldHide = true;
		}
		// Copy URL and share both use item.content, so they are hidden together when it is null or
		// empty.
		if(copyUrlLayout != null){
			copyUrlLayout.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
		}
		if(shareLayout != null){
			shareLayout.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are bound here, before onActivityCreated() reads them, so it can set their text and visibility.
		final View rootView = inflater.inflate(R.layout.fragment_context_menu, container, false);

		titleView = rootView.findViewById(R.id.context_menu_title);

		//外側のクリックで閉じる
		((RelativeLayout)rootView.findViewById(R.id.design_outer)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});

		authorText = rootView.findViewById(R.id.context_menu_search_by_author_text);
		searchByAuthorLayout = rootView.findViewById(R.id.context_menu_search_by_author);
		searchByAuthorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a fresh AUTHOR list request from the same two fields that decided this
				// row's visibility and label.
				Item author = new Item(ListType.AUTHOR);
				author.sourceId = item.position;
				author.title = item.link;

				mainActivity.handleItemAction(ActionID.INDEX_AUTHOR, author);

				removeFragment();
			}
		});

		siteText = rootView.findViewById(R.id.context_menu_search_by_site_text);
		searchBySiteLayout = rootView.findViewById(R.id.context_menu_search_by_site);
		searchBySiteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item site = new Item(ListType.SITE);
				site.sourceId = item.parentId;
				site.title = item.author;

				mainActivity.handleItemAction(ActionID.INDEX_SITE, site);

				removeFragment();
			}
		});

		categoryText = rootView.findViewById(R.id.context_menu_search_by_category_text);
		searchByCategoryLayout = rootView.findViewById(R.id.context_menu_search_by_category);
		searchByCategoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request's list type is CATEGORY, but it is dispatched under the INDEX_TAG
				// action.
				Item category = new Item(ListType.CATEGORY);
				category.sourceId = item.rank;
				category.title = item.summary;

				mainActivity.handleItemAction(ActionID.INDEX_TAG, category);

				removeFragment();
			}
		});

		((LinearLayout)rootView.findViewById(R.id.context_menu_copy_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mainActivity.copyToClipboard(item.title);
				removeFragment();
			}
		});

		copyUrlLayout = rootView.findViewById(R.id.context_menu_copy_url);
		copyUrlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only reachable when content is non-empty, because onActivityCreated hides this
				// row otherwise.
				mainActivity.copyToClipboard(item.content);
				removeFragment();
			}
		});

		((LinearLayout)rootView.findViewById(R.id.context_menu_browser)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike copy and share, this row stays visible whatever content holds.
				mainActivity.openUrl(item.content);
				removeFragment();
			}
		});

		// Only the outer share container is kept, so it can be hidden; the click listener sits on
		// the inner title-and-URL row.
		shareLayout = rootView.findViewById(R.id.context_menu_share);
		((LinearLayout)rootView.findViewById(R.id.context_menu_share_title_url)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shares one plain-text line; for example, title "Foo" and content "bar" give "Foo
				// | bar".
				String text = String.format("%s | %s", item.title, item.content);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				mainActivity.startActivityForResult(intent, 10);
				removeFragment();
			}
		});

		((LinearLayout)rootView.findViewById(R.id.context_menu_bugreport)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserSupportMail mail = new UserSupportMail(mainActivity.getApplicationContext());
				// The subject joins a fixed prefix with the item's title and sourceId so the
				// report identifies the entry.
				String subject = String.format("%s: INFO %s %s", "\u3084\u308b\u592bRSS", item.title, item.sourceId);
				mail.recipient = "support@mail.example";
				mail.subject = subject;
				mainActivity.startActivity(mail.createSupportIntent());
				removeFragment();
			}
		});

		blockLayout = rootView.findViewById(R.id.context_menu_block);
		blockLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String targetName = item.title;

				//ブロックメニューを開く
				mainActivity.dismissOverlays();
				// findFragments refreshes mainActivity.contextBlockMenuFragment, which decides
				// below whether the new block menu is added or replaces what root_container holds;
				// both branches pass the same item.
				mainActivity.findFragments();
				FragmentTransaction transaction;
				if(mainActivity.contextBlockMenuFragment == null){
					transaction = mainActivity.fragmentManager.beginTransaction();
					Fragment blockMenuFragment = new ContextBlockMenuFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("item", item);
					blockMenuFragment.setArguments(bundle);
					transaction.add(R.id.root_container, blockMenuFragment, "ContextBlockMenuFragment");
				}else{
					transaction = mainActivity.fragmentManager.beginTransaction();
					Fragment blockMenuFragment = new ContextBlockMenuFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("item", item);
					blockMenuFragment.setArguments(bundle);
					transaction.replace(R.id.root_container, blockMenuFragment, "ContextBlockMenuFragment");
				}
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Kept on the back stack so that back leaves the block menu.
				transaction.addToBackStack(null);
				transaction.commit();
				// The block menu is logged as the screen now shown.
				mainActivity.logScreenView("contextBlockMenu");
			}
		});

		//ジャンプ履歴消去
		deleteHistoryLayout = rootView.findViewById(R.id.context_menu_delete_history);
		deleteHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String title = item.title;
				// Passes the shown item itself rather than a derived request.
				mainActivity.handleItemAction(ActionID.ITEM_DELETE_HISTORY, item);

				removeFragment();
			}
		});
		((LinearLayout)rootView.findViewById(R.id.design_inner)).setOnClickListener(new View.OnClickListener() {
			// Swallows taps on the menu body so they don't fall through to design_outer and close
			// the menu.
			@Override
			public void onClick(View v) {
				//No Operation
			}
		});

		return rootView;
	}

}
