/*
 * Stores x, y, z float triples in a native-order direct buffer, addressed by vertex index times 3.
 * add appends at count, while put and the single-axis setters write at any index without changing
 * count.
 */
package com.k3d.engine.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
	private FloatBuffer buffer;
	private int count = 0;

    /**
     * Vertices with three components: x, y, and z.
     */
	public VertexBuffer(int maxFloats) {
		// maxFloats counts vertices: for example, 10 gives 10 × 3 floats × 4 bytes = 120 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(maxFloats * 3 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        buffer = byteBuffer.asFloatBuffer();
	}
	
	public VertexBuffer(FloatBuffer source, int count) {
		// Sized from source's limit in floats and filled from its current position, so duplicate
		// rewinds first to copy every float.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(source.limit() * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.buffer = byteBuffer.asFloatBuffer();
        this.buffer.put(source);
        this.count = count;
	}
	
	public Object clone() {
		return this.duplicate();
	}
	
	public int getCount() { return count; }
	
	/**
	 * Resets position and limit but keeps count, unlike release, which also sets count to 0.
	 */
	public void clear() {
		buffer.clear();
	}
	
	public float getX(int index) {
		buffer.position((index * 3)+0);
		return buffer.get();
	}
	
	public float getY(int index) {
		buffer.position((index * 3)+1);
		return buffer.get();
	}

	public void add(float x, float y, float z) {
		this.put(count, x, y, z);
		count++;
	}

	/**
	 * Writing past the buffer's capacity throws BufferOverflowException. Afterwards the position
	 * sits just after z.
	 */
	public void put(int index, float x, float y, float z) {
		buffer.position(index * 3);
        buffer.put(x);
        buffer.put(y);
        buffer.put(z);
	}

    public void putX(int index, float x) {
        buffer.position((index * 3) + 0);
        buffer.put(x);
    }

    public void putY(int index, float y) {
        buffer.position((index * 3) + 1);
        buffer.put(y);
    }
	
	public FloatBuffer getBuffer() {
		return buffer;
	}

	public int size() { return count; }

	/**
	 * Empties the list; it can be released more than once.
	 */
	public void release() {
		count = 0;
		buffer.clear();
	}
	
	public VertexBuffer duplicate() {
		this.buffer.position(0);
		return new VertexBuffer(this.buffer, this.getCount());
	}
}
