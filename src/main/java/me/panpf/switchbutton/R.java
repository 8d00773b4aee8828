package me.panpf.switchbutton;

public final class R {
    public static final class attr {
        public static final int frameDrawable = 2130903280;
        public static final int sliderDrawable = 2130903474;
        public static final int stateDrawable = 2130903484;
        public static final int stateMaskDrawable = 2130903485;
        public static final int withTextInterval = 2130903603;
    }
    public static final class drawable {
        public static final int selector_switch_slider = 2131165359;
        public static final int selector_switch_state = 2131165360;
        public static final int switch_frame = 2131165361;
        public static final int switch_slider_disable = 2131165364;
        public static final int switch_slider_normal = 2131165365;
        public static final int switch_state_disable = 2131165366;
        public static final int switch_state_mask = 2131165367;
        public static final int switch_state_normal = 2131165368;
    }
    public static final class styleable {
        public static final int[] SwitchButton = {
            2130903280, 2130903474, 2130903484, 2130903485,
            2130903603
        };
        public static final int SwitchButton_frameDrawable = 0;
        public static final int SwitchButton_sliderDrawable = 1;
        public static final int SwitchButton_stateDrawable = 2;
        public static final int SwitchButton_stateMaskDrawable = 3;
        public static final int SwitchButton_withTextInterval = 4;
    }
}
