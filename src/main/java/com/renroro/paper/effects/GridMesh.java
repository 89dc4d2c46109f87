/*
 * Rewrites the x and y of a node's mesh vertices in place to lay out a stretchable grid, then
 * re-uploads the whole vertex buffer to the node's GL array buffer. setVertexOffsets handles a
 * fixed 4 by 4 grid and moves only its inner lines. setVertexStretch handles a gridX by gridY
 * grid, keeping edge cells at their natural size and spreading the middle cells over the rest of
 * the layer. Coordinates are layer units divided by 256 and centered on zero, with vertices stored
 * row by row.
 */
package com.renroro.paper.effects;

import android.opengl.GLES20;

import com.k3d.engine.core.RenderState;
import com.k3d.engine.scene.ContainerNode;

public class GridMesh {

	public static void setVertexOffsets(ContainerNode node, int layerWidth,
			int layerHeight, float scaleMax) {

		// Sixteen vertices, with column i % 4 and row i / 4; outer lines sit at plus or minus half
		// the layer, and the inner ones are pulled in by a third of the pivot times scaleMax. With
		// layerWidth 512, pivotX 300 and scaleMax 1, column 1 lands at -1 + 100/256, about -0.61.
		for (int i = 0; i < 16; i++) {
			if (i % 4 == 0)
				node.getShape().getMesh()
						.putX(i, -layerWidth / 2 / 256.0f);
			if (i % 4 == 1)// + or - to generate multiples of scaleMax
				node.getShape()
						.getMesh()
						.putX(
								i,
								-layerWidth / 2 / 256.0f
										+ (node.pivotX / 3f) / 256f * scaleMax);
			if (i % 4 == 2)
				node.getShape()
						.getMesh()
						.putX(
								i,
								layerWidth / 2 / 256.0f
										- (node.pivotX / 3f) / 256f * scaleMax);
			if (i % 4 == 3)
				node.getShape().getMesh()
						.putX(i, layerWidth / 2 / 256.0f);

			if (i / 4 == 0)
				node.getShape().getMesh()
						.putY(i, -layerHeight / 2 / 256.0f);
			if (i / 4 == 1)
				node.getShape()
						.getMesh()
						.putY(
								i,
								-layerHeight / 2 / 256.0f
										+ (node.pivotY / 3f) / 256f * scaleMax);
			if (i / 4 == 2)
				node.getShape()
						.getMesh()
						.putY(
								i,
								layerHeight / 2 / 256.0f
										- (node.pivotY / 3f) / 256f * scaleMax);
			if (i / 4 == 3)
				node.getShape().getMesh()
						.putY(i, layerHeight / 2 / 256.0f);

		}
		// Rewinding first makes the upload start from the beginning of the buffer;
		// setVertexStretch ends with the same two steps.
		node.getShape().getMesh().getBuffer().position(0);
		RenderState.uploadBuffer(node.getShape().getMesh().getBuffer(), 4,
				GLES20.GL_ARRAY_BUFFER, node.vertexBufferId);
	}

	public static void setVertexStretch(ContainerNode node, int grid,
			int layerWidth, int layerHeight, int gridX, int gridY) {

		// Counts how many whole cells of natural size pivotX / gridX fit in grid, truncated; that
		// many cells at each edge keep natural spacing. With pivotX 400, gridX 8 and grid 100, a
		// cell is 50 and frontX is 2.
		int frontX = (int) (grid / (node.pivotX / gridX));
		int backY = (int) (grid / (node.pivotY / gridY)); 

		/** 
		 * X stretch
		 * */

		for (int i = 0; i < (gridX + 1) * (gridY + 1); i++) {
			float x = 0;
			// The left edge test comes first, so where the left and right ranges overlap the left
			// formula wins.
			if (i % (gridX + 1) <= frontX) {
				node.getShape()
						.getMesh()
						.putX(
								i,
								-layerWidth / 2 / 256.0f + (i % (gridX + 1))
										* (node.pivotX / gridX) / 256f);
				x = -layerWidth / 2 / 256.0f + (i % (gridX + 1))
						* (node.pivotX / gridX) / 256f;
			} else if (i % (gridX + 1) >= gridX - frontX) {
				node.getShape()
						.getMesh()
						.putX(
								i,
								layerWidth
										/ 2
										/ 256.0f
										- (gridX - (i % (gridX + 1)))
										* (node.pivotX / gridX) / 256f);
				x = layerWidth / 2 / 256.0f
						- (gridX - (i % (gridX + 1))) * (node.pivotX / gridX)
						/ 256f;
			} else {// center from frontX to gridX - frontX
				// Middle columns share what the edge cells leave: with layerWidth 800 in the
				// example, (800 - 200) / (8 - 4) = 150 per step, so column 3 sits at -400 + 100 +
				// 150 = -150 before the divide by 256. This branch runs only when frontX < column
				// < gridX - frontX, which needs gridX - 2 * frontX to be at least 2, so its
				// divisor is never zero.
				node.getShape()
						.getMesh()
						.putX(
								i,
								-layerWidth
										/ 2
										/ 256.0f
										+ frontX
										* (node.pivotX / gridX)
										/ 256f
										+ ((i % (gridX + 1) - frontX) * ((layerWidth - frontX
												* 2 * (node.pivotX / gridX)) / (gridX - frontX * 2))) / 256f);
				x = -layerWidth
						/ 2
						/ 256.0f
						+ frontX
						* (node.pivotX / gridX)
						/ 256f
						+ ((i % (gridX + 1) - frontX) * ((layerWidth - frontX
								* 2 * (node.pivotX / gridX)) / (gridX - frontX * 2))) / 256f;
			}

			/**
			 * Y stretch
			 * */
			float y = 0;
			// The row index is i / (gridX+1), as a row holds gridX+1 vertices.
			if (i / (gridX + 1) <= backY) {
				// Rows repeat the column logic using backY, pivotY and gridY.
				node.getShape().getMesh()
						.putY(i, -layerHeight / 2 / 256.0f + i / (gridX + 1)
								* (node.pivotY / gridY) / 256f);
				y = -layerHeight / 2 / 256.0f + i / (gridX + 1)
						* (node.pivotY / gridY) / 256f;
			} else if (i / (gridX + 1) >= gridY - backY) {
				node.getShape()
						.getMesh()
						.putY(
								i,
								layerHeight
										/ 2
										/ 256.0f
										- (gridY - i / (gridX + 1))
										* (node.pivotY / gridY) / 256f);
				y = layerHeight / 2 / 256.0f
						- (gridY - i / (gridX + 1)) * (node.pivotY / gridY)
						/ 256f;
			} else {// center from backY to gridY - backY
				node.getShape()
						.getMesh()
						.putY(
								i,
								-layerHeight
										/ 2
										/ 256.0f
										+ backY
										* (node.pivotY / gridY)
										/ 256f
										+ ((i / (gridX + 1) - backY) * ((layerHeight - backY
												* 2 * (node.pivotY / gridY)) / (gridY - backY * 2))) / 256f);

				y = -layerHeight
						/ 2
						/ 256.0f
						+ backY
						* (node.pivotY / gridY)
						/ 256f
						+ ((i / (gridX + 1) - backY) * ((layerHeight - backY * 2
								* (node.pivotY / gridY)) / (gridY - backY * 2))) / 256f;
			}

		}

		node.getShape().getMesh().getBuffer().position(0);
		RenderState.uploadBuffer(node.getShape().getMesh().getBuffer(), 4,
				GLES20.GL_ARRAY_BUFFER, node.vertexBufferId);

	}

}
