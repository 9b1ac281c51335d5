package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the engine's GL view: a plain view that renders nothing.
 */
public class Cocos2dxGLSurfaceView extends View {
    private boolean multipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setMultipleTouchEnabled(boolean enabled) {
        // Stored only, unlike cocos2d-x, where it changes touch handling.
        multipleTouchEnabled = enabled;
    }
}
