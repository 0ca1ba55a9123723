/*
 * Binds the main screen layout, whose root is a LinearLayout, to twelve typed child views. These
 * include a toolbar, a message list, a channel spinner, a message input with its send button, and
 * a card with text, progress and buttons. inflate builds the tree from R.layout.activity_main, and
 * bind resolves each child by id under that root. A binding is returned only if all twelve are
 * present; the first absent one stops the lookups and is reported in a NullPointerException. The
 * fields are public and final, so callers read views directly from one binding instead of
 * searching the tree again.
 */
package dev.cringe.nachtirc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import dev.cringe.nachtirc.R;

/**
 * Field names follow the ids, with snake_case ids turned into camelCase (button_send becomes
 * buttonSend) and camelCase ids such as buttonUpdateDismiss kept as they are.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonUpdateDismiss;

  @NonNull
  public final MaterialButton buttonUpdateDownload;

  @NonNull
  public final MaterialCardView cardUpdateAvailable;

  @NonNull
  public final EditText inputMessage;

  @NonNull
  public final ProgressBar progressUpdateDownload;

  /**
   * Typed as RecyclerView so callers can attach an adapter and layout manager without casting.
   */
  @NonNull
  public final RecyclerView recyclerMessages;

  /**
   * Typed as Spinner, the widget that holds the current channel selection for callers to read.
   */
  @NonNull
  public final Spinner spinnerChannel;

  @NonNull
  public final TextView textUpdateAvailable;

  @NonNull
  public final TextView textUpdateChangelog;

  @NonNull
  public final TextView textUpdateProgress;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Takes every view already resolved; the constructor checks nothing itself, so bind alone
   * guarantees the non-null fields.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonUpdateDismiss, @NonNull MaterialButton buttonUpdateDownload,
      @NonNull MaterialCardView cardUpdateAvailable, @NonNull EditText inputMessage,
      @NonNull ProgressBar progressUpdateDownload, @NonNull RecyclerView recyclerMessages,
      @NonNull Spinner spinnerChannel, @NonNull TextView textUpdateAvailable,
      @NonNull TextView textUpdateChangelog, @NonNull TextView textUpdateProgress,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonSend = buttonSend;
    this.buttonUpdateDismiss = buttonUpdateDismiss;
    this.buttonUpdateDownload = buttonUpdateDownload;
    this.cardUpdateAvailable = cardUpdateAvailable;
    this.inputMessage = inputMessage;
    this.progressUpdateDownload = progressUpdateDownload;
    this.recyclerMessages = recyclerMessages;
    this.spinnerChannel = spinnerChannel;
    this.textUpdateAvailable = textUpdateAvailable;
    this.textUpdateChangelog = textUpdateChangelog;
    this.textUpdateProgress = textUpdateProgress;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root passed to bind, so the binding and the view tree stay tied one-to-one.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the return value as the layout root, which bind needs; a
    // given parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here, because addView needs a real container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The twelve lookups run in a fixed order, and each first assigns id; e.g. if
    // cardUpdateAvailable is absent, the first three succeed, id holds R.id.cardUpdateAvailable,
    // and the block exits before input_message is tried.
    missingId: {
      id = R.id.button_send;
      // findChildViewById searches the views below rootView and returns null when no view there
      // has this id.
      MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.buttonUpdateDismiss;
      MaterialButton buttonUpdateDismiss = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdateDismiss == null) {
        break missingId;
      }

      id = R.id.buttonUpdateDownload;
      MaterialButton buttonUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdateDownload == null) {
        break missingId;
      }

      id = R.id.cardUpdateAvailable;
      MaterialCardView cardUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.input_message;
      EditText inputMessage = ViewBindings.findChildViewById(rootView, id);
      if (inputMessage == null) {
        break missingId;
      }

      id = R.id.progressUpdateDownload;
      ProgressBar progressUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdateDownload == null) {
        break missingId;
      }

      id = R.id.recycler_messages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.spinner_channel;
      Spinner spinnerChannel = ViewBindings.findChildViewById(rootView, id);
      if (spinnerChannel == null) {
        break missingId;
      }

      id = R.id.textUpdateAvailable;
      TextView textUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.textUpdateChangelog;
      TextView textUpdateChangelog = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateChangelog == null) {
        break missingId;
      }

      id = R.id.textUpdateProgress;
      TextView textUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateProgress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a LinearLayout, even when
      // every child was found.
      return new ActivityMainBinding((LinearLayout) rootView, buttonSend, buttonUpdateDismiss,
          buttonUpdateDownload, cardUpdateAvailable, inputMessage, progressUpdateDownload,
          recyclerMessages, spinnerChannel, textUpdateAvailable, textUpdateChangelog,
          textUpdateProgress, toolbar);
    }
    // Only reached by a break, so id is always the first missing view; its resource name replaces
    // the bare number in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
