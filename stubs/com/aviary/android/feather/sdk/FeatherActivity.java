package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the photo editor, a host program that is not rebuilt here: it has no editing
 * tools, copies the input image (the intent's data) to the "output" Uri and returns RESULT_OK.
 */
public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri in = getIntent().getData();
        Uri out = getIntent().getParcelableExtra("output");
        try {
            if (!in.equals(out)) {
                InputStream is = getContentResolver().openInputStream(in);
                OutputStream os = getContentResolver().openOutputStream(out);
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1)
                    os.write(buf, 0, len);
                is.close();
                os.close();
            }
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
