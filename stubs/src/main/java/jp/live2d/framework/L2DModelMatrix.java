package jp.live2d.framework;

/**
 * Stand-in for the Live2D framework's model matrix: maps canvas units (y downward) to view units
 * (y upward) so the canvas is modelWidth wide with its middle at (modelCenterX, modelCenterY).
 */
public class L2DModelMatrix extends L2DMatrix44 {
    private final float width;
    private final float height;
    public float modelWidth = 2;
    public float modelCenterX = 0;
    public float modelCenterY = 0;

    public L2DModelMatrix(float width, float height) {
        this.width = width;
        this.height = height;
        update();
    }

    public void setWidth(float w) {
        modelWidth = w;
        update();
    }

    public void centerX(float x) {
        modelCenterX = x;
        update();
    }

    public void centerY(float y) {
        modelCenterY = y;
        update();
    }

    private void update() {
        float scale = modelWidth / width;
        identity();
        multTranslate(-width / 2, -height / 2);
        multScale(scale, -scale);
        multTranslate(modelCenterX, modelCenterY);
    }
}
