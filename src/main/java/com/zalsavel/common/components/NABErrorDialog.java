package com.zalsavel.common.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.AppResources.StringIds;
import unnamed.ef;

public class NABErrorDialog extends NABBaseDialog {
    private String message;
    public ErrorListener errorListener;

    public static NABErrorDialog newInstance(String message) {
        NABErrorDialog f = new NABErrorDialog();

        f.message = message;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When rebuilt from saved state the dialog dismisses itself. message is set only by
        // newInstance, and nothing here saves it.
        if (savedInstanceState != null) {
            dismiss();
        }
        ef.a builder = new ef.a(getActivity());

        builder.b(message).a(
                StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Dismisses before calling errorListener, which may be null.
                        paramDialogInterface.dismiss();
                        if (errorListener != null) {
                            errorListener.onOkClick();
                        }
                    }
                });
        return builder.a();
    }

    public interface ErrorListener {
        void onOkClick();
    }
}
