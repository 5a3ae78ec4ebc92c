package jp.live2d;

/**
 * Stand-in for the Live2D engine's entry point (the engine is a renderer, not rebuilt here).
 * init() has nothing to prepare.
 */
public class Live2D {

    public static void init() {
    }
}
