/*
 * Draws a filled circle or ellipse as a flat translucent grey disc in OpenGL ES 1.x. The
 * constructor builds the outline vertices once, setRatio and setScale only change scale factors,
 * and draw uses those factors to scale the stored unit circle each frame.
 */
package com.caltatia.android.mix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CirclePlane
{
	int points;
	FloatBuffer vertexBuffer;
	float xScale  = 1;
	float yScale  = 1;
	float scale  = 1;

	public CirclePlane(int points)
	{
		_init(points);
	}
	
	public CirclePlane()
	{
		_init(100);
	}

	private void _init(int points)
	{
		// The vertex count is limited to the range 3 to 10000, so a fan always has at least one
		// triangle.
		if (points < 3 || points > 10000) throw new IllegalArgumentException();
		this.points = points;
		
		vertexBuffer = TextureManipulator.createFloatBuffer(points*4);
		vertexBuffer.clear();
		float[] vertices = new float[3];
		
		vertices[2] = 0.0f;		
		// Point i sits at angle 360*i/points on the unit circle with z = 0. With 4 points that
		// gives (1,0), (0,1), (-1,0) and (0,-1).
		for (int i=0; i<points; ++i) {
			double rad = Math.toRadians(360f*i/points);
			
			vertices[0] = (float)(Math.cos(rad)*1);
			vertices[1] = (float)(Math.sin(rad)*1);
			
			vertexBuffer.put(vertices);
		}
		
		// The buffer is rewound so that glVertexPointer reads from the first vertex.
		vertexBuffer.position(0);
		
	}
	
	public void setRatio(float ratio)
	{
		// The disc is stretched along one axis only. A ratio of 0.5 gives xScale 2 and yScale 1,
		// and a ratio of 2 gives xScale 1 and yScale 2.
		if (ratio < 1) {
			xScale = 1 / ratio;
			yScale = 1;
		} else
		{
			xScale = 1;
			yScale = 1 * ratio;
		}
	}
	
	public void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public void draw(GL10 g)
	{
		// The push and pop confine the scale to this draw.
		g.glPushMatrix();
		g.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		g.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		g.glDisable(GL10.GL_TEXTURE_2D);
		g.glColor4f(0.8f, 0.8f, 0.8f, 0.8f);
		
		// The factor 2 turns the radius-1 circle into a disc whose diameter is 2*scale before the
		// ratio stretch.
		g.glScalef(scale*2*xScale, scale*2*yScale, 1);
		
		
		g.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		g.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// A convex outline drawn as a fan from its first vertex fills the whole polygon.
		g.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, points);

		g.glScalef(1, 1, 1);
		
		g.glDisableClientState( GL10.GL_VERTEX_ARRAY );
		
		// Texturing and a white colour are switched back on after drawing.
		g.glEnable(GL10.GL_TEXTURE_2D);
		g.glColor4f(1, 1, 1, 1);
		
		g.glPopMatrix();
	}
}
