/*
 * Two-button confirmation dialog built on the app's base dialog. The factory writes title, message
 * and button labels into both the fields and the fragment arguments. onCreateDialog reads them
 * back from the arguments, so a fragment rebuilt by the system after a configuration change shows
 * the same text. Each button dismisses the dialog first and then reports to confirmListener, if
 * one is set.
 */
package com.zalsavel.common.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import android.support.v7.app.AlertDialog;

public class NABConfirmDialog extends NABBaseDialog {
    private String title;
    private String positiveText;
    private String negativeText;
    /**
     * Called after the dialog is dismissed. It is a plain field, not kept in the arguments, so a
     * dialog recreated by the system has no listener until a caller sets it again.
     */
    public ConfirmListener confirmListener;
    private String message;

    /**
     * Values are kept in the fragment arguments, so build instances through this factory. A
     * no-argument instance has null title, message and button texts.
     */
    public static NABConfirmDialog newInstance(String title, String message,
            String positiveText, String negativeText) {
        NABConfirmDialog f = new NABConfirmDialog();

        f.title = title;
        f.message = message;
        f.positiveText = positiveText;
        f.negativeText = negativeText;

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveText", positiveText);
        args.putString("negativeText", negativeText);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments win over the fields. With no arguments, as for an instance made by the
        // no-argument constructor, the fields keep whatever they hold.
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
            positiveText = args.getString("positiveText");
            negativeText = args.getString("negativeText");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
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
