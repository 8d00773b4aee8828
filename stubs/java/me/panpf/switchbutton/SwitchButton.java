// Stand-in for the SwitchButton widget library, which no package registry serves: a plain Switch
// that the device card can check, label and enable.
package me.panpf.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchButton extends Switch {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
