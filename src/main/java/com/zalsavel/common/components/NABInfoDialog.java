/*
 * One-button information dialog with a title and message. Its OK button dismisses the dialog and
 * then calls the listener inherited from the base dialog, if set.
 */
package com.zalsavel.common.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsavel.fuzel.app.R;
import android.support.v7.app.AlertDialog;

public class NABInfoDialog extends NABBaseDialog {
    private String title;
    private String message;

    /**
     * Title and message are kept in these fields and in the arguments, so instances must be
     * built through this factory.
     */
    public static NABInfoDialog newInstance(String title, String message) {
        NABInfoDialog f = new NABInfoDialog();

        f.title = title;
        f.message = message;

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fragment arguments are restored with the fragment, so a dialog rebuilt by the system
        // shows the same text.
        Bundle args = getArguments();
        if (args != null) {
            // The two-argument getString falls back to the field value when the key is missing or
            // maps to null.
            title = args.getString("title", title);
            message = args.getString("message", message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                        if (listener != null) {
                            listener.onDialogEvent();
                        }
                    }
                });
        return builder.create();
    }

}
