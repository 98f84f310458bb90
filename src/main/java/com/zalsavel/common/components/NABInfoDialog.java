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
     * Title and message exist only in these fields, so instances must be built through this
     * factory.
     */
    public static NABInfoDialog newInstance(String title, String message) {
        NABInfoDialog f = new NABInfoDialog();

        f.title = title;
        f.message = message;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Dismisses first, then calls listener when one is set.
                        paramDialogInterface.dismiss();
                        if (listener != null) {
                            listener.onDialogEvent();
                        }
                    }
                });
        return builder.create();
    }

}
