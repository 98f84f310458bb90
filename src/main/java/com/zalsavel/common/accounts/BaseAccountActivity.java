/*
 * Builds the account dialogs in code, starts each login, and routes login results from the app's
 * event bus back to this screen. startLogin marks a login as pending, closes the dialog and shows
 * the loading overlay. The bus listener checks that pending flag to tell this screen's own logins
 * from others, and whichever path finishes a login clears it once. The listener is registered in
 * onCreate and unregistered in onDestroy, so results reach the screen only while it exists.
 */
package com.zalsavel.common.accounts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseFacebookActivity;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.fuzel.app.R;

import unnamed.AccountManager;
import unnamed.EmailSignUpCallback;
import unnamed.LoginCallback;
import unnamed.LoginCancelledEvent;
import unnamed.LoginErrorEvent;
import unnamed.LoginSuccessEvent;

/**
 * Base of the screens that know the user's Parse account. It shows the sign-in and sign-up
 * dialogs (Facebook, Twitter, or email and password), follows the login results on the event bus
 * and tells the screen when the user signed in or out. A screen that needs an account asks for a
 * sign-in when it opens, and closes if the user declines.
 */
public abstract class BaseAccountActivity extends BaseFacebookActivity {
    private static final String TAG = "BaseAccountActivity";

    /**
     * True from the moment this screen starts a login until its result is handled.
     */
    private boolean loginPending;

    /**
     * The only account dialog showing, or null; startLogin and onDestroy dismiss and clear it.
     */
    private AlertDialog accountDialog;

    /**
     * Otto only finds the handlers a registered object's own class declares, so the screen
     * listens through this object.
     */
    private final Object loginListener = new Object() {
        @Subscribe
        public void onLoginSuccess(LoginSuccessEvent event) {
            // A success this screen did not start, or one arriving after finishLogin already ended
            // the pending login, goes straight to onUserLoggedIn and skips the onLoggedIn step.
            if (loginPending) {
                onLoggedIn(event.user);
            } else {
                onUserLoggedIn(event.user);
            }
        }

        @Subscribe
        public void onLoginError(LoginErrorEvent event) {
            // Errors of logins this screen did not start are ignored here.
            if (loginPending) {
                loginPending = false;
                hideLoading();
                // event.error may be null; the concatenation then logs "null", and the dialog gets
                // a null message.
                Crashlytics.log(Log.WARN, TAG, "Login failed: " + event.error);
                // A screen that needs an account asks again once the error is read
                showErrorMessage(event.error != null ? event.error.getMessage() : null, new NABErrorDialog.ErrorListener() {
                    @Override
                    public void onOkClick() {
                        // Checked again when OK is pressed, because the user may have signed in
                        // while the error showed.
                        if (isLoginRequired() && !AccountManager.isLoggedIn()) {
                            showSignInDialog();
                        }
                    }
                });
            }
        }

        @Subscribe
        public void onLoginCancelled(LoginCancelledEvent event) {
            if (loginPending) {
                loginPending = false;
                hideLoading();
                // The screen closes only when it needs an account and none is signed in.
                closeIfLoginRequired();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the sign-in dialog can open, so any login started from it has a
        // listener for its result.
        BaseNABApp.getEventBus().register(loginListener);
        if (isLoginRequired() && !AccountManager.isLoggedIn()) {
            showSignInDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no late event reaches a destroyed screen; the dialog is dismissed
        // so its window does not outlive the activity.
        BaseNABApp.getEventBus().unregister(loginListener);
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        super.onDestroy();
    }

    /**
     * The Facebook login that ParseFacebookUtils started comes back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super has already passed the result to the shared Facebook callback manager; Parse needs
        // the same result to finish its own Facebook login.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the screen can only be used signed in.
     */
    protected boolean isLoginRequired() {
        // Subclasses that work signed out return false, which stops the automatic sign-in dialog
        // and the closing on cancel or failure.
        return true;
    }

    /* Hooks */

    /**
     * A login this screen started has succeeded. A screen with more to load first does it here
     * and calls finishLogin when done.
     */
    public void onLoggedIn(ParseUser user) {
        // By default the login ends at once; an override that defers must call finishLogin, or the
        // loading overlay stays.
        finishLogin(true);
    }

    /**
     * Ends the login this screen started; once only, when several steps report back.
     */
    protected void finishLogin(boolean success) {
        // Makes repeat calls no-ops, so several steps can each report the end and only the first
        // counts.
        if (!loginPending) {
            return;
        }
        loginPending = false;
        hideLoading();
        if (success) {
            // Passes the current Parse user, not the user from the event that started onLoggedIn.
            onUserLoggedIn(ParseUser.getCurrentUser());
        } else {
            closeIfLoginRequired();
        }
    }

    public void onUserLoggedIn(ParseUser user) {
    }

    public void onUserLoggedOut(ParseUser user) {
    }

    public void logOut() {
        // Read before the log-out so onUserLoggedOut gets the account that was current until then.
        ParseUser user = ParseUser.getCurrentUser();
        AccountManager.logOut();
        onUserLoggedOut(user);
    }

    private void closeIfLoginRequired() {
        if (isLoginRequired() && !AccountManager.isLoggedIn()) {
            finish();
        }
    }

    /* Dialogs */

    public void showSignInDialog() {
        // The form and its fields are built anew for each dialog, so nothing typed carries over.
        LinearLayout form = newForm();
        final EditText email = newField(form, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = newField(form, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newButton(form, R.string.sign_in_with_facebook, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called before the login call so the pending flag is already set if its result
                // arrives at once.
                startLogin();
                AccountManager.logInWithFacebook(BaseAccountActivity.this);
            }
        });
        newButton(form, R.string.sign_in_with_twitter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
                AccountManager.logInWithTwitter(BaseAccountActivity.this);
            }
        });

        // showAccountDialog adds Cancel and the cancel handling to this builder.
        showAccountDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in)
                .setView(form)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin();
                        // Only the email is trimmed; spaces in the password are kept as typed.
                        ParseUser.logInInBackground(email.getText().toString().trim(),
                                password.getText().toString(), new LoginCallback());
                    }
                })
                .setNeutralButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new dialog replaces this one through showAccountDialog.
                        showSignUpDialog();
                    }
                }));
    }

    /**
     * An account with an email address as its user name.
     */
    public void showSignUpDialog() {
        LinearLayout form = newForm();
        final EditText email = newField(form, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = newField(form, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        showAccountDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.sign_up)
                .setView(form)
                .setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin();
                        String address = email.getText().toString().trim();
                        ParseUser user = new ParseUser();
                        user.setUsername(address);
                        user.setEmail(address);
                        user.setPassword(password.getText().toString());
                        user.signUpInBackground(new EmailSignUpCallback());
                    }
                })
                .setNeutralButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSignInDialog();
                    }
                }));
    }

    /**
     * Tells why a sign-in is needed and offers it.
     */
    public void showSignInRequiredDialog() {
        // A message and a sign-in button only; the sign-in button leads to the full sign-in form.
        showAccountDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in)
                .setMessage(R.string.sign_in_required_detailed)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSignInDialog();
                    }
                }));
    }

    /**
     * Shows one account dialog at a time; Cancel, or Back, closes a screen that needs an account.
     */
    private void showAccountDialog(AlertDialog.Builder builder) {
        // Showing a dialog on a finishing activity would fail, so nothing is shown.
        if (isFinishing()) {
            return;
        }
        if (accountDialog != null) {
            // dismiss does not fire the cancel listener, so replacing a dialog, or startLogin
            // closing it, never closes the screen.
            accountDialog.dismiss();
        }
        accountDialog = builder
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeIfLoginRequired();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog cancels it, with the same effect as
                        // the Cancel button.
                        closeIfLoginRequired();
                    }
                })
                .show();
    }

    private void startLogin() {
        // Stays true until finishLogin, an error or a cancel clears it.
        loginPending = true;
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        // Hidden again by finishLogin, onLoginError or onLoginCancelled.
        showLoadingResource(R.string.loading);
    }

    private LinearLayout newForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 24dp in pixels, for example 48 at a density of 2.0; the top gets half of it, 24, and the
        // bottom none.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        form.setPadding(padding, padding / 2, padding, 0);
        return form;
    }

    private EditText newField(LinearLayout form, int hintId, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hintId);
        field.setInputType(inputType);
        field.setSingleLine(true);
        // Views stack in the order they are added: email, password, then any buttons.
        form.addView(field);
        return field;
    }

    private void newButton(LinearLayout form, int textId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(listener);
        form.addView(button);
    }
}
