/*
 * Shows one page of an index list described by the Base passed under "base", loading it off the
 * main thread and binding it to a ScrollListView through an IndexAdapter. onCreateView builds the
 * views, the paging footer and an inline ad; onActivityCreated reads the base and sets the row tap
 * and long-press handlers; onResume calls loadItems while the list has no adapter. A loaded
 * ItemList sets the title with page numbers, then either an empty-list message or the rows, and
 * records the visit through DatabaseHelper with its row id saved in preferences. Paging and row
 * taps are handed to mainActivity as actions.
 */
package net.r401.yaruorss.fragment.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Random;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import net.r401.android.view.Ads;
import net.r401.android.view.ScrollListView;
import net.r401.android.view.ScrollListViewCallback;
import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.adapter.IndexAdapter;
import net.r401.yaruorss.data.DataManager;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.BaseLoaderFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * シリーズ、サイト群、サイト の一覧、アーカイブ一覧
 */
public class IndexFragment extends BaseLoaderFragment implements ScrollListViewCallback {

	public static final int DEFAULT_FLAG = 0;

	/** リスト読み込み処理 */
	public Subscription loadSubscription;

	public UserConfig userConfig;

	/** リスト */
	public ScrollListView listView;

	/** リスト表示用アダプタ */
	public IndexAdapter indexAdapter;

	// リスト表示
	public TextView titleView;
	public TextView filterView;
	public LinearLayout footerView;
	public LinearLayout prevButton;
	public LinearLayout nextButton;

	/**
	 * Describes the list to load: state is the row to scroll to after loading, count the current
	 * page and version the page total, as the title and paging buttons use them.
	 */
	public Base base;
	public int historyItemSetting;
	/**
	 * Replaced by each load, and starts empty so the click handlers can check its size before any
	 * data arrives.
	 */
	public ItemList itemList = new ItemList();
	public DatabaseHelper databaseHelper;

	public Ads ads;

	public int unusedPosition = 0;

	@SuppressLint("InflateParams")
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		//独自のレイアウトを合成
		layoutId = R.layout.fragment_index;
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		userConfig = new UserConfig(mainActivity);

		//画面構成
		titleView = rootView.findViewById(R.id.list_title);
		filterView = rootView.findViewById(R.id.list_filterd);
		listView = rootView.findViewById(R.id.list);

		//一覧下部の前ページと次ページボタン
		footerView = (LinearLayout) inflater.inflate(R.layout.toolbar_bottom_index, null);
		// The footer is inflated without a parent and only attached to the list once a non-empty
		// page is bound in onNext.
		prevButton = footerView.findViewById(R.id.button_prev);
		nextButton = footerView.findViewById(R.id.button_next);
		prevButton.setOnClickListener(prevClickListener);
		nextButton.setOnClickListener(nextClickListener);

		ads = new Ads(container, rootView);

		userConfig.getIntFromString(UserConfigParam.SP_ROTATE_DISPLAY, 0);
		//画面サイズがLARGE以上か
		Context context = getContext();
		boolean isLargeScreen = context != null && (context.getResources().getConfiguration().screenLayout & 0xf) >= 3;
		if(!isLargeScreen){
			Display defaultDisplay = mainActivity.getWindowManager().getDefaultDisplay();
			Point point = new Point();
			defaultDisplay.getSize(point);
			if(point.x > point.y){
			}
		}

		//広告を表示
		FragmentActivity activity = getActivity();
		ViewGroup adsContainer = ads.adLayout;
		if(adsContainer != null){
			// Clears any views left in the old ad container before a new inline ad is added.
			adsContainer.removeAllViews();
		}
		new Random().nextInt(100);
		ImobileSdkAd.registerSpotInline(activity, "YOUR_PUBLISHER_ID", "YOUR_MEDIA_ID", "YOUR_SPOT_ID");
		ImobileSdkAd.start("YOUR_SPOT_ID");
		FrameLayout adLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
		params.gravity = 81;
		// The ad slot is looked up again from the ad view and receives a FrameLayout in which the
		// SDK shows the spot.
		ads.adLayout = (LinearLayout) ads.adView.findViewById(R.id.ads);
		ads.adLayout.addView(adLayout, params);
		ImobileSdkAd.showAd(activity, "YOUR_SPOT_ID", adLayout);

		return rootView;
	}

	@Override
	public final void onStop() {
		// Cancels a load in flight so its callbacks don't touch the views after the fragment
		// stops.
		if(loadSubscription != null){
			loadSubscription.unsubscribe();
		}
		super.onStop();
	}

	@Override
	public final void onDestroyView() {
		ads.onDestroyView();
		super.onDestroyView();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// A missing adapter means no page has been bound: failed and empty loads never set one. So
		// returning to this screen retries the load, while a bound list is kept as it is.
		if(listView.getAdapter() == null) {
			//リストを読み込み
			loadItems();
		}
		if(ads != null){
			ads.onResume();
		}
	}

	@Override
	public final void onPause() {
		if(ads != null){
			ads.onPause();
		}
		super.onPause();
	}

	public final View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Page numbers come from the loaded list's base.count; on page 3 of 5, prev asks for
			// count 2 and next for count 4. Each request is a copy, so the shown list's base stays
			// unchanged.
			int newNumber = itemList.base.count - 1;

			Base prevPage = itemList.base.copy();
			prevPage.count = newNumber;
			// The action is chosen from the page's list type, so mainActivity opens the new page
			// like any other list request.
			mainActivity.handleBaseAction(ActionID.fromListType(prevPage.type), prevPage);
		}
	};

	public final View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int newNumber = itemList.base.count + 1;

			Base nextPage = itemList.base.copy();
			nextPage.count = newNumber;
			mainActivity.handleBaseAction(ActionID.fromListType(nextPage.type), nextPage);
		}
	};

	public final void loadItems(){
		updateProgress(0);
		final String currentType = base.type.value;

		// Cancels any earlier load so that only the latest request can deliver results.
		if(loadSubscription != null){
			loadSubscription.unsubscribe();
		}
		final IndexFragment indexFragment = this;
		// Loading runs on the io scheduler and results arrive on the main thread; one ItemList is
		// emitted and then completion follows, so on success onNext runs before onCompleted.
		loadSubscription = Observable.create(new Observable.OnSubscribe<ItemList>() {
			@Override
			public void call(Subscriber<? super ItemList> subscriber) {
				updateProgress(30);
				subscriber.onNext(new DataManager(getContext()).loadList(base));

				subscriber.onCompleted();
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ItemList>() {
			@Override
			public void onError(Throwable e) {
				e.getMessage();

				// Shows the generic error code and still tells mainActivity that loading has
				// ended.
				showError(-1);
				mainActivity.onListLoaded();

				loadSubscription.unsubscribe();
			}

			@Override
			public void onCompleted() {
				updateProgress(100);
				// The scroll callback and row total are set only after completion, counting the
				// rows of the list that onNext stored.
				listView.callback = indexFragment;
				listView.totalItems = itemList.items.size();

				mainActivity.onListLoaded();

				loadSubscription.unsubscribe();
				ads.loadAds();
			}

			@Override
			public void onNext(ItemList res) {
				updateProgress(80);
				itemList = res;

				// With base title "Foo", count 2 and version 7, the title reads "Foo 2/7"; with
				// query "bar" it reads "Foo [<search label>:bar] 2/7".
				if(itemList.base.query.isEmpty()){
					titleView.setText(String.format("%s %d/%d", itemList.base.title, itemList.base.count, itemList.base.version));
				}else{
					titleView.setText(String.format("%s [%s:%s] %d/%d", itemList.base.title, getString(R.string.menu_search),
							itemList.base.query, itemList.base.count, itemList.base.version));
				}

				//取得結果がない場合、エラーを表示
				if(itemList.items.size() == 0 && itemList.size == 0){
					// Empty here means no rows and a zero size. A query gets the no-search-result
					// message; otherwise the list type's ordinal picks the message text.
					if(!itemList.base.query.isEmpty()){
						String title = getString(R.string.mess_title_no_item_http);
						String description = getString(R.string.mess_title_no_item_http_desc);
						defaultTitle = title;
						messageText = description;
						showError(-100);
					}else{
						String title;
						String description;
						switch (res.base.type.ordinal()){
							//マーク系の一覧
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
								title = getString(R.string.mess_title_no_item_mark);
								description = getString(R.string.mess_title_no_item_mark_desc);
								defaultTitle = title;
								messageText = description;
								showError(-100);
								break;
							//最近の一覧
							case 26:
								title = getString(R.string.mess_title_no_item_recent);
								description = getString(R.string.mess_title_no_item_recent_desc);
								defaultTitle = title;
								messageText = description;
								showError(-100);
								break;
							// Other list types pass base.order to showError instead of a fixed
							// code.
							default:
								showError(itemList.base.order);
						}
					}
				}else{
					//サマリ
					if(itemList.size > 0) {
						// For example, size 4 gives "<filtered label> : 4"; a size of zero hides
						// the line.
						filterView.setText(String.format("%s : %d", getString(R.string.title_filterd), itemList.size));
						filterView.setVisibility(View.VISIBLE);
					}else {
						filterView.setText("");
						filterView.setVisibility(View.GONE);
					}

					// Added before the adapter is set; clearList removes it again.
					listView.addFooterView(footerView);

					//リスト表示
					indexAdapter = new IndexAdapter(indexFragment, itemList.items, itemList.base, userConfig.getIntFromString(UserConfigParam.SP_INDEX_FONT_SIZE, 12));
					// The row font size comes from preferences, with a default of 12.
					listView.setAdapter(indexAdapter);

					// state holds the top row restored from history; zero or less leaves the list
					// at its start.
					if(base.state > 0){
						listView.setSelection(base.state);
					}

					// Each non-empty list shown is recorded as an access, with read marking
					// whether its type belongs in history. The returned row id is kept as
					// LAST_SESSION_INDEX.
					Item lastSessionInfo = BIConverter.toItem(itemList.base);
					lastSessionInfo.read = shouldRememberType(lastSessionInfo.type);
					int lastSessionRowId = databaseHelper.recordAccess(lastSessionInfo);
					userConfig.prefs.edit().putInt("LAST_SESSION_INDEX", lastSessionRowId).apply();
				}

				// Prev is hidden only on page 1, and next shows while count is below version, so
				// 5/5 hides it. This also runs for empty lists.
				if(itemList.base.count != 1) {
					prevButton.setVisibility(View.VISIBLE);
				}else{
					prevButton.setVisibility(View.GONE);
				}

				if(itemList.base.count < itemList.base.version) {
					nextButton.setVisibility(View.VISIBLE);
				}else{
					nextButton.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		//ベースクラス
		super.onActivityCreated(savedInstanceState);

		final Bundle bundle = getArguments();
		if(bundle != null){
			// loadItems reads base.type, so the "base" argument must be present.
			this.base = bundle.getParcelable("base");
		}

		databaseHelper = DatabaseHelper.getInstance(getContext());
		// Feeds shouldRememberType; the default of 1 remembers ordinal-9 list types.
		historyItemSetting = userConfig.getIntFromString(UserConfigParam.SP_HISTORY_ITEM, 1);
		boolean useToolbar = userConfig.getString(UserConfigParam.SP_USE_BOTTOM_TOOLBAR, "1").equals("1");

		// リストビューのタップ
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//ジャンプ条件を確認
				if(itemList.items.size() <= position) {
					// Positions at or past the item count, such as the footer row, are ignored.
					return;
				}

				//アイテムを取得して処理へ
				Item item = itemList.items.get(position);
				if(item != null) {
					// Articles are recorded as accessed, saved as LAST_SESSION_ARTICLE and tinted
					// with the read colour at once, before the article opens; other entries open
					// the list for their own type.
					if(item.type == ListType.ARCHIVE){
						ActionID actionId = ActionID.VIEW_ARTICLE;
						item.read = shouldRememberType(item.type);
						item.read = shouldRememberType(item.type);
						int lastSessionRowId = databaseHelper.recordAccess(item);
						userConfig.prefs.edit().putInt("LAST_SESSION_ARTICLE", lastSessionRowId).apply();
						int color = ContextCompat.getColor(getContext(), R.color.listColorReed);
						view.setBackgroundColor(color);
						mainActivity.handleItemAction(actionId, item);
					}else{
						ActionID actionId = ActionID.fromListType(item.type);
						mainActivity.handleItemAction(actionId, item);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				//ジャンプ条件を確認
				if(itemList.items.size() <= position) {
					// Returning true consumes the long press, footer included, so no click follows
					// it.
					return true;
				}
				Item item = itemList.items.get(position);
				if(item != null) {
					//コンテキストメニューを開く
					mainActivity.handleItemAction(ActionID.CONTEXT_MENU_MARK_OPEN, item);
				}
				return true;
			}

		});
	}

	@Override
	public final void onLoaded() {
		// Before the first non-empty page is bound no adapter exists, so this does nothing.
		if(null == indexAdapter){
			//アダプタ未作成時は何もしない
		}else{
			indexAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 履歴に残すリストかどうか
	 */
	public final boolean shouldRememberType(final ListType type){
		// Ordinal 1 is always remembered, ordinal 9 only when historyItemSetting is 1, and every
		// other type is never remembered.
		switch (type.ordinal()) {
			case 1:
				return true;
			case 9:
				return historyItemSetting == 1;
			default:
				return false;
		}
	}

	/**
	 * The list's first visible row, saved in history so back can return there.
	 */
	public final int getTopPosition(){
		return listView.getFirstVisiblePosition();
	}

	public final void clearList(){
		// Resets the views for a new load by removing the footer, emptying the adapter and
		// blanking the title; itemList itself is left as it is.
		if(null != footerView)listView.removeFooterView(footerView);
		if(null != indexAdapter) {
			indexAdapter.clear();
			indexAdapter.notifyDataSetChanged();
		}

		titleView.setText(" ");

		boolean useToolbar = userConfig.getString(UserConfigParam.SP_USE_BOTTOM_TOOLBAR, "1").equals("1");
	}

}
