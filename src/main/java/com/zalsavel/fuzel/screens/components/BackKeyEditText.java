/*
 * Reports back-key presses to a listener before the input method handles them, and can optionally
 * consume the back key at that stage instead of passing it on.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackKeyEditText extends EditText {

    private boolean backKeyPropagatable = true;
    private BackKeyListener backKeyListener;

    public BackKeyEditText(Context context) {
        super(context);
    }

    public BackKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener fires once per press, on the up event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backKeyListener != null) {
                backKeyListener.onBackKey();
            }
        }

        // With propagation off, both the down and up back events stop here, after the listener has
        // been told on the up event.
        if (backKeyPropagatable || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyPreIme(keyCode, event);
        } else {
            // When propagation is off, only the back key is consumed at this stage.
            return true;
        }
    }

    /**
     * Defaults to true; false makes onKeyPreIme consume the back key.
     */
    public void setBackKeyPropagatable(boolean backKeyPropagatable) {
        this.backKeyPropagatable = backKeyPropagatable;
    }

    public void setBackKeyListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    public interface BackKeyListener {
        public void onBackKey();
    }
}
