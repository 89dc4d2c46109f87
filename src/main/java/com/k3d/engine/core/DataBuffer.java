/*
 * Holds triangle faces as native-order shorts in a direct buffer that GL can read; add writes each
 * face at count*3 so faces fill it in order, and getBuffer rewinds it before handing it out.
 */
package com.k3d.engine.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Triangle faces: three vertex indices each.
 */
public class DataBuffer {
    private ShortBuffer buffer;
    private int count = 0;

    public DataBuffer(int maxFaces) {
        // Room for at least one face, so maxFaces of 0 still allocates; each face is 3 indices of
        // 2 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(Math.max(maxFaces, 1) * 3 * 2);
        bb.order(ByteOrder.nativeOrder());
        buffer = bb.asShortBuffer();
    }

    public void add(int a, int b, int c) {
        buffer.position(count * 3);
        buffer.put((short) a);
        buffer.put((short) b);
        buffer.put((short) c);
        count++;
    }

    /** Number of faces. */
    public int size() {
        return count;
    }

    public ShortBuffer getBuffer() {
        buffer.position(0);
        return buffer;
    }

    public DataBuffer copy() {
        DataBuffer d = new DataBuffer(buffer.capacity() / 3);
        buffer.position(0);
        d.buffer.put(buffer);
        d.count = count;
        return d;
    }
}
