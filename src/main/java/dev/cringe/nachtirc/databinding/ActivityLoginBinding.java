/*
 * Wraps the login layout's root LinearLayout together with typed references to its six child
 * views: two buttons, a password field, a progress bar and two text views. Callers then reach
 * these views without their own lookups. The inflate overloads build the view tree from
 * R.layout.activity_login and hand its root to bind. bind looks up each child by id and constructs
 * the binding only when all six are found. Otherwise it throws an exception naming the first id it
 * could not find.
 */
package dev.cringe.nachtirc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dev.cringe.nachtirc.R;

/**
 * The constructor is private and only bind calls it, so every field is non-null and fixed for the
 * binding's lifetime.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonLogin;

  @NonNull
  public final MaterialButton buttonOauth;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textTitle;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonLogin,
      @NonNull MaterialButton buttonOauth, @NonNull TextInputEditText inputPassword,
      @NonNull ProgressBar progress, @NonNull TextView textError, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonLogin = buttonLogin;
    this.buttonOauth = buttonOauth;
    this.inputPassword = inputPassword;
    this.progress = progress;
    this.textError = textError;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was given to bind, already cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached; attaching it is up to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, while a
    // non-null parent still supplies layout params; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores id before its lookup, so a break leaves id naming the view that was absent;
    // e.g. if button_oauth is missing, id equals R.id.button_oauth and the later lookups never
    // run.
    missingId: {
      id = R.id.button_login;
      MaterialButton buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.button_oauth;
      MaterialButton buttonOauth = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauth == null) {
        break missingId;
      }

      id = R.id.input_password;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.text_error;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityLoginBinding((LinearLayout) rootView, buttonLogin, buttonOauth,
          inputPassword, progress, textError, textTitle);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
