package jp.live2d;

/**
 * Stand-in for the Live2D engine's entry point (the engine is a renderer, not rebuilt here).
 * init() only marks the engine ready.
 */
public class Live2D {
    private static boolean initialized = false;

    public static void init() {
        initialized = true;
    }
}
