/*
 * Compound view that inflates an image button and a text label into itself and configures them
 * from XML attributes: label text and color, image resource and an optional sound name. Clicks on
 * the inner image button reach this view, which plays the chosen sound and then forwards the click
 * to the listener given through setOnClickListener. While the image is pressed it is tinted grey.
 */
package com.caltatia.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltatia.android.R;

public class LabelledImageButton extends LinearLayout implements View.OnClickListener {

    /**
     * Raw resource id of the click sound, or -1 for none.
     */
    private int soundId = -1;
    private ImageButton imageBtn;
    private TextView labelText;
    private String labelStr;
    private int imageRes;
    View.OnClickListener clickListener = null;
    Context ctx;

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx=context;
        // Inflation must come first because the retrieve methods look up the inflated views, and
        // imageBtn is assigned only in retrieveImageSrc, so the touch listener below must follow
        // it.
        initializeLayoutBasics(context);
        retrieveLabelString(context,attrs);
        retrieveImageSrc(context,attrs);
        retrieveSoundString(context, attrs);
        imageBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // Darken the image while pressed
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        imageBtn.setColorFilter(Color.argb(150, 155, 155, 155));
                        imageBtn.invalidate();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        imageBtn.clearColorFilter();
                        imageBtn.invalidate();
                    }

                // Returning false leaves the event unconsumed, so the button still performs its
                // click.
                return false;
            }
        });

        // The system click sound is turned off, so that only the configured sound, if any, is
        // heard.
        imageBtn.setSoundEffectsEnabled(false);
        imageBtn.setOnClickListener(this);
    }

    private void initializeLayoutBasics(Context context){

        this.setOrientation(HORIZONTAL);

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.custom_labelledimagebutton, this);
    }
    /**
     * Sets the label text and color; the color attribute must be a valid color string or
     * parseColor throws.
     */
    private void retrieveLabelString(Context context, AttributeSet attrs){
        labelText = (TextView)findViewById(R.id.custom_label);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LabelledImageButton);
        labelStr = a.getString(R.styleable.LabelledImageButton_labelText);
        String labelColor = a.getString(R.styleable.LabelledImageButton_labelColor);
        labelText.setTextColor(Color.parseColor(labelColor));
        labelText.setText(labelStr);
        a.recycle();
    }
    private void retrieveImageSrc(Context context, AttributeSet attrs){
        imageBtn = (ImageButton)findViewById(R.id.custom_image);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LabelledImageButton);
        imageRes = a.getResourceId(R.styleable.LabelledImageButton_labelImage,0);
        imageBtn.setImageResource(imageRes);
        a.recycle();
    }

    private void retrieveSoundString(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs,
                                          R.styleable.LabelledImageButton);
        String soundStr = a.getString(R.styleable.LabelledImageButton_labelSound);
        a.recycle();
        // A missing or unknown name leaves soundId at -1, which onClick treats as no sound.
        if (soundStr == null)
            return;
        if (soundStr.equals("error"))
            soundId = R.raw.error;
        else if (soundStr.equals("flip"))
            soundId = R.raw.flip;
        else if (soundStr.equals("ok"))
            soundId = R.raw.ok;
        else if (soundStr.equals("press"))
            soundId = R.raw.press;
        else if (soundStr.equals("press2"))
            soundId = R.raw.press2;
        else if (soundStr.equals("reset"))
            soundId = R.raw.reset;
        else if (soundStr.equals("tick"))
            soundId = R.raw.tick;

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void onClick(View v) {

        if (clickListener != null)
        {
            if (soundId >= 0)
                Utils.playSound(ctx, soundId);
            // v is the inner ImageButton, not this layout. The sound plays only when a listener is
            // set.
            clickListener.onClick(v);
        }

    }
}
