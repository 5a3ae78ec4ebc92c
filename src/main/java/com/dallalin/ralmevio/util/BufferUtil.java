/*
 * Builds direct NIO buffers in native byte order and refills them from arrays, reusing a buffer
 * when it is already large enough.
 */
package com.dallalin.ralmevio.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BufferUtil {
    public static FloatBuffer createFloatBuffer(int capacity) {
        // Four bytes per float, so capacity counts floats: 100 gives a 400-byte buffer that holds
        // 100 floats.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(capacity * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        return floatBuffer;
    }

    public static FloatBuffer fillFloatBuffer(FloatBuffer fb, float[] buf) {
        if (fb == null || fb.capacity() < buf.length) {
            // A missing or too small buffer is replaced by one of twice the array's length, for
            // example 12 floats for a 6-element array, which leaves room for later growth.
            fb = createFloatBuffer(buf.length * 2);
        } else {
            fb.clear();
        }
        fb.put(buf);
        // The position is rewound to 0 so readers start at the first value.
        fb.position(0);
        return fb;
    }

    public static ShortBuffer fillShortBuffer(ShortBuffer fb, short[] buf) {
        if (fb == null || fb.capacity() < buf.length) {
            fb = createShortBuffer(buf.length * 2);
        } else {
            fb.clear();
        }
        fb.put(buf);
        fb.position(0);
        return fb;
    }

    public static ShortBuffer createShortBuffer(int capacity) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(capacity * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        return shortBuffer;
    }

}
