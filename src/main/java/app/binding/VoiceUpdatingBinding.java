/*
 * Binds the fragment_voice_updating layout, whose ConstraintLayout root must hold a ProgressBar
 * and a TextView. inflate builds the tree and bind checks both ids in order, throwing on the first
 * absent one and otherwise returning a holder with both views fixed.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The private constructor means only bind creates instances, always with both children set.
 */
public final class VoiceUpdatingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar voiceProgress;

  @NonNull
  public final TextView voiceChangingText;

  private VoiceUpdatingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar voiceProgress, @NonNull TextView voiceChangingText) {
    this.rootView = rootView;
    this.voiceProgress = voiceProgress;
    this.voiceChangingText = voiceChangingText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceUpdatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the root itself, while a non-null parent supplies its
    // LayoutParams.
    View root = inflater.inflate(R.layout.fragment_voice_updating, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceUpdatingBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // id is set before each search, so a break leaves it naming the view that was not found.
    missingId: {
      id = R.id.progress_voice;
      ProgressBar voiceProgress = ViewBindings.findChildViewById(rootView, id);
      if (voiceProgress == null) {
        break missingId;
      }

      id = R.id.text_voice_changing;
      TextView voiceChangingText = ViewBindings.findChildViewById(rootView, id);
      if (voiceChangingText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new VoiceUpdatingBinding((ConstraintLayout) rootView, voiceProgress,
          voiceChangingText);
    }
    // Example: if progress_voice is missing, text_voice_changing is never searched and the message
    // ends in id/progress_voice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
