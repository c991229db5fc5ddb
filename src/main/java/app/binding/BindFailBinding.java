package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of bind_fail, the screen that names why binding failed. Instances come
 * only from bind, so every field is non-null once built.
 */
public final class BindFailBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView reasonText;

  @NonNull
  public final Button retryButton;

  private BindFailBinding(@NonNull ConstraintLayout rootView, @NonNull TextView reasonText, @NonNull Button retryButton) {
    this.rootView = rootView;
    this.reasonText = reasonText;
    this.retryButton = retryButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BindFailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bind_fail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindFailBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.reason_text;
      TextView reasonText = ViewBindings.findChildViewById(rootView, id);
      if (reasonText == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      return new BindFailBinding((ConstraintLayout) rootView, reasonText, retryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
