/*
 * Single-button error dialog that shows a message with an OK button; the button dismisses the
 * dialog and then calls errorListener, if set.
 */
package com.zalsavel.common.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsavel.fuzel.app.R;
import android.support.v7.app.AlertDialog;

public class NABErrorDialog extends NABBaseDialog {
    private String message;
    public ErrorListener errorListener;

    public static NABErrorDialog newInstance(String message) {
        NABErrorDialog f = new NABErrorDialog();

        // The message lives only in this field, not in the fragment arguments, so it exists only
        // on the instance built here.
        f.message = message;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment restored from saved state is dismissed at once; on such a recreated instance
        // the message field is null.
        if (savedInstanceState != null) {
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message).setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                        if (errorListener != null) {
                            errorListener.onOkClick();
                        }
                    }
                });
        return builder.create();
    }

    public interface ErrorListener {
        void onOkClick();
    }
}
