package com.dallalin.ralmevio.camera;

import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***
 * 图像采集的辅组类，用于处理图像的尺寸等
 *
 */
public class CameraHelper {

    private static CameraHelper instance = null;
    private SizeComparator sizeComparator = new SizeComparator();

    private CameraHelper() { }

    public static CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * 根据比例找到最合适的预览尺寸
     */
    public Size findPreviewSize(List<Size> sizes, float ratio, int minWidth) {
        // Sorts the caller's list in place by ascending width and returns the first size at least
        // minWidth wide that matches ratio. When none does, sizeIndex ends equal to sizes.size()
        // and the narrowest size is returned. An empty list throws IndexOutOfBoundsException.
        Size size = null;
        int sizeIndex = 0;
        Collections.sort(sizes, sizeComparator);
        for (Size s : sizes) {
            if (s.width >= minWidth && matchesAspect(s, ratio)) {
                size = s;
                break;
            }
            sizeIndex++;
        }
        size = sizes.get(sizeIndex != sizes.size() ? sizeIndex : 0);
        return size;
    }



    /**
     * 遍历支持的预览尺寸
     @param parameters 摄像机参数
     */
    public void printPreviewSizes(Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Size s = sizes.get(i);
        }
    }

    /**
     * 是否符合尺寸
     @param size Size类
     @param ratio The ratio.
     @return Whether or not the input size matches the required aspect ratio.
     */
    public boolean matchesAspect(Size size, float ratio) {
        // ratio is width divided by height. 1280x720 gives 1.778, which matches 16/9 but not 4/3
        // (1.333).
        float sizeRatio = (float) size.width / size.height;
        return Math.abs(sizeRatio - ratio) <= 0.03;
    }

    /**
     * 寻找图片的尺寸
     @param sizes
     @param ratio
     @param minWidth 最小宽度
     @return
     */
    public Size findPictureSize(List<Size> sizes, float ratio, int minWidth) {
        // Same selection and fallback as findPreviewSize, applied to picture sizes.
        Size size = null;
        // Find the smallest picture size with the required aspect ratio that
        // also reaches the minimum picture width.

        int sizeIndex = 0;
        Collections.sort(sizes, sizeComparator);
        for (Size s : sizes) {
            if (s.width >= minWidth && matchesAspect(s, ratio)) {
                size = s;
                break;
            }
            sizeIndex++;
        }
        // If we couldn't find a picture size with the required aspect ratio,
        // return the smallest picture size
        size = sizes.get(sizeIndex != sizes.size() ? sizeIndex : 0);
        return size;
    }

    /** 遍历支持的相片尺寸*/
    public void printPictureSizes(Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Size s = sizes.get(i);
        }
    }

    /** 
     * 获取支持的聚焦方式
     * @param camera 摄像机参数
     */ 
    public void printFocusModes(Parameters camera) { 
        camera.getSupportedFocusModes(); 
    }

    /**
     * Orders by width only. Sizes of equal width compare equal and, because Collections.sort is
     * stable, keep their listed order.
     */
    public class SizeComparator implements Comparator {
        public int compareSizes(Size lhs, Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else {
                return lhs.width > rhs.width ? 1 : -1;
            }
        }

        @Override
        public int compare(Object lhs, Object rsh) {
            return compareSizes((Size) lhs, (Size) rsh);
        }
    }
}
