/*
 * Interface for a scene node's position, scale, visibility, user data and matrices, and for its
 * SceneNode children, which can be read by index, found with indexOf, or removed.
 */
package com.k3d.engine.scene2;

import com.k3d.engine.scene.SceneNode;

import java.util.ArrayList;

public interface Node {
	public float getX();
	public float getY();
	public float getScale();
	
	public boolean isVisible();
	public Object getUserData();

	public float[] getMatrix();
	public float[] getTransform();
	

	public ArrayList<SceneNode> getChildren();
	public SceneNode getChild(int index);
	public int getSize();
	public boolean removeChild(SceneNode sceneNode);
	public int indexOf(SceneNode child);
}
