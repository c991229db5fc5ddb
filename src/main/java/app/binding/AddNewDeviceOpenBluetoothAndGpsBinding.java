/*
 * Binds a layout made of a next button, a Guideline, an image and a warning text under a
 * ConstraintLayout root. inflate creates the view tree unattached, adds it to parent if asked and
 * passes it to bind. bind resolves each view by id and builds the holder only when all four exist;
 * otherwise it throws a NullPointerException carrying the resource name of the id that failed.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class AddNewDeviceOpenBluetoothAndGpsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button nextButton;

  /**
   * A Guideline is a ConstraintLayout helper that positions other children and draws nothing
   * itself; exposing it lets a caller move that line at run time, for example with
   * setGuidelinePercent.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView bluetoothGpsImage;

  @NonNull
  public final TextView warningText;

  private AddNewDeviceOpenBluetoothAndGpsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button nextButton, @NonNull Guideline guideline,
      @NonNull ImageView bluetoothGpsImage, @NonNull TextView warningText) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.guideline = guideline;
    this.bluetoothGpsImage = bluetoothGpsImage;
    this.warningText = warningText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddNewDeviceOpenBluetoothAndGpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_new_device_subview_open_bluetooth_and_gps, parent, false);
    // Attaching happens here after inflation rather than inside the inflater. That way parent
    // still supplies layout params during inflation, while the returned view stays the layout
    // root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNewDeviceOpenBluetoothAndGpsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      // This id name also appears in the check-device-state binding; each lookup searches only
      // under the rootView it is given, so the two layouts do not clash.
      id = R.id.button_next;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.guide_line;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.image_open_bluetooth_and_gps;
      ImageView bluetoothGpsImage = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothGpsImage == null) {
        break missingId;
      }

      id = R.id.text_warning;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      return new AddNewDeviceOpenBluetoothAndGpsBinding((ConstraintLayout) rootView, nextButton,
          guideline, bluetoothGpsImage, warningText);
    }
    // Reached only through a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
