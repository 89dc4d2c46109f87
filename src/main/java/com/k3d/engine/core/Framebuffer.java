/*
 * Plain record for one framebuffer: its size, texture id, the GL buffer ids and the key it is
 * stored under.
 */
package com.k3d.engine.core;

public class Framebuffer {
	public int width;
	public int height;
	public int textureId;
	public int[] buffers;
	public String name;

	public Framebuffer(
		int width,
		int height,
		int textureId,
		int[] buffers,
		String name
	){
		this.width = width;
		this.height = height;
		this.textureId = textureId;
		this.buffers = buffers;
		this.name = name;
	}
}
