package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

/**
 * Stand-in for the GL host of a wallpaper engine. It runs no GL thread: it keeps the renderer it
 * is given and whether the engine is paused, and the host (or a test) drives the renderer's GL
 * callbacks.
 */
public class GLWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends Engine {
        private Renderer renderer;
        private boolean paused;

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public boolean isPaused() {
            return paused;
        }

        public void onPause() {
            paused = true;
        }

        public void onResume() {
            paused = false;
        }

        @Override
        public void onDestroy() {
            renderer = null;
            super.onDestroy();
        }
    }
}
