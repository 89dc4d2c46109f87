/*
 * Lets a SceneNode hold other nodes in its inherited children list. Adding a child links its
 * parent and render context. Removing one first removes its ContainerNode descendants, then
 * unlinks, destroys, releases and recycles it into NodePool. Copies are deep over the child tree
 * but share the MeshBuffer, and getUserData and getScale return the parent and the depth field.
 */
package com.k3d.engine.scene;

import com.k3d.engine.core.DataBuffer;
import com.k3d.engine.core.MeshBuffer;
import com.k3d.engine.core.ModelData;
import com.k3d.engine.pool.NodePool;
import com.k3d.engine.scene2.Node;

import java.util.ArrayList;

public class ContainerNode extends SceneNode implements Node {

    @Override
    public Object getUserData() {

        return super.getParent();
    }

    @Override
    public Object clone() {
        return copyNode();
    }

    @Override
    public SceneNode copy() {
        return copyNode();
    }

    public ContainerNode() {
        super(0, 0, false, false, false);
    }

    public ContainerNode(int maxVertices, int maxFaces) {
        super(maxVertices, maxFaces, true, true, true);
    }

    public ContainerNode(ModelData shape, DataBuffer buffer, MeshBuffer mesh) {
        super(shape, buffer, mesh);
    }

    /**
     * Appends, so the new child gets the last index and TouchDispatcher's back-to-front loops
     * reach it first. It takes this node's current render context, which is null until one is set,
     * and it stays in any earlier parent's list.
     */
    public void addChild(SceneNode child) {
        children.add(child);
        child.setParent(this);
        child.setRenderContext(getRenderContext());
    }

    public void insertChild(SceneNode child, int index) {
        children.add(index, child);

        child.setParent(this);
        child.setRenderContext(getRenderContext());
    }

    /**
     * Removes child from whichever node its parent field names, not necessarily this one. It
     * returns false when the child has no parent or is not in that list, but its descendants have
     * already been torn down by then.
     */
    @Override
    public boolean removeChild(SceneNode child) {
        if (child.children.size() > 0) {
            // Walks backwards so each removal shifts only entries already visited; only
            // ContainerNode grandchildren are removed, and other kinds stay in the list.
            for (int i = child.children.size() - 1; i >= 0; --i) {
                SceneNode cnode = child.children.get(i);
                if (cnode instanceof ContainerNode) {
                    removeChild(cnode);
                }
            }
        }
        boolean removed = false;
        if (child.getParent() == null) {
            removed = false;
        } else {
            removed = child.getParent().getChildren().remove(child);
        }
        if (removed) {
            // The parent is cleared before destroy because releaseAll calls
            // getParent().removeChild(this) while a parent is set.
            child.setParent(null);
            child.setRenderContext(null);
            child.destroy();
            child.releaseResources();
            child.clearDelegate();
            NodePool.recycle(child);

        }
        return removed;
    }

    /**
     * Removes by position; an out-of-range index throws before anything is torn down. The returned
     * node has already been destroyed and recycled.
     */
    public SceneNode removeChildAt(int index) {
        SceneNode child = children.remove(index);
        if (child.children.size() > 0) {
            for (int i = child.children.size() - 1; i >= 0; --i) {
                SceneNode cnode = child.children.get(i);
                if (cnode instanceof ContainerNode) {
                    removeChild(cnode);
                }
            }
        }
        if (child != null) {
            child.setParent(null);
            child.setRenderContext(null);
            child.destroy();
            child.releaseResources();
            child.clearDelegate();
            NodePool.recycle(child);
        }
        return child;
    }

    @Override
    public SceneNode getChild(int index) {
        return children.get(index);
    }

    /**
     * With no parent, removeChild(this) unlinks nothing but still removes this node's
     * ContainerNode children, and destroy then frees the node itself.
     */
    @Override
    public void attachToParent() {
        if (getParent() == null) {
            removeChild(this);
            destroy();
        } else {
            getParent().removeChild(this);
        }
    }

    @Override
    public int indexOf(final SceneNode child) {
        return children.indexOf(child);
    }

    @Override
    public int getSize() {
        return children.size();
    }

    public ArrayList<SceneNode> getChildren2() {
        return children;
    }

    /**
     * The three-argument constructor sets up no camera, so the projection and view matrices are
     * cloned here. The copy gets an id of its own, and position, rotation and scale go field by
     * field into the copy's own vectors.
     */
    public ContainerNode copyNode() {
        ModelData sourceShape = shape.copy();
        DataBuffer sourceBuffer = buffer.copy();

        ContainerNode result = new ContainerNode(sourceShape, sourceBuffer, mesh);
        result.projectionMatrix = projectionMatrix.clone();
        result.viewMatrix = viewMatrix.clone();
        result.getPosition().x = getPosition().x;
        result.getPosition().y = getPosition().y;
        result.getPosition().z = getPosition().z;

        result.getRotation().x = getRotation().x;
        result.getRotation().y = getRotation().y;
        result.getRotation().z = getRotation().z;

        result.getScale2().x = getScale2().x;
        result.getScale2().y = getScale2().y;
        result.getScale2().z = getScale2().z;

        // Each child is copied too, so the two trees share no node.
        for (int i = 0; i < getSize(); i++) {
            result.addChild(getChild(i).copy());
        }

        return result;
    }

    @Override
    public float[] getMatrix() {
        return localMatrix;
    }

    @Override
    public float getScale() {

        return depth;
    }

    @Override
    public float[] getTransform() {
        return normalMatrix;
    }

    /**
     * Reads nodeVisible, which starts false and is separate from the visible flag that isVisible2
     * returns and touch dispatch checks.
     */
    @Override
    public boolean isVisible() {
        return nodeVisible;
    }

    @Override
    public ArrayList<SceneNode> getChildren() {
        return children;
    }
}
