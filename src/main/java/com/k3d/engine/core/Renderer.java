/*
 * Owns the top-level nodes, a clock that stops while paused, and one shader program that initGl
 * builds and that draw and drawMesh need. Each frame, update walks the tree calling onLoad, then
 * draw renders each top-level node depth first. Each node is drawn with its parent's world matrix
 * and inherited alpha, and can be clipped by a scissor box. drawToFramebuffer reuses the same walk
 * with its own projection to draw one subtree into a texture. The static screen figures set in
 * setSize are shared with ColorBuffers and the scissor code.
 */
package com.k3d.engine.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.EngineController;
import com.k3d.engine.pool.NodePool;
import com.k3d.engine.scene.ContainerNode;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.scene2.Node;
import com.k3d.engine.vos.TextureVo;
import com.k3d.engine.vos.Vec3s;

import java.util.ArrayList;

/**
 * The scene root: holds the top-level nodes, the screen figures and the frame clock, calls every
 * node's onLoad each frame and draws the tree first child to last (painter's order). Its figures
 * are the GL view's size in px; the origin of node positions is the centre of the screen.
 */
public class Renderer implements Node {

    /**
     * setSize gives every width figure the view width and every height figure the view height;
     * being static, ColorBuffers and the scissor box read them without a renderer reference.
     */
    public static float width;
    public static float height;
    public static float WIDTH;
    public static float HEIGHT;
    public static float screenWidth;
    public static float screenHeight;
    public static float scaleX = 1f;
    public static float scaleY = 1f;
    public static float baseSize;
    public static float baseWidth;
    public static float designWidth;
    public static float designHeight;
    public static float viewHeight;
    /**
     * The status bar and navigation bar sizes in px, or 0 where the platform has no such resource.
     */
    public static float statusBarHeight;
    public static float topOffset;
    public static float bottomInset;
    public static float margin;

    /** Set by EngineController; once stopped, no frame is asked for by the renderer itself. */
    public EngineController controller;

    private final Context context;
    private final ArrayList<SceneNode> children = new ArrayList<SceneNode>();
    private final Timer timer = new Timer();
    /**
     * Filled in the constructor; it is the root's matrix and transform and the parent matrix for
     * top-level nodes and for drawToFramebuffer.
     */
    private final float[] identity = new float[16];

    /**
     * Set by initGl; draw and drawMesh use them, so initGl must run on the current GL context
     * first.
     */
    private int program;
    private int aPosition;
    private int aUv;
    private int uMvp;
    private int uColor;
    private int uUseTexture;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;attribute vec4 aPosition;attribute vec2 aUv;varying vec2 vUv;"
                    + "void main(){gl_Position=uMvp*aPosition;vUv=aUv;}";
    /**
     * uUseTexture 0 makes t white, so the node is a flat uColor tint; 1 multiplies the texel by
     * uColor.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;uniform sampler2D uTexture;uniform vec4 uColor;uniform float uUseTexture;"
                    + "varying vec2 vUv;void main(){vec4 t=mix(vec4(1.0),texture2D(uTexture,vUv),uUseTexture);"
                    + "gl_FragColor=t*uColor;}";

    /** The engine clock in ms; it stands still while paused. */
    public static class Timer {
        /**
         * getTime is now minus base, so base is the uptime at which the clock read zero.
         */
        private long base = SystemClock.uptimeMillis();
        /**
         * -1 while running; otherwise the uptime at pause, which now() returns so the clock stands
         * still.
         */
        private long pausedAt = -1;

        public void setTime(long time) {
            // Example: at uptime 5000, setTime(1000) gives base 4000, so getTime reads 1000 at
            // once and counts on from there.
            base = now() - time;
        }

        public long getTime() {
            return now() - base;
        }

        public void pause() {
            // A second pause keeps the first pause time.
            if (pausedAt < 0) {
                pausedAt = SystemClock.uptimeMillis();
            }
        }

        public void resume() {
            if (pausedAt >= 0) {
                // Shifting base by the paused span resumes where it stopped: base 4000, paused at
                // 7000 (clock 3000), resumed at 9000 gives base 6000, and getTime at 9000 still
                // reads 3000.
                base += SystemClock.uptimeMillis() - pausedAt;
                pausedAt = -1;
            }
        }

        private long now() {
            return pausedAt >= 0 ? pausedAt : SystemClock.uptimeMillis();
        }
    }

    public Renderer(Context context) {
        this.context = context;
        Matrix.setIdentityM(identity, 0);
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * The screen figures for a w x h view; they must be set before nodes are built.
     */
    public void setSize(int w, int h) {
        width = WIDTH = screenWidth = designWidth = baseWidth = w;
        height = HEIGHT = screenHeight = designHeight = viewHeight = baseSize = h;
        statusBarHeight = topOffset = dimension("status_bar_height");
        bottomInset = margin = dimension("navigation_bar_height");
        // Example: a 720 px wide view gives scale 720/1080, about 0.667.
        Engine.getConfig().aspect = (float) w / h;
        EngineConfig.scale = w / 1080f;
        EngineConfig.density = context.getResources().getDisplayMetrics().density;
    }

    private float dimension(String name) {
        // getIdentifier returns 0 for an unknown name, which yields 0 px.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    // ----------------------------------------------------------------------------------------
    // tree
    // ----------------------------------------------------------------------------------------

    public void addChild(SceneNode child) {
        // No duplicate check; adding the same node twice lists it twice.
        children.add(child);
        child.setParent(this);
        child.setRenderContext(this);
    }

    /**
     * Removes and destroys the child with its subtree, as ContainerNode.removeChild does.
     */
    @Override
    public boolean removeChild(SceneNode child) {
        for (int i = child.children.size() - 1; i >= 0; --i) {
            SceneNode c = child.children.get(i);
            if (c instanceof ContainerNode) {
                ((ContainerNode) c).removeChild(c);
            }
        }
        // The teardown below runs only when the child was in this list; otherwise false is
        // returned.
        boolean removed = children.remove(child);
        if (removed) {
            child.setParent(null);
            child.setRenderContext(null);
            child.destroy();
            child.releaseResources();
            child.clearDelegate();
            NodePool.recycle(child);
        }
        return removed;
    }

    @Override
    public ArrayList<SceneNode> getChildren() {
        return children;
    }

    @Override
    public SceneNode getChild(int index) {
        return children.get(index);
    }

    @Override
    public int getSize() {
        return children.size();
    }

    @Override
    public int indexOf(SceneNode child) {
        return children.indexOf(child);
    }

    /**
     * The root sits at the origin with scale 1 and identity matrices, so a top-level node's
     * transform is its own.
     */
    @Override
    public float getX() {
        return 0;
    }

    @Override
    public float getY() {
        return 0;
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Object getUserData() {
        return null;
    }

    @Override
    public float[] getMatrix() {
        return identity;
    }

    @Override
    public float[] getTransform() {
        return identity;
    }

    // ----------------------------------------------------------------------------------------
    // frame
    // ----------------------------------------------------------------------------------------

    /** Calls onLoad on every node, parents before children. */
    public void update() {
        load(this);
    }

    private void load(Node p) {
        // The list is copied so an onLoad that adds or removes nodes doesn't disturb the loop; a
        // node removed meanwhile fails the parent check and is skipped, as is one with no
        // position.
        SceneNode[] list = p.getChildren().toArray(new SceneNode[0]);
        for (SceneNode n : list) {
            if (n.getParent() == p && n.getPosition() != null) {
                n.onLoad();
                // Recursing after onLoad gives parents before children, depth first.
                load((ContainerNode) n);
            }
        }
    }

    /** GL state and the shader program; run on the GL thread whenever the context is new. */
    public void initGl() {
        // With depth test off, overlap follows draw order; standard alpha blending mixes each node
        // over what is beneath.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uColor = GLES20.glGetUniformLocation(program, "uColor");
        uUseTexture = GLES20.glGetUniformLocation(program, "uUseTexture");
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    public void draw() {
        GLES20.glViewport(0, 0, (int) width, (int) height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Copied for the same reason as in load; each top-level node starts from identity, alpha 1
        // and its own projection and view.
        SceneNode[] list = children.toArray(new SceneNode[0]);
        for (SceneNode n : list) {
            drawNode(n, identity, 1f, null, null, 0, 0, false);
        }
    }

    /**
     * Draws the node's subtree into the framebuffer, the node itself at the centre (its own
     * position left out). 512 / scale px of the tree fill the framebuffer's height. A node with a
     * pivot offset is drawn five times along it, averaged, which blurs it.
     */
    public void drawToFramebuffer(SceneNode node, Framebuffer fb, float scale) {
        // Example scale 2: visible 256, ratio 0.5, half 0.25; the eye sits at z 0.5 with the near
        // plane at 0.25 spanning ±0.25, so at z 0 the view spans ±0.5 units, which is 256 px at
        // 256 px a unit.
        float visible = 512f / scale;
        float ratio = visible / 512f;
        float half = ratio / 2;
        // The frustum is widened by the framebuffer's width over height so pixels stay square.
        float aspect = (float) fb.width / fb.height;
        float[] projection = new float[16];
        float[] view = new float[16];
        Matrix.frustumM(projection, 0, -aspect * half, aspect * half, -half, half, half, 100f);
        Matrix.setLookAtM(view, 0, 0, 0, ratio, 0, 0, 0, 0, 1f, 0);

        // buffers[0] is the framebuffer id; clearing to transparent leaves undrawn pixels
        // see-through.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb.buffers[0]);
        GLES20.glViewport(0, 0, fb.width, fb.height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        if (node.pivot == null) {
            drawNode(node, identity, 1f, projection, view, 0, 0, true);
        } else {
            // Alphas 1, 1/2, 1/3, 1/4, 1/5 at offsets -2..2 times the pivot; example pivot (4, 0)
            // gives x offsets -8, -4, 0, 4, 8 px.
            for (int i = 0; i < 5; i++) {
                drawNode(node, identity, 1f / (i + 1), projection, view,
                        (i - 2) * node.pivot.x, (i - 2) * node.pivot.y, true);
            }
        }
        // Restores the screen framebuffer, the opaque clear colour from initGl and the full-view
        // viewport so the next draw is unaffected.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glViewport(0, 0, (int) width, (int) height);
    }

    private void drawNode(SceneNode n, float[] parent, float parentAlpha, float[] projection,
                          float[] view, float dx, float dy, boolean atCentre) {
        // An invisible or position-less node skips its whole subtree.
        if (!n.isVisible2() || n.getPosition() == null) {
            return;
        }
        // Rebuilt every draw into the node's own array: translate, rotate x, y, z, then scale, so
        // vertices are scaled first.
        float[] local = n.localMatrix;
        Matrix.setIdentityM(local, 0);
        if (atCentre) {
            // Only the px offset is used, turned into units with y flipped; children get atCentre
            // false and use their positions.
            Matrix.translateM(local, 0, dx / 256f, -dy / 256f, 0);
        } else {
            Matrix.translateM(local, 0, n.getPosition().x, n.getPosition().y, n.getPosition().z);
        }
        Matrix.rotateM(local, 0, n.getRotation().x, 1, 0, 0);
        Matrix.rotateM(local, 0, n.getRotation().y, 0, 1, 0);
        Matrix.rotateM(local, 0, n.getRotation().z, 0, 0, 1);
        Matrix.scaleM(local, 0, n.getScale2().x, n.getScale2().y, n.getScale2().z);
        Matrix.multiplyMM(n.worldMatrix, 0, parent, 0, local, 0);
        n.transformDirty = false;
        // Opacity multiplies down the tree: a 0.5 parent with a 0.5 child gives 0.25.
        float alpha = parentAlpha * n.opacity;

        // Scissor clipping only applies on screen; framebuffer passes pass a projection and skip
        // it.
        boolean clip = n.clipToParent && n.getParent() instanceof SceneNode && projection == null;
        if (clip) {
            SceneNode p = (SceneNode) n.getParent();
            // The parent's box as in hitTest, with y flipped for GL's bottom-left origin; example:
            // 1080x1920 view, parent at offset (0, 0), 400x200 at scale 1 gives scissor (340, 860,
            // 400, 200).
            float cx = width / 2 + ColorBuffers.computeOffsetX(p);
            float cy = height / 2 + ColorBuffers.computeOffsetY(p);
            float w = p.pivotX * ColorBuffers.worldScaleX(p);
            float h = p.pivotY * ColorBuffers.worldScaleY(p);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor((int) (cx - w / 2), (int) (height - cy - h / 2), (int) w, (int) h);
        }
        drawMesh(n, projection != null ? projection : n.projectionMatrix,
                view != null ? view : n.viewMatrix, alpha);
        // Children are drawn after their parent, so on top of it, while the scissor is still on.
        SceneNode[] list = n.children.toArray(new SceneNode[0]);
        for (SceneNode c : list) {
            drawNode(c, n.worldMatrix, alpha, projection, view, 0, 0, false);
        }
        if (clip) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    private void drawMesh(SceneNode n, float[] projection, float[] view, float alpha) {
        VertexBuffer vertices = n.getShape().getVertices();
        // Nothing is drawn for empty vertices or faces, or full transparency; the caller still
        // draws the children.
        if (vertices.size() == 0 || n.getBuffer().size() == 0 || alpha <= 0) {
            return;
        }
        // The buffer object is made and filled once, on first draw, from the full capacity in
        // floats of 4 bytes; later vertex changes need RenderState.uploadBuffer with this id.
        if (n.vertexBufferId == -1) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            n.vertexBufferId = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, n.vertexBufferId);
            vertices.getBuffer().position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.getBuffer().capacity() * 4,
                    vertices.getBuffer(), n.bufferMode);
        }
        // A mesh key unknown to TextureManager leaves -1 and draws untextured; without a key the
        // node's own textureId is used when hasTexture is set.
        int texture = -1;
        String key = n.getMesh() == null ? null : n.getMesh().getTextureKey();
        if (key != null) {
            TextureVo vo = Engine.getTextureManager().getTexture(key);
            if (vo != null) {
                texture = vo.id;
            }
        } else if (n.hasTexture) {
            texture = n.textureId;
        }
        float[] mvp = n.mvpMatrix;
        Matrix.multiplyMM(mvp, 0, view, 0, n.worldMatrix, 0);
        // mvp = projection × view × world; the clone keeps multiplyMM's result from overlapping
        // its input.
        Matrix.multiplyMM(mvp, 0, projection, 0, mvp.clone(), 0);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        Vec3s c = n.getColor();
        // Colour goes from 0..255 to 0..1; alpha 255 under an inherited 0.5 gives 0.5.
        GLES20.glUniform4f(uColor, c.x / 255f, c.y / 255f, c.z / 255f, c.alpha / 255f * alpha);
        GLES20.glUniform1f(uUseTexture, texture == -1 ? 0f : 1f);
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, n.vertexBufferId);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
        // Unbinding the array buffer makes the uv pointer below read client memory instead of the
        // buffer object.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        n.getShape().getUvs().getBuffer().position(0);
        GLES20.glEnableVertexAttribArray(aUv);
        // Uvs are stored as (u, v, 0), so a 12-byte stride reads two of every three floats.
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 12, n.getShape().getUvs().getBuffer());
        // Index count is faces times 3, read from the DataBuffer as unsigned shorts.
        GLES20.glDrawElements(n.getRenderType().glValue(), n.getBuffer().size() * 3,
                GLES20.GL_UNSIGNED_SHORT, n.getBuffer().getBuffer());
    }
}
