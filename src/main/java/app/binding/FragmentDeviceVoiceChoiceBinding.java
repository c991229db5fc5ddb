/*
 * Binds the fragment_device_voice_choice layout to eight typed views. These are a voice
 * RecyclerView with a no-voice text, language and volume headers, and a volume group holding a
 * SeekBar with mute and max images. inflate creates the tree and defers to bind, which resolves
 * the eight ids in sequence and throws a NullPointerException naming the first missing one. The
 * binding only holds references; SeekBar range and listeners, the list adapter and which of list
 * or no-voice text shows are left to the caller.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class FragmentDeviceVoiceChoiceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView maxVolumeImage;

  @NonNull
  public final ImageView muteImage;

  @NonNull
  public final ConstraintLayout volumeLayout;

  @NonNull
  public final RecyclerView voiceRecycler;

  @NonNull
  public final SeekBar volumeSeekBar;

  @NonNull
  public final TextView noVoiceText;

  @NonNull
  public final TextView languageHeaderText;

  @NonNull
  public final TextView volumeHeaderText;

  private FragmentDeviceVoiceChoiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView maxVolumeImage, @NonNull ImageView muteImage,
      @NonNull ConstraintLayout volumeLayout, @NonNull RecyclerView voiceRecycler,
      @NonNull SeekBar volumeSeekBar, @NonNull TextView noVoiceText,
      @NonNull TextView languageHeaderText, @NonNull TextView volumeHeaderText) {
    this.rootView = rootView;
    this.maxVolumeImage = maxVolumeImage;
    this.muteImage = muteImage;
    this.volumeLayout = volumeLayout;
    this.voiceRecycler = voiceRecycler;
    this.volumeSeekBar = volumeSeekBar;
    this.noVoiceText = noVoiceText;
    this.languageHeaderText = languageHeaderText;
    this.volumeHeaderText = volumeHeaderText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only this three-argument overload exists, so callers always state a parent, possibly null, and
   * whether to attach. A null parent with attachToParent true fails at addView.
   */
  @NonNull
  public static FragmentDeviceVoiceChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_device_voice_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceVoiceChoiceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // The labeled block lets each failed check jump past the constructor straight to the error
    // lines. id is assigned before each lookup, so it holds the one that just failed.
    missingId: {
      id = R.id.image_voice_max;
      ImageView maxVolumeImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (maxVolumeImage == null) {
        break missingId;
      }

      id = R.id.image_voice_mute;
      ImageView muteImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (muteImage == null) {
        break missingId;
      }

      id = R.id.layout_voice_volume;
      ConstraintLayout volumeLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (volumeLayout == null) {
        break missingId;
      }

      id = R.id.recycler_voice;
      RecyclerView voiceRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (voiceRecycler == null) {
        break missingId;
      }

      // The cast assumes the view under seek_bar_volume is a SeekBar. A different widget type
      // there throws ClassCastException rather than reporting a missing id.
      id = R.id.seek_bar_volume;
      SeekBar volumeSeekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      id = R.id.text_no_voice;
      TextView noVoiceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noVoiceText == null) {
        break missingId;
      }

      id = R.id.text_voice_language_header;
      TextView languageHeaderText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (languageHeaderText == null) {
        break missingId;
      }

      id = R.id.text_voice_volume_header;
      TextView volumeHeaderText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (volumeHeaderText == null) {
        break missingId;
      }

      return new FragmentDeviceVoiceChoiceBinding((ConstraintLayout) rootView, maxVolumeImage,
          muteImage, volumeLayout, voiceRecycler, volumeSeekBar, noVoiceText, languageHeaderText,
          volumeHeaderText);
    }
    // Example: if only text_voice_volume_header is absent, all seven earlier lookups pass, and the
    // thrown message ends with id/text_voice_volume_header.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
