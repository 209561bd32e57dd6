/*
 * Part of the host (Robolectric stands in for the TV): a SurfaceView whose holder has a valid
 * surface, and whose callbacks hear surfaceCreated and surfaceChanged once the view is attached,
 * and surfaceChanged again whenever its size changes.
 */
package tv.pelbevex.host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowTvSurfaceView extends ShadowSurfaceView {
    private final ValidSurfaceHolder holder = new ValidSurfaceHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // This shadow always passes RGBA_8888, while Android's SurfaceView passes the format
        // requested through its holder.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
        realView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, right - left, bottom - top);
            }
        });
    }

    static class ValidSurfaceHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }
    }
}
