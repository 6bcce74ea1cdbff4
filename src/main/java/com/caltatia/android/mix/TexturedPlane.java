/*
 * Shows one bitmap as an OpenGL ES 1.x texture on a quad, with an optional second bitmap bound to
 * texture unit 1 as an alpha map. The setters only swap bitmaps and clear the valid flags. draw
 * re-uploads any stale bitmap before rendering, so the GL calls happen on whichever thread calls
 * draw. loadTextures allocates the two texture names that draw and the re-uploads bind, so it has
 * to run first. setRatio fills the vertex buffer that gives the quad its shape.
 */
package com.caltatia.android.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.caltatia.android.utils.Const;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A single textured quad with an optional alpha map bound to a second texture unit.
 */
public class TexturedPlane {
    /**
     * The alpha bitmap is stored as given and is never recycled here, unlike textureBitmap, which
     * this class prepares and owns.
     */
    Bitmap textureBitmap,alphaBitmap = null;
    int textureID,alphaTextureID;
    float textureRatio;
    /**
     * These flags are cleared whenever a bitmap changes and are set back to true by
     * revalidateTextures after an upload. The constructor leaves textureBitmapValid false, so the
     * first draw uploads the texture again.
     */
    boolean textureBitmapValid = true;
    boolean alphaBitmapValid = true;
    /**
     * Chooses the blend function in draw. It is true only for an ALPHA_8 alpha map, and it keeps
     * its old value when setAlphaBitmap receives null.
     */
    boolean alphaBitmapIsPure;
    /**
     * Allocated once and refilled by setRatio, while texCoordBuffer is replaced each time a new
     * texture bitmap is set.
     */
    final FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;

    public TexturedPlane(Bitmap srcBitmap, Context ctx) {
        setTextureBitmap(srcBitmap, ctx);
        vertexBuffer = TextureManipulator.createFloatBuffer(3 * 4);// 4 vertices with 3 coordinates each
    }
    public void setTextureBitmap(Bitmap srcBitmap, Context ctx) {
        // The previous prepared bitmap is recycled before it is replaced, because this object owns
        // it.
        if (textureBitmap != null) {
            textureBitmap.recycle();
        }
        textureBitmap = TextureManipulator.prepareTexture(srcBitmap,Const.textureSize(ctx));
        // The ratio comes from the source bitmap, not the prepared one. For example, an 800x600
        // source gives 1.333, and the texture coordinates are computed from that ratio.
        textureRatio = (float) srcBitmap.getWidth() / srcBitmap.getHeight();// width / height
        texCoordBuffer = TextureManipulator.createFloatBuffer(TextureManipulator.calcTextureCoordinates(textureRatio));
        // Marks the texture for re-upload on the next draw, since a GL context may not be current
        // here.
        textureBitmapValid = false;
    }
    /**
     * Releases only the texture bitmap. The GL texture names are not deleted.
     */
    public void recycle() {
        textureBitmap.recycle();
        textureBitmap = null;
    }
    public void setAlphaBitmap(Bitmap alphaBitmap) {
        this.alphaBitmap = alphaBitmap;
        // A null alpha bitmap leaves alphaBitmapIsPure unchanged, and draw then skips texture unit
        // 1.
        if (alphaBitmap != null)
            alphaBitmapIsPure = (alphaBitmap.getConfig() == Bitmap.Config.ALPHA_8);
        invalidateAlpha();
    }
    public void setRatio(float screenRatio) {
        // Compares the texture aspect with the screen aspect so the quad keeps the image
        // proportions inside the -1..1 clip square. A texture ratio of 2.0 on a screen ratio of
        // 1.0 gives diff 2, so the y values become ±0.5. A texture ratio of 0.5 gives diff 0.5, so
        // the x values become ±0.5.
        float diff = textureRatio / screenRatio;
        final float z = 0.0f;
        // The corners are in triangle-strip order: bottom-left, top-left, bottom-right, top-right.
        final float vertexCoordinates[] = { -1.0f,
                -1.0f, z, -1.0f, 1.0f, z, 1.0f, -1.0f, z, 1.0f, 1.0f, z };
        if (diff > 1.0f) {
            for (int i = 0; i < 4; ++i)
                vertexCoordinates[3 * i + 1] /= diff;// shrink vertically only
        } else {
            for (int i = 0; i < 4; ++i)
                vertexCoordinates[3 * i] *= diff;// shrink horizontally only
        }
        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertexCoordinates);
        ((Buffer) vertexBuffer).position(0);
    }
    /**
     * Both textures use nearest filtering for minification and linear filtering for magnification.
     * The texture bitmap is uploaded immediately, and the alpha bitmap is uploaded only if it
     * exists.
     */
    public void loadTextures(GL10 gl) {
        int[] textures = new int[2];
        gl.glGenTextures(2, textures, 0);
        textureID = textures[0];
        alphaTextureID = textures[1];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, alphaTextureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        // Without an alpha bitmap the second name stays allocated with no image data, and a later
        // setAlphaBitmap fills it during revalidateTextures.
        if (alphaBitmap != null)
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, alphaBitmap, 0);
    }
    private void revalidateTextures(GL10 gl) {
        if (!textureBitmapValid) {
            textureBitmapValid = true;
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
        }
        // A null alpha bitmap leaves alphaBitmapValid false, so the upload happens as soon as a
        // bitmap is set.
        if (!alphaBitmapValid && alphaBitmap != null) {
            alphaBitmapValid = true;
            gl.glBindTexture(GL10.GL_TEXTURE_2D, alphaTextureID);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, alphaBitmap, 0);
        }
    }
    public void draw(GL10 gl) {
        gl.glPushMatrix();
        revalidateTextures(gl);// re-upload changed bitmaps
        gl.glEnable(GL10.GL_BLEND);
        // An ALPHA_8 map uses the ordinary source-alpha blend. Any other map blends with ONE,
        // which treats the colors as already multiplied by alpha.
        if (alphaBitmapIsPure)
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        else
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Both selectors are needed: glTexCoordPointer and the client state follow the
        // client-active unit, while glBindTexture and glEnable follow the active unit.
        gl.glClientActiveTexture(GL10.GL_TEXTURE0);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        if (alphaBitmap != null) { // we render the alpha map, if available
            gl.glClientActiveTexture(GL10.GL_TEXTURE1);
            gl.glActiveTexture(GL10.GL_TEXTURE1);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, alphaTextureID);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            // The alpha map reuses the same texture coordinates, so it lines up pixel for pixel
            // with the main texture.
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        // Four vertices drawn as a strip form the two triangles of the quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        // Unit 1 is turned off first, then unit 0 is selected again and turned off, so later
        // drawing starts with unit 0 active and no texturing left on.
        if (alphaBitmap != null) { // disable everything again
            gl.glActiveTexture(GL10.GL_TEXTURE1);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        gl.glClientActiveTexture(GL10.GL_TEXTURE0);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glPopMatrix();
    }
    public void invalidateAlpha() {
        alphaBitmapValid = false;
    }
    /**
     * Changes the bitmap's pixels in place, and the next draw uploads the result.
     */
    public void colorShift(int source, int target) {
        TextureManipulator.colorShift(textureBitmap, source, target);
        textureBitmapValid = false;
    }
}
