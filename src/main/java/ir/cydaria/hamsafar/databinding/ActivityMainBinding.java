/*
 * Binds the main activity layout's child views to typed, non-null fields, so callers reach the web
 * view, loading overlay and retry button without repeated lookups. Both inflate methods inflate
 * the layout and hand its root to bind. Bind resolves each child by ID and builds an instance only
 * when every child is present; otherwise it throws.
 */
package ir.cydaria.hamsafar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.cydaria.hamsafar.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView loadingDescription;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView loadingTitle;

  @NonNull
  public final WebView mainWebView;

  @NonNull
  public final Button retryButton;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull TextView loadingDescription, @NonNull LinearLayout loadingOverlay,
      @NonNull ProgressBar loadingProgress, @NonNull TextView loadingTitle,
      @NonNull WebView mainWebView, @NonNull Button retryButton) {
    this.rootView = rootView;
    this.loadingDescription = loadingDescription;
    this.loadingOverlay = loadingOverlay;
    this.loadingProgress = loadingProgress;
    this.loadingTitle = loadingTitle;
    this.mainWebView = mainWebView;
    this.retryButton = retryButton;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root is left detached and the caller must add it to a
    // window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches afterwards if asked, so bind receives the inflated
    // root itself rather than the parent. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that
    // failed. Only the path where all six views are found returns from inside it.
    missingId: {
      id = R.id.loadingDescription;
      TextView loadingDescription = ViewBindings.findChildViewById(rootView, id);
      if (loadingDescription == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loadingTitle;
      TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitle == null) {
        break missingId;
      }

      id = R.id.mainWebView;
      WebView mainWebView = ViewBindings.findChildViewById(rootView, id);
      if (mainWebView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, loadingDescription, loadingOverlay,
          loadingProgress, loadingTitle, mainWebView, retryButton);
    }
    // Turns the numeric ID into its resource name for the message. For example, a missing retry
    // button leaves id equal to R.id.retryButton, and that entry's name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
