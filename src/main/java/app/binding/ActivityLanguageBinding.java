/*
 * Binds the language screen: its toolbar and the list of languages. inflate creates the layout and
 * passes its root to bind. bind finds both children by id and throws if either is absent, so a
 * returned instance always holds both views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity_language: the title bar and the list of languages.
 */
public final class ActivityLanguageBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolBarLanguage;

  @NonNull
  public final RecyclerView languageRecyclerView;

  private ActivityLanguageBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolBarLanguage, @NonNull RecyclerView languageRecyclerView) {
    this.rootView = rootView;
    this.toolBarLanguage = toolBarLanguage;
    this.languageRecyclerView = languageRecyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the result is this layout's root. The optional attach is done
    // afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLanguageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // The toolbar is checked before the list, so if both are absent the error names
    // tool_bar_language.
    missingId: {
      id = R.id.tool_bar_language;
      CenterToolbar toolBarLanguage = ViewBindings.findChildViewById(rootView, id);
      if (toolBarLanguage == null) {
        break missingId;
      }

      id = R.id.language_recycler_view;
      RecyclerView languageRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (languageRecyclerView == null) {
        break missingId;
      }

      // The root is cast, which throws ClassCastException if the layout's root is not a
      // ConstraintLayout.
      return new ActivityLanguageBinding((ConstraintLayout) rootView, toolBarLanguage, languageRecyclerView);
    }
    // For example, a missing language list leaves id = R.id.language_recycler_view, and the
    // message ends in id/language_recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
