/*
 * Renders a bottom photo with a top photo drawn over it in OpenGL, the top paired with a 256x256
 * mask that brush dabs paint into. drawCircleAt maps view positions into mask pixels and draws
 * with a Paint set up by setEraserMode and setBrushSizePercent. The GL callbacks draw the planes,
 * while recycleLocker keeps a frame from overlapping recycle or swap. alphaLocker guards mask
 * pixels during strokes, copies and loads.
 */
package com.caltatia.android.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.caltatia.android.CaltaTiaServices;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MixRenderer implements GLSurfaceView.Renderer {

	/**
	 * Side in pixels of the square mask; loadAlpha rejects saved masks of any other size.
	 */
	public static final int alphaSize = 256;
	int circleRadius = -1;
	int circleBlur = -1;
	final int circleRadiusMin = 3;
	final int circleRadiusDef = 10;
	final int circleRadiusMax = 30;
	final int blurMin = 1;
	final int blurDef = 10;
	final int blurMax = 10;

	float viewRatio = 1f;
	float imageRatio = 1f;
	/**
	 * Read by onDrawFrame both before and inside recycleLocker, so frames are skipped during a
	 * swap and after recycle.
	 */
	boolean switching = false;
	boolean isRecycled = false;
	boolean showingCirclePreview = false;
	final Object recycleLocker = new Object();
	final Object alphaLocker = new Object();
	Paint paint = new Paint();

	TexturedPlane photoBottom;
	TexturedPlane photoTop;
	CirclePlane brushPreview;
	Bitmap alphaBitmap; // alpha channel of top image
	Canvas canvas; // alpha canvas
	FaceMatcher faceMatcher;

	public MixRenderer(Context context, FaceMatcher faceMatcher) {
		this.faceMatcher = faceMatcher;
		brushPreview = new CirclePlane();

		// load bottom image
		Bitmap bmp = faceMatcher.getBottomBitmap();
		photoBottom = new TexturedPlane(bmp, context);
		float imageWidth = bmp.getWidth();
		bmp.recycle();

		// load top image
		bmp = faceMatcher.getTopBitmap();
		photoTop = new TexturedPlane(bmp, context);
		float imageHeight = bmp.getHeight();
		bmp.recycle();

		// The ratio uses the bottom image's width and the top image's height, so both images are
		// taken to share dimensions.
		imageRatio = imageWidth / imageHeight;

		alphaBitmap = Bitmap.createBitmap(alphaSize, alphaSize,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(alphaBitmap);
		resetAlpha();

		setEraserMode(false);
		setBrushSizePercent(50);
	}

	/**
	 * draws circle with given alpha at given coordinates
	 * 
	 * @param pos
	 *            should be in range 0..1
	 */
	public void drawCircleAt(Vector2D pos) {
		if (canvas == null)
			return;
		if (pos == null)
			throw new NullPointerException();
		// Recentres on 0, stretches the axis along which the image is letterboxed in the view,
		// then shrinks the axis padded inside the square texture. With viewRatio 0.5, imageRatio
		// 1.5 and pos (0.5, 0.25), y goes to -0.25, times 3 is -0.75, and divided by 1.5 is -0.5,
		// giving (128, 0) after scaling by 256.
		Vector2D p;
		// transform screen-space to texture-space
		p = pos.clone();
		p.y -= 0.5f;
		p.x -= 0.5f;
		if (viewRatio < imageRatio)
			p.y *= imageRatio / viewRatio;
		else
			p.x *= viewRatio / imageRatio;
		if (imageRatio < 1f)
			p.x *= imageRatio;
		else
			p.y /= imageRatio;
		p.y += 0.5f;
		p.x += 0.5f;
		p.scale(alphaSize);
		RectF bounds = new RectF(0, 0, canvas.getWidth() - 1,
				canvas.getHeight() - 1);
		// Clamping keeps dabs in the letterbox margin on the mask edge instead of off the canvas.
		p.limitBounds(bounds);

		synchronized (alphaLocker) {
			// Locked so saveAlpha and loadAlpha never see a half-drawn circle.
			canvas.drawCircle(p.x, p.y, circleRadius, paint);
		}
		photoTop.invalidateAlpha();
	}

	private void resetAlpha() {
		canvas.drawARGB(255, 255, 255, 255);
		photoBottom.setAlphaBitmap(null);
		photoTop.setAlphaBitmap(alphaBitmap);
	}

	private void swapAlpha() {
		alphaBitmap = faceMatcher.swapAlpha(alphaBitmap);
		canvas = new Canvas(alphaBitmap);
		photoBottom.setAlphaBitmap(null);
		photoTop.setAlphaBitmap(alphaBitmap);
	}

	/**
	 * returns a copy of top photo alpha map
	 * 
	 * @return new Bitmap with alpha channel
	 */
	public Bitmap saveAlpha() {
		synchronized (alphaLocker) {
			// Copied under the lock so a stroke in progress cannot tear it; the caller owns and
			// recycles the copy.
			return alphaBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * loads alpha bitmap to top photo
	 * 
	 * @param savedAlpha
	 *            saved alpha bitmap
	 * @return true if loaded successful, false if bitmaps does not fit
	 */
	public boolean loadAlpha(Bitmap savedAlpha) {
		// check if not too old alpha
		if (savedAlpha.getWidth() != canvas.getWidth()
				|| savedAlpha.getHeight() != canvas.getHeight())
			return false;

		// A mask of another size, such as 512x512, has already returned false with the current
		// mask unchanged. Pixels are read outside the lock, and only the write into alphaBitmap is
		// guarded.
		int[] buff = new int[savedAlpha.getWidth() * savedAlpha.getHeight()];
		savedAlpha.getPixels(buff, 0, savedAlpha.getWidth(), 0, 0,
				savedAlpha.getWidth(), savedAlpha.getHeight());
		synchronized (alphaLocker) {
			alphaBitmap.setPixels(buff, 0, savedAlpha.getWidth(), 0, 0,
					savedAlpha.getWidth(), savedAlpha.getHeight());
		}
		photoTop.invalidateAlpha();
		return true;
	}

	/**
	 * saves top and bottom image to files for later mixing (when image will be
	 * saved)
	 */
	public void saveImages(Activity actctx,
			boolean swapped) {
		// The bottom image is stored through saveTopToMixPictBmp. FinalMixer.saveCurrentMix passes
		// that bitmap as photo1, so it shows where the mask alpha is 0.
		Bitmap bottomBmp = faceMatcher.getBottomBitmap();
		CaltaTiaServices.getInstance(actctx).saveTopToMixPictBmp(actctx, bottomBmp);
		bottomBmp.recycle();
		Bitmap topBmp = faceMatcher.getTopBitmap();
		CaltaTiaServices.getInstance(actctx).saveBottomToMixPictBmp(actctx, topBmp);
		topBmp.recycle();
	}

	public void recycle() {
		synchronized (recycleLocker) {
			// Set under recycleLocker so a frame already drawing finishes before the bitmaps are
			// freed. canvas becomes null so later drawCircleAt calls return early.
			isRecycled = true;
		}
		alphaBitmap.recycle();
		alphaBitmap = null;
		photoBottom.recycle();
		photoBottom = null;
		photoTop.recycle();
		photoTop = null;
		canvas = null;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (isRecycled)
			return;
		// dont draw while switching
		if (switching)
			return;

		synchronized (recycleLocker) {
			// Checked again under the lock because recycle or swap may have set a flag after the
			// unlocked check.
			if (isRecycled || switching)
				return;

			gl.glPushMatrix();

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			photoBottom.draw(gl);
			photoTop.draw(gl);
			if (showingCirclePreview)
				brushPreview.draw(gl);

			gl.glPopMatrix();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// update view ratio
		viewRatio = (float) width / (float) height;
		photoBottom.setRatio(viewRatio);
		photoTop.setRatio(viewRatio);
		brushPreview.setRatio(viewRatio);

		gl.glViewport(0, 0, width, height);

		// Select The Projection Matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Create An Ortho View
		gl.glOrthof(0, 1, 0, 1, 1, -1);
		gl.glClearColor(0, 0, 0, 1);
		// Reset The Projection Matrix
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		photoBottom.loadTextures(gl);
		photoTop.loadTextures(gl);

		// Enable Texture Mapping
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Enable Smooth Shading
		gl.glShadeModel(GL10.GL_SMOOTH);
		// Black Background
		gl.glClearColor(0f, 0f, 0f, 0.5f);
		// Depth Buffer Setup
		gl.glClearDepthf(1.0f);
		// Enables Depth Testing
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// The Type Of Depth Testing To Do
		gl.glDepthFunc(GL10.GL_LEQUAL);
		// Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	/**
	 * enables/disables eraser mode for brush.
	 */
	public void setEraserMode(boolean enabled) {
		// In eraser mode, DARKEN combines alpha as Sa + Da - Sa*Da, and the colour matrix doubles
		// source alpha from 50 to 100, so each dab raises mask alpha. In brush mode, MULTIPLY
		// gives Sa*Da with Sa 220/255, so each dab lowers it to about 86 percent.
		if (enabled) {
			paint.setARGB(50, 255, 255, 255);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			float[] m = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0,
					0, 0, 0, 0, 2, 0 };
			paint.setColorFilter(new ColorMatrixColorFilter(m));
		} else {
			paint.setARGB(220, 255, 255, 255);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			paint.setColorFilter(null);
		}
	}

	public void swap(boolean discardMask, Context ctx) {
		// run long switching; set under recycleLocker, so a frame that is drawing ends first
		synchronized (recycleLocker) {
			// While switching is set, onDrawFrame draws nothing, so no frame shows planes with
			// half-updated textures or masks.
			switching = true;
		}
		faceMatcher.swap();
		// swap images & masks
		if (discardMask) {
			resetAlpha();
		} else {
			swapAlpha();
		}
		// set textures
		Bitmap bitmap = faceMatcher.getTopBitmap();
		photoTop.setTextureBitmap(bitmap, ctx);
		bitmap.recycle();
		bitmap = faceMatcher.getBottomBitmap();
		photoBottom.setTextureBitmap(bitmap, ctx);
		bitmap.recycle();
		// finished switching
		synchronized (recycleLocker) {
			switching = false;
		}
	}

	public void reset() {
		resetAlpha();
	}

	public void colorShift(int fromColor, int toColor, boolean top) {
		TexturedPlane plane;
		if (top)
			plane = photoTop;
		else
			plane = photoBottom;
		plane.colorShift(fromColor, toColor);
	}

	public void setBrushSizePercent(int percent) {
		if (percent <= 0f || percent > 100f)
			throw new IllegalArgumentException();
		float factor;
		// Radius is piecewise linear, from 3 toward 10 at 50 percent and on to 30 at 100. For
		// example, 25 percent gives round(3.5 + 3) = 7 and 75 percent gives 20.
		if (percent < 50) {
			factor = circleRadiusDef - circleRadiusMin;
			circleRadius = Math.round(factor * (percent / 50f) + circleRadiusMin);
		} else {
			factor = circleRadiusMax - circleRadiusDef;
			circleRadius = Math
					.round(factor * ((percent - 50f) / 50f) + circleRadiusDef);
		}
		int newBlur;
		// Blur rises from 1 toward 10 below 50 percent and stays 10 above it, since blurMax equals
		// blurDef; 25 percent gives (int) 4.5 + 1 = 5. The BlurMaskFilter is rebuilt only when
		// this value changes.
		if (percent < 50) {
			factor = blurDef - blurMin;
			newBlur = Math.round((int) (factor * (percent / 50f)) + blurMin);
		} else {
			factor = blurMax - blurDef;
			newBlur = Math
					.round((int) (factor * ((percent - 50f) / 50f)) + blurDef);
		}

		float scale = (float) circleRadius / (float) alphaSize;
		// just to not drop to 0
		scale += 0.001953125f;
		brushPreview.setScale(scale);
		if (newBlur != circleBlur) {
			circleBlur = newBlur;
			paint.setMaskFilter(new BlurMaskFilter(circleBlur, BlurMaskFilter.Blur.NORMAL));
		}
	}

	public void setShowingCirclePreview(boolean value) {
		showingCirclePreview = value;
	}

}
