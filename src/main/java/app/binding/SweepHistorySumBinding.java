/*
 * Holds typed references to the children of the fragment_sweep_history_sum layout under a
 * ConstraintLayout root. These are a ConstraintLayout group, a RecyclerView and ten TextViews for
 * titles, values and units. inflate creates the tree and hands it to bind. bind resolves the
 * twelve ids one at a time in the order written and throws on the first that is absent. On success
 * it returns a holder whose public final fields stay the same for its lifetime, so callers can
 * fill the text views and attach an adapter to the list through them.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * With a private constructor, instances exist only after bind has found every child, so no field
 * is null.
 */
public final class SweepHistorySumBinding {
  /**
   * Private and reached only through getRoot; it is the view that bind received.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layoutTotalData;

  /**
   * Typed RecyclerView, so the layout must place a RecyclerView or subclass under
   * recycler_history, or bind throws ClassCastException on assignment.
   */
  @NonNull
  public final RecyclerView recyclerHistory;

  /**
   * Each TextView field maps to a distinct id; a wrong view type under any of them fails in bind,
   * not on first use.
   */
  @NonNull
  public final TextView textAreaUnit;

  @NonNull
  public final TextView textCountUnit;

  @NonNull
  public final TextView textDataCount;

  @NonNull
  public final TextView textDataTotalArea;

  @NonNull
  public final TextView textDataTotalTime;

  @NonNull
  public final TextView textSweepHistory;

  @NonNull
  public final TextView textTimeUnit;

  @NonNull
  public final TextView textTitleCount;

  @NonNull
  public final TextView textTitleTotalArea;

  @NonNull
  public final TextView textTitleTotalTime;

  /**
   * Only stores references; bind has already checked each one.
   */
  private SweepHistorySumBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layoutTotalData, @NonNull RecyclerView recyclerHistory,
      @NonNull TextView textAreaUnit, @NonNull TextView textCountUnit,
      @NonNull TextView textDataCount, @NonNull TextView textDataTotalArea,
      @NonNull TextView textDataTotalTime, @NonNull TextView textSweepHistory,
      @NonNull TextView textTimeUnit, @NonNull TextView textTitleCount,
      @NonNull TextView textTitleTotalArea, @NonNull TextView textTitleTotalTime) {
    this.rootView = rootView;
    this.layoutTotalData = layoutTotalData;
    this.recyclerHistory = recyclerHistory;
    this.textAreaUnit = textAreaUnit;
    this.textCountUnit = textCountUnit;
    this.textDataCount = textDataCount;
    this.textDataTotalArea = textDataTotalArea;
    this.textDataTotalTime = textDataTotalTime;
    this.textSweepHistory = textSweepHistory;
    this.textTimeUnit = textTimeUnit;
    this.textTitleCount = textTitleCount;
    this.textTitleTotalArea = textTitleTotalArea;
    this.textTitleTotalTime = textTitleTotalTime;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SweepHistorySumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the root itself; a non-null parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_sweep_history_sum, parent, false);
    if (attachToParent) {
      // Precondition: attachToParent true needs a non-null parent, or this throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SweepHistorySumBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Each step assigns id before searching, so after a break id names the view that was not
    // found, and the rest of the twelve lookups are skipped.
    missingId: {
      id = R.id.layout_total_data;
      ConstraintLayout layoutTotalData = ViewBindings.findChildViewById(rootView, id);
      if (layoutTotalData == null) {
        break missingId;
      }

      id = R.id.recycler_history;
      RecyclerView recyclerHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerHistory == null) {
        break missingId;
      }

      id = R.id.text_area_unit;
      TextView textAreaUnit = ViewBindings.findChildViewById(rootView, id);
      if (textAreaUnit == null) {
        break missingId;
      }

      id = R.id.text_count_unit;
      TextView textCountUnit = ViewBindings.findChildViewById(rootView, id);
      if (textCountUnit == null) {
        break missingId;
      }

      id = R.id.text_data_count;
      TextView textDataCount = ViewBindings.findChildViewById(rootView, id);
      if (textDataCount == null) {
        break missingId;
      }

      id = R.id.text_data_total_area;
      TextView textDataTotalArea = ViewBindings.findChildViewById(rootView, id);
      if (textDataTotalArea == null) {
        break missingId;
      }

      id = R.id.text_data_total_time;
      TextView textDataTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (textDataTotalTime == null) {
        break missingId;
      }

      id = R.id.text_sweep_history;
      TextView textSweepHistory = ViewBindings.findChildViewById(rootView, id);
      if (textSweepHistory == null) {
        break missingId;
      }

      id = R.id.text_time_unit;
      TextView textTimeUnit = ViewBindings.findChildViewById(rootView, id);
      if (textTimeUnit == null) {
        break missingId;
      }

      id = R.id.text_title_count;
      TextView textTitleCount = ViewBindings.findChildViewById(rootView, id);
      if (textTitleCount == null) {
        break missingId;
      }

      id = R.id.text_title_total_area;
      TextView textTitleTotalArea = ViewBindings.findChildViewById(rootView, id);
      if (textTitleTotalArea == null) {
        break missingId;
      }

      id = R.id.text_title_total_time;
      TextView textTitleTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (textTitleTotalTime == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException after
      // all children were found.
      return new SweepHistorySumBinding((ConstraintLayout) rootView, layoutTotalData,
          recyclerHistory, textAreaUnit, textCountUnit, textDataCount, textDataTotalArea,
          textDataTotalTime, textSweepHistory, textTimeUnit, textTitleCount, textTitleTotalArea,
          textTitleTotalTime);
    }
    // Example: if the first five views are found but text_data_total_area is not, id still holds
    // R.id.text_data_total_area. The name returned ends in id/text_data_total_area, and
    // text_data_total_time and later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no throws clause; the message gives the full package-qualified
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
