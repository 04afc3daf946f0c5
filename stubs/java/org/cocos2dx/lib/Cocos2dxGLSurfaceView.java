// Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib): a focusable empty view with no
// renderer behind it, so onResume has nothing to restart.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void onResume() {
    }
}
