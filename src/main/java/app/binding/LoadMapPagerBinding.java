/*
 * Wraps the inflated load_map_pager view tree and exposes its TabLayout and ViewPager2 as fields.
 * inflate creates the tree and hands it to bind, the only caller of the private constructor, so an
 * instance has both children. bind searches for the tabs first, then the pager, and throws naming
 * the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the tabs and the pager of the load_map_pager layout.
 */
public final class LoadMapPagerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TabLayout activityHistoryTab;

  @NonNull
  public final ViewPager2 loadMapViewPager;

  private LoadMapPagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TabLayout activityHistoryTab, @NonNull ViewPager2 loadMapViewPager) {
    this.rootView = rootView;
    this.activityHistoryTab = activityHistoryTab;
    this.loadMapViewPager = loadMapViewPager;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadMapPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadMapPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root rather than parent. Attaching is a separate
    // step, and with attachToParent true a null parent throws there.
    View root = inflater.inflate(R.layout.load_map_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadMapPagerBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // If the tab layout is missing, id is R.id.activity_history_tab at the break and the pager is
    // never searched.
    missingId: {
      id = R.id.activity_history_tab;
      TabLayout activityHistoryTab = ViewBindings.findChildViewById(rootView, id);
      if (activityHistoryTab == null) {
        break missingId;
      }

      id = R.id.load_map_view_pager;
      ViewPager2 loadMapViewPager = ViewBindings.findChildViewById(rootView, id);
      if (loadMapViewPager == null) {
        break missingId;
      }

      // ClassCastException here means the layout root is not a ConstraintLayout.
      return new LoadMapPagerBinding((ConstraintLayout) rootView, activityHistoryTab,
          loadMapViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
