/*
 * Binds the choose-device layout, which holds a RecyclerView, a SwipeRefreshLayout and a help text
 * under a ConstraintLayout root. inflate creates the layout detached and attaches it only on
 * request, then bind finds the three children by id and either wraps them with the root or throws.
 * The fields are final and set once, so a holder stays tied to the one view tree it was built
 * from.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class AddNewDeviceChooseDeviceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView devicesRecycler;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView helpText;

  private AddNewDeviceChooseDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView devicesRecycler, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView helpText) {
    this.rootView = rootView;
    this.devicesRecycler = devicesRecycler;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.helpText = helpText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddNewDeviceChooseDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root instead of parent, and the
    // ConstraintLayout cast in bind relies on that.
    View root = inflater.inflate(R.layout.fragment_add_new_device_subview_choose_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNewDeviceChooseDeviceBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Lookups run in a fixed order: recycler, refresh layout, then help text. If both the refresh
    // layout and the help text are absent, the exception names swipe_refresh_layout.
    missingId: {
      id = R.id.recycler_devices;
      RecyclerView devicesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (devicesRecycler == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.text_help;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a view that is not a
      // ConstraintLayout.
      return new AddNewDeviceChooseDeviceBinding((ConstraintLayout) rootView, devicesRecycler,
          swipeRefreshLayout, helpText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
