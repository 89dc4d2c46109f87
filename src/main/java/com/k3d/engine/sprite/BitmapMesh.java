/*
 * Builds a flat grid mesh on a ContainerNode, sized from pixels divided by 256 and centered on the
 * origin. Each building constructor adds (columns+1)×(rows+1) vertices row by row from the bottom,
 * then joins neighbours into quads with ColorBuffers.addQuad. The bitmap-backed constructors first
 * register the bitmap with the TextureManager under a key built from the node id. After the
 * geometry exists they apply that key to the mesh and then recycle or release the bitmap.
 * setFrameGrid later rebuilds the vertex grid and uploads it to the GL buffer named by
 * vertexBufferId.
 */
package com.k3d.engine.sprite;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.core.RenderState;
import com.k3d.engine.scene.ContainerNode;
import com.k3d.engine.vos.TextureVo;
import com.k3d.engine.vos.Vec3s;

import java.lang.ref.SoftReference;

public class BitmapMesh extends ContainerNode {

    /** Size in model units (px / 256). */
    protected float unitWidth;
    /**
     * Uses the same scale as unitWidth. Both hold the full mesh size, which is halved when the
     * vertices are centered.
     */
    protected float unitHeight;

    // ----------------------------------------------------------------------------------------
    //
    // construction
    //
    // ----------------------------------------------------------------------------------------

    public BitmapMesh(int drawableResourceId) {
        // Uses the drawable as a single cell, with 1 column and 1 row.
        this(drawableResourceId, 1, 1);
    }

    public BitmapMesh() {
        // With width and height 0, unitWidth, unitHeight and every cell size are 0, so all four
        // vertices sit at the origin.
        this(0, 0, 1, 1); // create material for 4 points and 2 triangles (which need 6 points)
    }


    public BitmapMesh(float width, float height, int columns, int rows) {
        // The default vertex color is Vec3s(255, 0, 0, 255).
        this(width, height, columns, rows, new Vec3s(255, 0, 0, 255));
    }

    public BitmapMesh(float width, float height, int columns, int rows, Vec3s color) {
        // Reserving four vertices per cell is more than the grid adds once there is more than one
        // cell: 2×2 cells reserve 16 but add 9.
        super(4 * columns * rows, 2 * columns * rows); // create material for 4 points and 2 triangles (which need 6 points) per square
        unitWidth = width / 256;  // scale pixel size down by 256
        unitHeight = height / 256;

        // The pivot is set to the full pixel size, not to the unit size.
        pivotX = width;
        pivotY = height;

        // For example, width 512 with 2 columns gives unitWidth 2, voX 1 and voXh 1, so x runs -1,
        // 0, 1.
        float voX = unitWidth / columns;
        float voY = unitHeight / rows;
        float voXh = unitWidth / 2;
        float voYh = unitHeight / 2;
        // j counts rows from the bottom, where y is -voYh. V is 1 - j/rows, so the bottom row
        // samples V = 1 and the top row V = 0.
        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= columns; i++) {

                this.getShape().addVertex(
                        i * voX - voXh, j * voY - voYh, 0f, // Vertex XYZ
                        (float) i / columns, 1 - ((float) j / rows), // UV
                        0f, 0f, 1f, // Normal XYZ
                        color.red, color.green, color.blue, color.alpha); // Color RGBA
            }
        }

        // Vertices were added row by row with columns+1 per row, so the vertex at column x, row y
        // has index y*vColum + x.
        int vColum = columns + 1;
        int index = 0;
        for (int y = 1; y <= rows; y++) {
            for (int x = 1; x <= columns; x++) {
                // index is a cell's upper-right corner, and the quad lists lower-left,
                // lower-right, upper-right and upper-left. For one cell, vColum is 2 and index is
                // 3, giving 0, 1, 3, 2.
                index = y * (vColum) + x;
                ColorBuffers.addQuad(this, index - vColum - 1, index - vColum, index, index - 1);
            }
        }

    }

    /**
     * 用于创建带纹理的MESH
     *
     * @param drawableResourceId 图片ID
     * @param columns            图片切分的列数
     * @param rows               图片切分的行数
     */
    public BitmapMesh(int drawableResourceId, int columns, int rows) {
        super(4 * columns * rows, 2 * columns * rows); // create material for 4 points and 2 triangles (which need 6 points) per square
        // The texture key is built from the node id, and hasTextureKey records that a key is set.
        textureKey = "MovieClip" + this.id;
        hasTextureKey = true;
        // The local variable keeps the bitmap strongly reachable while the constructor still reads
        // its width and height, even though the field holds only a SoftReference.
        Bitmap bitmap = ColorBuffers.loadBitmap(Engine.getContext(), drawableResourceId);
        bitmapRef = new SoftReference<Bitmap>(bitmap);

        // The texture is registered before the geometry is built, and the sizes below come from
        // the loaded bitmap in pixels.
        Engine.getTextureManager().addTexture(bitmapRef.get(), textureKey, false);
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();

        unitWidth = imageWidth / 256;  // scale pixel size down by 256
        unitHeight = imageHeight / 256;

        pivotX = imageWidth;
        pivotY = imageHeight;

        float voX = unitWidth / columns;
        float voY = unitHeight / rows;
        float voXh = unitWidth / 2;
        float voYh = unitHeight / 2;


        Vec3s color = new Vec3s(255, 0, 0, 255);
        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= columns; i++) {

                this.getShape().addVertex(
                        i * voX - voXh, j * voY - voYh, 0f, // Vertex XYZ
                        (float) i / columns, 1 - ((float) j / rows), // UV
                        0f, 0f, 1f, // Normal XYZ
                        color.red, color.green, color.blue, color.alpha); // Color RGBA
            }
        }

        int vColum = columns + 1;
        int index = 0;
        for (int y = 1; y <= rows; y++) {
            for (int x = 1; x <= columns; x++) {
                index = y * (vColum) + x;
                ColorBuffers.addQuad(this, index - vColum - 1, index - vColum, index, index - 1);
            }
        }

        // The texture is applied after the quads exist. The bitmap is then recycled and the
        // reference cleared, so this node keeps no bitmap after construction.
        this.getMesh().applyTexture(textureKey);

        bitmap.recycle();
        bitmapRef.clear();
        bitmapRef = null;
    }

    /**
     * Reserves capacity for the grid but adds no vertices, quads or texture.
     */
    public BitmapMesh(int columns, int rows) {
        super(4 * columns * rows, 2 * columns * rows); // create material for 4
        // points and 2 triangles
        // (which need 6 points)
    }


    /**
     * Holds a bitmap only inside the bitmap-backed constructors, and each of them clears it and
     * sets it to null before returning.
     */
    SoftReference<Bitmap> bitmapRef;

    public BitmapMesh(Bitmap sprite) {
        // Recycles the given bitmap once its texture has been registered and applied.
        this(sprite, true);
    }

    public BitmapMesh(Bitmap sprite, boolean autoRecycleBitmap) {
        // Capacity for a single cell: 4 vertices and 2 triangles.
        super(4, 2);
        textureKey = "MovieClip" + this.id;
        hasTextureKey = true;
        bitmapRef = new SoftReference<Bitmap>(sprite);

        Engine.getTextureManager().addTexture(bitmapRef.get(), textureKey, false);

        float spriteWidth = sprite.getWidth();
        float spriteHeight = sprite.getHeight();

        unitWidth = spriteWidth / 256;  // scale pixel size down by 256
        unitHeight = spriteHeight / 256;

        pivotX = spriteWidth;
        pivotY = spriteHeight;


        //create 2 triangles
        int columns = 1;
        int rows = 1;
        // Runs the same grid code as the multi-cell constructors with columns and rows fixed at 1,
        // giving vertices 0 to 3 and the quad 0, 1, 3, 2.
        float voX = unitWidth / columns;
        float voY = unitHeight / rows;
        float voXh = unitWidth / 2;
        float voYh = unitHeight / 2;

        Vec3s color = new Vec3s(255, 0, 0, 255);

        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= columns; i++) {

                this.getShape().addVertex(
                        i * voX - voXh, j * voY - voYh, 0f, // Vertex XYZ
                        (float) i / columns, 1 - ((float) j / rows), // UV
                        0f, 0f, 1f, // Normal XYZ
                        color.red, color.green, color.blue, color.alpha); // Color RGBA
            }
        }
        int vColum = columns + 1;

        int index = 0;
        for (int y = 1; y <= rows; y++) {
            for (int x = 1; x <= columns; x++) {
                index = y * (vColum) + x;

                ColorBuffers.addQuad(this, index - vColum - 1, index - vColum, index, index - 1);
            }
        }

        this.getMesh().applyTexture(textureKey);

        // With false, the bitmap itself is left to the caller, and only the SoftReference is
        // cleared.
        if (autoRecycleBitmap) {
            sprite.recycle();
        }

        bitmapRef.clear();
        bitmapRef = null;
    }

    public void setTextureId(String texName) {
        // Switches only when the key is already in the TextureManager. Otherwise it logs and keeps
        // the current texture and key.
        if (Engine.getTextureManager().contains(texName)) {
            this.getMesh().applyTexture(texName);
            textureKey = texName;
            hasTextureKey = true;
        } else {
            Log.i("K3dEngine", "MovieClip Could not create TextureVo using textureId \"" + texName + "\". TextureManager does not contain that id.");
        }
    }

    /** Selects a frame of a sprite sheet; a single picture has frame 0 only. */
    public void setFrame(int frame) {
        // Only stores the index; nothing here changes the UVs or the geometry.
        frameIndex = frame;
    }

    public void setTextureVo(String texName) {
        // Unlike setTextureId, this does not check the TextureManager or set hasTextureKey. It
        // adds a TextureVo for the name to the mesh.
        textureKey = texName;
        this.getMesh().addTextureVo(new TextureVo(texName));
    }


    public void setFrameGrid(int width, int height, int xNum, int yNum) {

        // 256.0F forces float division: with an integer width of 100, width / 256 would give 0
        // instead of about 0.39.
        unitWidth = width / 256.0F;  // scale pixel size down by 256
        unitHeight = height / 256.0F;

        float voX = unitWidth / xNum;
        float voY = unitHeight / yNum;
        float voXh = unitWidth / 2;
        float voYh = unitHeight / 2;

        Vec3s color = new Vec3s(255, 0, 0, 255);

        // Replaces the shape with capacity for four vertices per cell before adding the new
        // (xNum+1)×(yNum+1) grid. No quads are added in this method.
        this.reloadShape(4 * xNum * yNum);

        for (int j = 0; j <= yNum; j++) {
            for (int i = 0; i <= xNum; i++) {

                this.getShape().addVertex(
                        i * voX - voXh, j * voY - voYh, 0f, // Vertex XYZ
                        (float) i / xNum, 1 - ((float) j / yNum), // UV
                        0f, 0f, 1f, // Normal XYZ
                        color.red, color.green, color.blue, color.alpha); // Color RGBA
            }
        }

        // Rewinds the mesh buffer so the upload starts at the first vertex, then sends it to the
        // GL_ARRAY_BUFFER named by vertexBufferId.
        this.getShape().getMesh().getBuffer().position(0);
        RenderState.uploadBuffer(this.getShape().getMesh().getBuffer(), 4, GLES20.GL_ARRAY_BUFFER, vertexBufferId);
    }
}
