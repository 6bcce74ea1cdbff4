/*
 * Builds a unit circle of vertices once into a float buffer and draws it as a flat grey triangle
 * fan through fixed-function OpenGL ES. setScale and setRatio set the size before draw, which
 * pushes the matrix, turns texturing off, draws, then turns texturing back on with white colour.
 */
package com.caltatia.android.core.mix;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CirclePlane {
	FloatBuffer vertexBuffer;
	int points;

	public CirclePlane() {
		_init(100);
	}

	public CirclePlane(int points) {
		_init(points);
	}

	private void _init(int points) {
		// Fewer than 3 points cannot form a fan triangle.
		if ((points < 3) || (points > 10000))
			throw new IllegalArgumentException();
		
		this.points = points;			
		vertexBuffer = TextureManipulator.createFloatBuffer(points*4);
		((Buffer) vertexBuffer).clear();
		float[] vertice = new float[3];
		vertice[2] = 0;			
		for (int i = 0; i < points; i++) {
			//fraction of circle.
			double angle = Math.toRadians(360.f * i / points);
			// Vertex i lies at i/points of a full turn; with 4 points: (1,0), (0,1), (-1,0),
			// (0,-1).
			vertice[0] = (float)(1*Math.cos(angle));
			vertice[1] = (float)(1*Math.sin(angle));
			vertexBuffer.put(vertice);
		}
				
		((Buffer) vertexBuffer).position(0);		
	}

	float xScale = 1;
	float yScale = 1;
	
	public void setRatio(float ratio) {
		// Stretches one axis: ratio 0.5 gives xScale 2, ratio 2 gives yScale 2.
		if (ratio < 1) {
			xScale = 1 / ratio;
			yScale = 1;
		} else {			
			xScale = 1;
			yScale = 1 * ratio;
		}
	}
	
	float scale = 1;
	public void setScale(float scale) {
		this.scale = scale;		
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Plain coloured shape: no texture
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(0.8f, 0.8f, 0.8f, 0.8f);
		// Radius becomes 2*scale before the ratio stretch.
		gl.glScalef(2 * scale * xScale, 2 * scale * yScale, 1);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		// Draw the circle as a triangle fan
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, points);

		// Disable the client state before leaving
		gl.glScalef(1, 1, 1);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(1, 1, 1, 1);
		
		// Pop undoes the scale for later drawing.
		gl.glPopMatrix();
	}

}
