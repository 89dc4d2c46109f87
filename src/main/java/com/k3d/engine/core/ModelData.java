package com.k3d.engine.core;

/**
 * A node's vertex data: positions, texture coordinates (u, v, 0), normals and colours, one entry
 * per vertex. getVertices() and getMesh() are the same position list.
 */
public class ModelData {
    private VertexBuffer vertices;
    private VertexBuffer uvs;
    private VertexBuffer normals;
    private ColorBuffer colors;
    private final int maxVertices;
    private final Boolean useUvs;
    private final Boolean useNormals;
    private final Boolean useColors;

    public ModelData(int maxVertices, Boolean useUvs, Boolean useNormals, Boolean useColors) {
        this.maxVertices = maxVertices;
        this.useUvs = useUvs;
        this.useNormals = useNormals;
        this.useColors = useColors;
        // All four buffers hold maxVertices entries whatever the use flags say.
        vertices = new VertexBuffer(maxVertices);
        uvs = new VertexBuffer(maxVertices);
        normals = new VertexBuffer(maxVertices);
        colors = new ColorBuffer(maxVertices);
    }

    public ModelData copy() {
        ModelData m = new ModelData(maxVertices, useUvs, useNormals, useColors);
        // The buffers made by the constructor are replaced at once by duplicates of these.
        m.vertices = vertices.duplicate();
        m.uvs = uvs.duplicate();
        m.normals = normals.duplicate();
        m.colors = colors.duplicate();
        return m;
    }

    /** True once the shape holds vertices. */
    public boolean isReady() {
        // Counts positions only.
        return vertices.getCount() > 0;
    }

    public void addVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz,
                          short r, short g, short b, short a) {
        vertices.add(x, y, z);
        // The 0 keeps uvs in the same 3-float layout as the positions; Renderer reads u and v with
        // a 12-byte stride.
        uvs.add(u, v, 0);
        normals.add(nx, ny, nz);
        colors.addColor(r, g, b, a);
    }

    public VertexBuffer getVertices() {
        return vertices;
    }

    public VertexBuffer getMesh() {
        return vertices;
    }

    public VertexBuffer getUvs() {
        return uvs;
    }

    public VertexBuffer getNormals() {
        return normals;
    }

    /** Faces live in the node's DataBuffer; the shape holds no index list. */
    public VertexBuffer getIndices() {
        // Always null.
        return null;
    }
}
