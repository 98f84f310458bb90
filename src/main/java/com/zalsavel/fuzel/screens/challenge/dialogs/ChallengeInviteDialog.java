/*
 * Shows a title-less invite dialog with an invite-friends button and an underlined done link. Both
 * controls forward to the public listener when one is set. The required challenge id comes from
 * the arguments bundle. onCreateView asks ChallengeManager for that challenge, and
 * CreditsAddedCallback writes the credits text once the result arrives. This dialog does not
 * dismiss itself on pause.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalsavel.fuzel.app.R;

import unnamed.ChallengeManager;

public class ChallengeInviteDialog extends DialogFragment {

    @Bind(R.id.txt_added_credits)
    TextView mAddedCreditsTextView;
    @Bind(R.id.txt_done)
    TextView mDoneTextView;
    String challengeId;

    /**
     * The id goes in the arguments so onCreate can read it back after the system recreates the
     * fragment.
     */
    public static ChallengeInviteDialog newInstance(String challengeId) {
        ChallengeInviteDialog dialog = new ChallengeInviteDialog();
        Bundle args = new Bundle();
        args.putString("challenge-id", challengeId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            challengeId = args.getString("challenge-id");
        }
        // Throws for a null or empty id, so a dialog built without newInstance fails here.
        if (TextUtils.isEmpty(challengeId)) {
            throw new IllegalStateException("Challenge id cannot be null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_challenge_invite, container, false);
        ButterKnife.bind(this, view);
        // Adds underlining to whatever paint flags the text view already has.
        mDoneTextView.setPaintFlags(mDoneTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Runs after ButterKnife.bind so mAddedCreditsTextView is set before the callback may
        // write to it.
        ChallengeManager.getInstance().getChallenge(challengeId, new CreditsAddedCallback(this));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, which is why
        // it is requested here on the freshly built dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @OnClick(R.id.btn_invite_friends)
    public void onButtonInviteClick() {
        if (listener != null) {
            listener.onInvite();
        }
    }

    @OnClick(R.id.txt_done)
    public void onDoneClick() {
        if (listener != null) {
            listener.onDone();
        }
    }

    public interface Listener {
        void onDone();

        void onInvite();
    }

    /**
     * While null, both onButtonInviteClick and onDoneClick do nothing.
     */
    public Listener listener;
}
