/*
 * Loads the site list through JsonQuery on an io thread and shows it in a ListView through a
 * SiteFilterAdapter. An empty result shows a no-items message, and an error passes -1 to
 * showError. On success the progress steps are 0 at the start, 30 when the load begins, 80 when
 * the list arrives, and 100 on completion. The subscription field holds the running load:
 * onActivityCreated replaces it and onStop cancels it. onCreateView must run first, because it
 * sets layoutId before inflation and stores listView.
 */
package net.r401.yaruorss.fragment.config;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.r401.yaruorss.R;
import net.r401.yaruorss.adapter.SiteFilterAdapter;
import net.r401.yaruorss.data.web.JsonQuery;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.BaseLoaderFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * サイトフィルタ選択フラグメント。
 */
public class SiteFilterFragment extends BaseLoaderFragment {

    public static final int STATE_LOADING = 0;

    public ListView listView;

    /**
     * Request description passed to JsonQuery.get; rebuilt on each onActivityCreated.
     */
    public Base filter;
    /**
     * The current load; kept so that a new load or onStop can cancel it.
     */
    public Subscription subscription;

    public SiteFilterFragment() {
        new ItemList();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list type is SITES, and column and layout are set to the values "col1" and "a" as
        // they stand.
        filter = new Base(ListType.SITES);
        filter.column = "col1";
        filter.layout = "a";
        this.updateProgress(STATE_LOADING);

        final String url = filter.type.value;
        // Cancels a load still running from an earlier onActivityCreated on this instance, so two
        // loads cannot both set an adapter.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = Observable.create((Observable.OnSubscribe<ItemList>) subscriber -> {
            SiteFilterFragment.this.updateProgress(30);
            // The feed's own site list: loadList would drop the filtered sites, and an unticked
            // site could never be ticked again.
            ItemList list = new JsonQuery(SiteFilterFragment.this.getContext(), true).get(filter);
            // Exactly one ItemList is emitted before completion, so on success onNext (80) always
            // comes before onCompleted (100).
            subscriber.onNext(list);
            subscriber.onCompleted();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ItemList>() {

                    @Override
                    public void onCompleted() {
                        SiteFilterFragment.this.updateProgress(100);
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onNext(ItemList list) {
                        SiteFilterFragment.this.updateProgress(80);
                        // An empty list takes the message path with no adapter; onCompleted still
                        // follows and sets progress to 100.
                        if (list.items.size() == 0) {
                            String title = getString(R.string.mess_title_no_item_http);
                            String message = SiteFilterFragment.this.getString(R.string.mess_title_no_item_http_desc);
                            SiteFilterFragment.this.defaultTitle = title;
                            SiteFilterFragment.this.messageText = message;
                            SiteFilterFragment.this.showError(-100);
                        } else {
                            listView.setAdapter(new SiteFilterAdapter(SiteFilterFragment.this, list.items));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.getMessage();
                        SiteFilterFragment.this.showError(-1);
                    }
                });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutId = R.layout.fragment_filter_list;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = v.findViewById(R.id.list);
        return v;
    }

    @Override
    public final void onStop() {
        // Unsubscribing before super.onStop drops any response that arrives after the stop, so
        // neither the adapter nor the message is touched once the fragment has stopped.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onStop();
    }
}
