/*
 * Keeps a bitmap out of memory by writing it as a JPEG to a temporary file in the app cache
 * directory and decoding it again on each get or draw. isSet tells whether a file currently holds
 * an image, and every accessor throws IllegalStateException when it is false. set(null) and
 * recycle delete the file.
 */
package com.caltatia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileBackedBitmap
{
    boolean isSet = false;
    File backingFile = null;
    int width, height;
    Context context = null;

    public FileBackedBitmap(Context context)
    {
        if(context == null)
            throw new NullPointerException();
        this.context = context;
    }

    private void removeBackingFile()
    {
        if (backingFile != null)
        {
            backingFile.delete();
            backingFile = null;
        }
    }

    private void createNewBackingFile()
    {
        removeBackingFile();
        try
        {
            backingFile = File.createTempFile("FileBackedBitmap", ".jpg", context.getCacheDir());
            backingFile.deleteOnExit();
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't create backing file for bitmap", e);
        }
    }

    public void recycle()
    {
        this.set(null);
    }

    public void set(Bitmap outBmp)
    {
        if (outBmp == null)
        {
            isSet = false;
            removeBackingFile();
        }
        else
        {
            width = outBmp.getWidth();
            height = outBmp.getHeight();
            // Each set writes a fresh file and deletes the previous one, so an instance keeps one
            // backing file at a time.
            createNewBackingFile();
            assert backingFile != null;
            try
            {
                FileOutputStream out = new FileOutputStream(backingFile);
                // JPEG drops any alpha channel and is lossy even at quality 100, so get returns a
                // close copy, not the original pixels.
                outBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);// maximum quality
                out.close();
            }
            catch (Exception e)
            {
                // Clearing first deletes the partial file and resets isSet before the error is
                // passed on.
                this.set(null);
                throw new RuntimeException("Couldn't save bitmap to temporary storage", e);
            }
            isSet = true;
        }
    }

    public Bitmap get()
    {
        if (!isSet)
            throw new IllegalStateException("Bitmap is not set");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;// load full size image in memory
        // Each call decodes a new Bitmap that the caller owns and should recycle.
        Bitmap bmp = BitmapFactory.decodeFile(backingFile.getAbsolutePath(), options);
        bmp.setDensity(0);// consider as full size bitmap
        return bmp;
    }

    public void draw(Canvas c, Matrix m)
    {
        if (!isSet)
            throw new IllegalStateException("Bitmap is not set");
        final Bitmap bmp = this.get();
        c.drawBitmap(bmp, m, null);
        // The decoded copy is needed only for this one draw, so it is freed right away.
        bmp.recycle();
    }

    public int getWidth()
    {
        if (!isSet)
            throw new IllegalStateException("Bitmap is not set");
        return width;
    }

    public int getHeight()
    {
        if (!isSet)
            throw new IllegalStateException("Bitmap is not set");
        return height;
    }
}
