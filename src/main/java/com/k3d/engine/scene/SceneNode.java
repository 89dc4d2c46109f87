/*
 * Base node of the scene tree: it owns a ModelData shape, data and mesh buffers, GL buffer ids, a
 * position, rotation and scale, and many public flags read by touch and render code. The sized
 * constructor builds a perspective projection and a view looking at the origin from the positive z
 * axis. The sharing constructor leaves both to the caller, as copy does. Transform setters call
 * markDirty to flag the node and its subtree. Teardown runs destroy, then releaseAll, which frees
 * shape arrays, mesh, textures and GL buffers and nulls the transform vectors and most matrices.
 */
package com.k3d.engine.scene;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.DataBuffer;
import com.k3d.engine.core.MeshBuffer;
import com.k3d.engine.core.ModelData;
import com.k3d.engine.core.RenderState;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.scene2.Node;
import com.k3d.engine.vos.Coords;
import com.k3d.engine.vos.RenderType;
import com.k3d.engine.vos.Vec3f;
import com.k3d.engine.vos.Vec3s;

import java.util.ArrayList;

/**
 * Base drawable node: holds shape, GL buffer ids, transform and touch state. Each node built,
 * copies too, gets a unique id from the static counter.
 */
public class SceneNode extends TouchHandler {

    /**
     * Each constructor increments this and uses the new value as the node's id, so the first node
     * gets id 1.
     */
    public static int idCounter = 0;
    /** The id the next node built will get. */
    public static int nextId = 1;

    private RenderType renderType = RenderType.TRIANGLES;
    private boolean visible = true;
    private boolean enabled = true;

    private boolean selected = false;

    private boolean touchable = false;

    /**
     * isEnabled reports this flag, not the enabled field.
     */
    private boolean active = true;

    private boolean dirty = true;
    private boolean locked = false;
    private boolean hidden = false;

    private boolean clickable = true;
    private Vec3f position = new Vec3f(0, 0, 0);
    private Vec3f rotation = new Vec3f(0, 0, 0);
    private Vec3f scale = new Vec3f(1.0f, 1.0f, 1.0f);

    private Vec3s color = new Vec3s();
    protected ModelData shape;

    protected DataBuffer buffer;
    protected MeshBuffer mesh;
    private float lineWidth = 3;

    private boolean blend = true;

    private float alpha = 1.0f;

    private boolean depthTest = false;

    /**
     * Set by ContainerNode.addChild and insertChild, and cleared when the node is removed.
     */
    private Node parent;

    private String name;
    public int frameIndex;
    public int layer;
    public String soundPath;
    public boolean received;
    public boolean pressed;
    public boolean released;
    public PointF point;
    /** Offset the render-to-texture pass draws the node along, in px. */
    public PointF pivot;
    /** Clip area of a scroll view, and content clipped to its parent's rectangle. */
    public boolean clipArea;
    public boolean clipToParent;

    /**
     * Copied from the parent when the node is added, and cleared on removal.
     */
    private Renderer renderContext;
    /**
     * Live list that ContainerNode adds to and removes from directly; markDirty walks it to reach
     * descendants.
     */
    public ArrayList<SceneNode> children = new ArrayList<SceneNode>();

    protected boolean needsUpdate = false;

    public float scaleWidth = 0;
    public float scaleHeight = 0;
    public float pivotX = 0;
    public float pivotY = 0;

    public int frameCount;
    public int vertexCount;
    public int normalCount;
    public int uvCount;
    public int indexCount;
    public int textureWidth;
    public int textureHeight;
    public int colorIndex;
    public int textureId;
    public int lastIndex;

    /**
     * shiftVertices uploads the moved vertices into the buffer named by vertexBufferId.
     */
    public int vertexBufferId = -1;
    public int normalBufferId = -1;
    public int uvBufferId = -1;
    public int indexBufferId = -1;

    public float[] worldMatrix = new float[16];
    public float[] modelMatrix = new float[16];
    public float[] localMatrix = new float[16];
    public float[] viewMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float[] mvpMatrix = new float[16];
    public float[] normalMatrix = new float[16];

    public float[] tempMatrixQ = new float[16];
    public float[] tempMatrixR = new float[16];
    public float[] tempMatrixS = new float[16];

    public Coords vertexCacheU;
    public Coords vertexCacheV;
    public Coords vertexCacheW;
    public Coords vertexCacheX;

    public boolean hasTexture = false;

    public float depth;
    public boolean customFlag = false;
    public boolean hasSound = false;
    public float opacity = 1.0f;
    public boolean touchEnabled = false;
    public boolean blocksTouch = false;


    public int id;

    public boolean pressStarted = false;
    public boolean hoverFlag = false;
    /**
     * Starts true, so markDirty on a fresh node returns at once without visiting children until
     * something clears this flag.
     */
    public boolean transformDirty = true;
    public boolean hasTextureKey = false;
    public String textureKey = null;
    public String textureName;
    public int repeatCount = 1;

    public boolean extraFlag = false;
    public boolean nodeVisible = false;
    public boolean optionFlag = false;

    /**
     * Field initializers run before the constructor body, so the sized constructor always builds
     * its camera with this at 1.0.
     */
    public float sizeFactor = 1.0f;
    public boolean stateFlag = false;
    public boolean pressedFlag = false;
    public SurfaceTexture surfaceTexture;
    public int bufferMode = RenderState.DEFAULT_MODE;
    public int drawMode = 1;
    /**
     * When false, destroy and releaseAll leave textureName and textureKey loaded in the texture
     * manager.
     */
    public boolean autoRelease = true;

    @Override
    public Object clone() {
        return copy();
    }

    public SceneNode(int maxVertices, int maxFaces, Boolean useUvs, Boolean useNormals, Boolean useColors) {
        idCounter++;
        id = idCounter;
        nextId = idCounter + 1;
        shape = new ModelData(maxVertices, useUvs, useNormals, useColors);
        buffer = new DataBuffer(maxFaces);
        mesh = new MeshBuffer();


        // Worked example: with Renderer.baseSize at 512, ratio is 1 and half is 0.5. The frustum
        // then spans x from -0.5·aspect to 0.5·aspect and y from -0.5 to 0.5 at a near plane of
        // 0.5, with far at 100.
        float ratio = Renderer.baseSize / 512.0f;
        float far = 100.0f;

        float half = ratio * sizeFactor / 2;

        Matrix.frustumM(projectionMatrix, 0, -Engine.getConfig().aspect * half, Engine.getConfig().aspect * half, -1 * half, 1 * half, half * 1 * sizeFactor, far);

        // The eye sits at (0, 0, ratio·sizeFactor) looking at the origin with y up. With ratio 1,
        // the z = 0 plane shows y from -1 to 1, since the near plane is halfway to it.
        Matrix.setLookAtM(viewMatrix, 0,
                0.0f, 0.0f, ratio * sizeFactor,
                0.0f, 0.0f, 0f,
                0.0f, 1.0f, 0.0f
        );

    }

    /**
     * Shares the objects passed in and does no camera setup, so the matrices stay all zeros until
     * the caller copies them in; the node gets an id of its own.
     */
    public SceneNode(ModelData shape, DataBuffer buffer, MeshBuffer mesh) {
        idCounter++;
        id = idCounter;
        nextId = idCounter + 1;
        this.shape = shape;
        this.buffer = buffer;
        this.mesh = mesh;
    }

    public ModelData getShape() {
        return shape;
    }

    /**
     * Moves every vertex by (0.5 - anchorX) times the pivot in pixels and re-uploads the buffer. For
     * example, anchorX = 0 with a 100 px pivotX moves x by +50.
     */
    public void shiftVertices(float anchorX, float anchorY) {

        // This local vertexCount shadows the public field of the same name, which stays unchanged.
        int vertexCount = getShape().getVertices().size();
        // pivotX and pivotY are converted from pixels to scene units first. An anchor of 0.5
        // leaves vertices in place, while anchorX = 1 with a 100 px pivotX moves x by -50 px worth
        // of units.
        float unitWidth = ColorBuffers.toUnits(pivotX);
        float unitHeight = ColorBuffers.toUnits(pivotY);
        for (int i = 0; i < vertexCount; i++) {
            float x = getShape().getVertices().getX(i);
            getShape().getVertices().putX(i, x + (0.5f - anchorX) * unitWidth);

            float y = getShape().getVertices().getY(i);
            getShape().getVertices().putY(i, y + (0.5f - anchorY) * unitHeight);
        }
        RenderState.uploadBuffer(getShape().getVertices().getBuffer(), 4, GLES20.GL_ARRAY_BUFFER, vertexBufferId);

    }

    public DataBuffer getBuffer() {
        return buffer;
    }

    public MeshBuffer getMesh() {
        return mesh;
    }


    public boolean isVisible2() {
        return visible;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }


    public boolean isSelected() {
        return selected;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isTouchable() {
        return touchable;
    }


    public boolean isEnabled() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public boolean isLoaded() {
        return shape.isReady();
    }

    /**
     * Can run after destroy, which has already called releaseAll, so anything released here must
     * tolerate being released twice (the GL buffer ids are reset after the first).
     */
    public void releaseResources() {
        releaseAll();
    }

    /**
     * Frees the current shape's four arrays, then replaces the shape with an empty one sized for
     * maxVertices with UVs, normals and colors on. The GL buffer ids and the mesh are left as they
     * are.
     */
    public void reloadShape(int maxVertices) {
        releaseBuffers();
        shape = new ModelData(maxVertices, true, true, true);
    }

    /**
     * Frees only the vertex, normal, UV and index arrays of the shape. Unlike releaseAll, it keeps
     * the mesh, textures, GL buffers, parent link and transform.
     */
    public void releaseBuffers() {

        if (getShape().getVertices() != null) {
            getShape().getVertices().release();
        }

        if (getShape().getNormals() != null) {
            getShape().getNormals().release();
        }

        if (getShape().getUvs() != null) {
            getShape().getUvs().release();
        }

        if (getShape().getIndices() != null) {
            getShape().getIndices().release();
        }

    }


    /**
     * Afterwards position, rotation, scale, color and every matrix but worldMatrix are null, so
     * transform getters, setters and copy throw NullPointerException on this node.
     */
    public void releaseAll() {
        if (getShape().getVertices() != null) {
            getShape().getVertices().release();
        }
        if (getShape().getNormals() != null) {
            getShape().getNormals().release();
        }
        if (getShape().getUvs() != null) {
            getShape().getUvs().release();
        }
        if (getShape().getIndices() != null) {
            getShape().getIndices().release();
        }

        if (mesh != null) {
            mesh.release();
        }
        // With a parent set, this re-enters the parent's removeChild; ContainerNode clears the
        // parent before calling destroy, so this branch is skipped on that path.
        if (getParent() != null) {
            getParent().removeChild(this);
        }

        // Clearing hasTexture here keeps the same check in destroy from unloading the texture a
        // second time.
        if (hasTexture && autoRelease) {
            Engine.getTextureManager().unloadTexture(textureName);
            hasTexture = false;
        }
        // A buffer id of -1 means nothing was allocated. Ids are reset after deletion, so a
        // second call deletes nothing.
        int[] buffers = new int[1];

        if (vertexBufferId != -1) {
            buffers[0] = vertexBufferId;
            GLES20.glDeleteBuffers(1, buffers, 0);
        }
        if (uvBufferId != -1) {
            buffers[0] = uvBufferId;
            GLES20.glDeleteBuffers(1, buffers, 0);
        }
        if (indexBufferId != -1) {
            buffers[0] = indexBufferId;
            GLES20.glDeleteBuffers(1, buffers, 0);
        }
        if (normalBufferId != -1) {
            buffers[0] = normalBufferId;
            GLES20.glDeleteBuffers(1, buffers, 0);
        }
        vertexBufferId = uvBufferId = indexBufferId = normalBufferId = -1;
        position = null;
        rotation = null;
        scale = null;
        color = null;
        modelMatrix = null;
        localMatrix = null;
        viewMatrix = null;
        projectionMatrix = null;
        mvpMatrix = null;
        normalMatrix = null;
        tempMatrixQ = null;
        tempMatrixR = null;
        tempMatrixS = null;

        vertexCacheU = null;
        vertexCacheV = null;
        vertexCacheW = null;
        vertexCacheX = null;
    }

    public Vec3s getColor() {

        return color;

    }
    public void setColor(Vec3s val) {

        color =val;

    }
    /**
     * Each value is cast to short, dropping the fraction: 200.9 becomes 200 and -1.5 becomes -1.
     * Values past the short range wrap, so 40000 becomes -25536.
     */
    public void setColorRgb(float x, float y, float z) {

        color.x = (short)x;
        color.y = (short)y;
        color.z = (short)z;
    }

    /**
     * Returns the node's own vector, so writing its fields moves the node without calling
     * markDirty.
     */
    public Vec3f getPosition() {
        return position;
    }

    public Vec3f getRotation() {
        return rotation;
    }

    public Vec3f getScale2() {
        return scale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }


    public void setRenderContext(Renderer context) {
        this.renderContext = context;
    }

    Renderer getRenderContext() {
        return renderContext;
    }


    /**
     * The shape and data buffer are copied while the mesh is shared. Children are not copied here;
     * ContainerNode overrides this to copy its subtree.
     */
    public SceneNode copy() {
        ModelData sourceShape = shape.copy();
        DataBuffer sourceBuffer = buffer.copy();

        SceneNode result = new SceneNode(sourceShape, sourceBuffer, mesh);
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

        return result;
    }

    /**
     * Vertices already shifted by shiftVertices are not moved again; shiftVertices has to run
     * again to apply the new pivot.
     */
    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
        vertexCacheX = null;
        vertexCacheW = null;
        vertexCacheV = null;
        vertexCacheU = null;
    }

    /**
     * Scene units times 256, so a position.x of 0.5 reads as 128.
     */
    public float getX() {
        return getPosition().x * 256;
    }

    /**
     * y and z are negated as well as scaled, so a position.y of 0.5 reads as -128.
     */
    public float getY() {
        return -getPosition().y* 256;
    }

    public float getZ() {
        return -getPosition().z* 256;
    }

    public float getRotationX() {
        return getRotation().x;
    }

    public float getRotationY() {
        return getRotation().y;
    }

    public float getRotationZ() {
        return getRotation().z;
    }

    public float getScaleX() {
        return getScale2().x;
    }

    public float getScaleY() {
        return getScale2().y;
    }

    public float getScaleZ() {
        return getScale2().z;
    }

    public void setX(float value) {
        if (getParent() != null) {
            getPosition().x = ColorBuffers.toX(value, this);
        } else {
            getPosition().x = ColorBuffers.toX(value, this);
        }
        markDirty();
    }

    public void setY(float value) {
        getPosition().y = ColorBuffers.toY(value, this);
        markDirty();


    }

    public void setZ(float value) {
        getPosition().z = ColorBuffers.toZ(value, this);
        markDirty();
    }

    /**
     * Removes the node through its parent's removeChild, which in ContainerNode also destroys and
     * recycles it; with no parent this throws NullPointerException.
     */
    public void attachToParent() {
        getParent().removeChild(this);
    }

    public void setXY(float x, float y) {
        getPosition().x = ColorBuffers.toX(x, this);
        getPosition().y = ColorBuffers.toY(y, this);
        markDirty();
    }

    public void setRotationX(float value) {
        getRotation().x = value;

        markDirty();
    }

    public void setRotationY(float value) {
        getRotation().y = value;

        markDirty();
    }

    public void setRotationZ(float value) {
        getRotation().z = value;

        markDirty();
    }

    public void setScaleX(float value) {
        getScale2().x = value;
        markDirty();
    }

    public void setScaleY(float value) {
        getScale2().y = value;
        markDirty();
    }

    public void setScaleZ(float value) {
        getScale2().z = value;
        markDirty();
    }

    public void setScaleXY(float x, float y) {
        getScale2().x = x;
        getScale2().y = y;
        markDirty();
    }

    /**
     * When transformDirty is already true, children are not visited. Elsewhere it has to be
     * cleared top-down so later changes reach them.
     */
    public void markDirty() {
        if (!transformDirty) {
            transformDirty = true;
            for (int i = 0; i < children.size(); ++i) {
                children.get(i).markDirty();
            }
        }
    }

    public void setTexture(String uri) {
        hasTexture = true;
        textureName = uri;
        textureId = Engine.getTextureManager().getTexture(uri).id;

    }

    /**
     * Compares ids only. other must be a SceneNode or the cast throws ClassCastException, and null
     * throws NullPointerException. A copy gets a new id, so it never matches its source.
     */
    public boolean isSameAs(Object other) {
        return id == ((SceneNode) other).id;
    }

    /**
     * Empty hooks for subclasses; FocusStack calls onPause, onPop and onResume as a node is
     * covered, popped or uncovered.
     */
    public void onLoad() {

    }

    public void onPause() {
    }

    public void onPop() {
    }

    public void onResume() {
    }

    /**
     * Stores the layer field.
     */
    public void setLayer(int val) {

        layer = val;

    }

    /**
     * Order matters: the textureKey texture is freed before releaseAll, and after that the node goes back to
     * the pool.
     */
    public void destroy() {
        // releaseAll does not unload textureKey, so this step frees it.
        if (hasTextureKey && autoRelease) {
            Engine.getTextureManager().unloadTexture(textureKey);
        }
        releaseAll();
        // Normally false by now, since releaseAll clears hasTexture after unloading.
        if (hasTexture && autoRelease) {
            Engine.getTextureManager().unloadTexture(textureName);
            hasTexture = false;
        }
        if (hasSound) {
            Engine.getSoundManager().stop(soundPath);

        }
        Engine.getNodePool().release(this);

    }

    /**
     * Empty hooks that TouchDispatcher.startAll and stopAll call on nodes in the tree.
     */
    public void onPressStart() {
    }

    public void onPressEnd() {
    }

    /**
     * dispatchUp stops at a blocksTouch node once this flag is set.
     */
    public void markReleased() {
        released = true;
    }
}
