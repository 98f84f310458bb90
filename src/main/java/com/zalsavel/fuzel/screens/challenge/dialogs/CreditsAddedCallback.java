/*
 * Receives the challenge lookup started by ChallengeInviteDialog. When a PFCollage arrives while
 * the dialog is still attached, it writes that collage's reward credits into the added-credits
 * text. Both done overloads cast their result and share one display method.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

final class CreditsAddedCallback implements GetCallback {
    final ChallengeInviteDialog dialog;

    CreditsAddedCallback(ChallengeInviteDialog dialog) {
        this.dialog = dialog;
    }

    public final void done(Object o, Throwable throwable) {
        showCreditsAdded((PFCollage) o);
    }

    public final void done(ParseObject parseObject, ParseException e) {
        showCreditsAdded((PFCollage) parseObject);
    }

    private void showCreditsAdded(PFCollage collage) {
        // Stops on a null result or a detached dialog, since getString and the bound view both
        // need an attached fragment.
        if (collage == null || !this.dialog.isAdded()) {
            return;
        }
        int creditAmt = collage.getRewardCredits();
        this.dialog.mAddedCreditsTextView.setText(this.dialog.getString(R.string.fmt_credits_added, creditAmt));
    }
}
