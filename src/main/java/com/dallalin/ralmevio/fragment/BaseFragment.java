package com.dallalin.ralmevio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

// Loads data lazily: once per view, when the fragment is visible and its activity is created, or
// again when forced.
public abstract class BaseFragment extends Fragment {
  protected boolean visible;
  protected boolean activityCreated;
  protected boolean loaded;

  public BaseFragment() {
  }

  public abstract void loadData();

  /**
   * Loads only when the fragment is visible and its activity exists; force reloads even after the
   * first load. Returns whether loadData ran.
   */
  public boolean loadIfReady(boolean force) {
    if (visible && activityCreated && (!loaded || force)) {
      loadData();
      loaded = true;
      return true;
    }
    return false;
  }

  public boolean tryLoad() {
    return loadIfReady(false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activityCreated = true;
    tryLoad();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A pager may keep the fragment and build a new view later, which needs its data again.
    loaded = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    this.visible = isVisibleToUser;
    // Visibility and activity creation can arrive in either order, so both hooks try to load.
    tryLoad();
  }
}
