/*
 * Lists the user's models in a vertical list. onCreateView sets up the list and the refresh
 * gesture, but the adapter is only created and attached in loadData. BaseFragment calls loadData
 * after onActivityCreated, by which time recyclerView has already been set. Until that first load
 * the list has no adapter and shows nothing.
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
import com.dallalin.ralmevio.adapter.UserModelAdapter;

public class UserModelListFragment extends BaseFragment {
  private View rootView;
  private RecyclerView recyclerView;
  private UserModelAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private Context appContext;

  private void initViews() {
    recyclerView = rootView.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(appContext));

    refreshLayout = rootView.findViewById(R.id.swipeLayout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshLayout.setRefreshing(false);
      }
    });
  }

  @Override
  public void loadData() {
    // Each load builds a new adapter, so a view rebuilt after onDestroyView gets fresh content.
    adapter = new UserModelAdapter(appContext);
    recyclerView.setAdapter(adapter);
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
