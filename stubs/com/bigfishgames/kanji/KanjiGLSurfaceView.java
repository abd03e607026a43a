// Stand-in for the Kanji engine's GL view (the engine is not rebuilt): a plain View that logs the user
// events the native game would get; its GL thread's processEvents does nothing.
package com.bigfishgames.kanji;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class KanjiGLSurfaceView extends View
{
    public static class GLThread
    {
        public void processEvents()
        {
        }
    }

    private final GLThread m_glThread = new GLThread();

    public KanjiGLSurfaceView(Context context)
    {
        super(context);
    }

    public void onUserEvent(int code)
    {
        Log.d("KanjiGLSurfaceView", "onUserEvent " + code);
    }

    public GLThread getGLThread()
    {
        return m_glThread;
    }
}
