package com.zalsavel.common.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import android.support.v7.app.AlertDialog;

/**
 * Two-button confirmation dialog. The result goes to confirmListener, which may be left null.
 */
public class NABConfirmDialog extends NABBaseDialog {
    private String title;
    private String positiveText;
    private String negativeText;
    public ConfirmListener confirmListener;
    private String message;

    /**
     * Values live only in these plain fields, so build instances through this factory. A
     * no-argument instance has null title, message and button texts.
     */
    public static NABConfirmDialog newInstance(String title, String message,
            String positiveText, String negativeText) {
        NABConfirmDialog f = new NABConfirmDialog();

        f.title = title;
        f.message = message;
        f.positiveText = positiveText;
        f.negativeText = negativeText;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Each button dismisses before notifying, so the listener runs with the
                        // dialog already closing.
                        paramDialogInterface.dismiss();
                        if (confirmListener != null) {
                            confirmListener.onPositiveClick();
                        }
                    }
                }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                        if (confirmListener != null) {
                            confirmListener.onNegativeClick();
                        }
                    }
                });
        return builder.create();
    }

    public interface ConfirmListener {
        void onPositiveClick();

        void onNegativeClick();
    }

}
