package com;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Watches the activity's window insets and reports the on-screen keyboard's height, 0 when it is
 * hidden, each time that height changes.
 */
public class KeyboardProvider {
    public interface KeyboardListener {
        void onHeightChanged(int height);
    }

    private final Activity m_activity;
    private KeyboardListener m_listener = null;
    private int m_height = 0;

    public KeyboardProvider(Activity activity) {
        m_activity = activity;
    }

    public KeyboardProvider init() {
        m_activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Before API 30 the keyboard is the part of the system window inset beyond the
                // stable one.
                int height = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.ime()).bottom :
                        Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom());
                if(height != m_height) {
                    m_height = height;
                    if(m_listener != null)
                        m_listener.onHeightChanged(height);
                }
                return v.onApplyWindowInsets(insets);
            }
        });
        return this;
    }

    public void setListener(KeyboardListener listener) {
        m_listener = listener;
    }
}
