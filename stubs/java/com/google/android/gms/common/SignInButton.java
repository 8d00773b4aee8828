// Stand-in for Google's sign-in button (sign-in service stand-in): a plain button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Google's extends FrameLayout, not Button.
 */
public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
