/*
 * Wraps the device_voice layout, exposing its title bar and a FragmentContainerView into which
 * fragments can be placed. inflate creates the tree and passes the root to bind, which finds both
 * children in order and throws if either is absent. The result exists only with both views
 * present, so callers need no null checks.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.device_voice: the title bar and the container of the voice fragments.
 */
public final class DeviceVoiceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private DeviceVoiceBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.fragmentContainer = fragmentContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attachment, for a root that the caller attaches itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the new root; with attachToParent true the
    // parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.device_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceVoiceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The container is required like the toolbar; when the toolbar is present but
      // fragment_container is not, the error names fragment_container.
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The cast assumes device_voice has a ConstraintLayout root; any other root type throws
      // ClassCastException.
      return new DeviceVoiceBinding((ConstraintLayout) rootView, toolbar, fragmentContainer);
    }
    // Turns the failed numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
