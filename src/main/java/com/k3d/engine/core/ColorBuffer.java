/*
 * Stores RGBA colors as four bytes each in a native-order byte buffer. count records how many
 * colors addColor has appended, while putColor writes at any index without changing it.
 */
package com.k3d.engine.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorBuffer {

	private ByteBuffer buffer;
	private int count;

    public ColorBuffer(int numColors) {
        buffer = ByteBuffer.allocateDirect(numColors * 4);
        buffer.order(ByteOrder.nativeOrder());
    }

	/**
	 * Copies from source's current position to its limit, so duplicate rewinds the source first to
	 * copy every byte.
	 */
	public ColorBuffer(ByteBuffer source, int count) {
		this.buffer = ByteBuffer.allocate(source.limit());
		this.buffer.put(source);
		this.count = count;
	}
	
	public Object clone() {
		return this.duplicate();
	}
	
	public int getCount() { return count; }
	
	public void reset() {
		buffer.clear();
		count = 0;
	}

	public void addColor(short r, short g, short b, short a) {
		this.putColor(count, r, g, b, a);
		count++;
	};

    public void putColor(int index, short r, short g, short b, short a) {
        buffer.position(index * 4);
        // The cast keeps the low 8 bits, so a component of 255 is stored as the byte 0xFF.
        buffer.put((byte) r);
        buffer.put((byte) g);
        buffer.put((byte) b);
        buffer.put((byte) a);
    }
	
	public ColorBuffer duplicate() {
		this.buffer.position(0);
		return new ColorBuffer(this.buffer, this.getCount());
	}
}
