/*
 * Shows the shop's model catalog in a vertical list, fetched from the pet server through the
 * shared ApiClient. onCreate keeps the activity as context, and onCreateView inflates the layout
 * and wires the list and the refresh gesture. BaseFragment later calls loadData once the fragment
 * is visible and its activity exists. The request runs on an IO thread, and its result is applied
 * on the main thread, where it replaces the adapter's catalog.
 */
package com.dallalin.ralmevio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.adapter.ShopModelListAdapter;
import com.dallalin.ralmevio.config.model.ShopResponse;
import com.dallalin.ralmevio.network.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ShopModelListFragment extends BaseFragment {
  private View rootView;
  private RecyclerView recyclerView;
  private ShopModelListAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private Context appContext;
  private ApiClient apiClient;

  public ShopModelListFragment() {

  }

  private void initViews() {
    adapter = new ShopModelListAdapter(this);
    recyclerView = rootView.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(appContext));

    recyclerView.setAdapter(adapter);
    refreshLayout = rootView.findViewById(R.id.swipeLayout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull-to-refresh hides the spinner, and loads the list again only if it failed to load.
        refreshLayout.setRefreshing(false);
        tryLoad();
      }
    });
  }

  @Override
  public void loadData() {
    apiClient = ApiClient.getInstance();
    apiClient.getPetApi().fetchModelList()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableObserver() {
          public void handleResponse(ShopResponse shopResponse) {
            // The whole catalog is replaced and the list redrawn, so a repeated load shows the
            // newest response rather than adding to the old one.
            adapter.setCatalog(shopResponse.getShop());
            adapter.notifyDataSetChanged();
          }

          @Override
          public void onError(Throwable t) {
            // The next pull-to-refresh fetches the list again.
            t.printStackTrace();
            loaded = false;
          }

          @Override
          public void onComplete() {
          }

          @Override
          public void onNext(Object o) {
            // The observer is untyped, so each emitted item is cast to ShopResponse, the type that
            // fetchModelList declares.
            handleResponse((ShopResponse) o);
          }
        });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.user_frag_list, container, false);
    initViews();

    return rootView;
  }

}
