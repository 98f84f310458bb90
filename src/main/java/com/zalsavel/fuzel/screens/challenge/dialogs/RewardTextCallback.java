/*
 * Receives the challenge lookup started by ChallengeCompleteDialog and shows the reward credits of
 * the returned PFCollage in the dialog's reward text. Both done overloads cast their result and
 * pass it to one shared method.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

final class RewardTextCallback implements GetCallback {
    final ChallengeCompleteDialog dialog;

    RewardTextCallback(ChallengeCompleteDialog dialog) {
        this.dialog = dialog;
    }

    public final void done(Object o, Throwable throwable) {
        showRewardText((PFCollage) o);
    }

    public final void done(ParseObject parseObject, ParseException e) {
        showRewardText((PFCollage) parseObject);
    }

    private void showRewardText(PFCollage collage) {
        // Ignores a null result, and ignores a dialog that is no longer attached, since its views
        // and resources can't be used.
        if (collage == null || !this.dialog.isAdded()) {
            return;
        }
        int rewardAmt = collage.getRewardCredits();
        this.dialog.mRewardTextView.setText(this.dialog.getString(R.string.fmt_you_will_be_rewarded, rewardAmt));
    }
}
