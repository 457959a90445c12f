/*
 * Shows one picture and zooms it with a pinch: each scale gesture updates the running scale and
 * applies it as the image matrix.
 */
package com.nornerix.kshare;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the picture of the "imageUri" extra; pinching zooms it between 1x and 5x.
 */
public class ZoomInZoomOut extends AppCompatActivity {
    ImageView imageView;
    ScaleGestureDetector scaleGestureDetector;
    Matrix matrix = new Matrix();
    float scale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_in_zoom_out);
        imageView = findViewById(R.id.imageView);
        imageView.setImageURI(Uri.parse(getIntent().getStringExtra("imageUri")));
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The running factor is clamped to 1..5; at 4 with a gesture factor of 1.5, the
                // result is 6, which is cut to 5.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                // setScale replaces the whole matrix, so each gesture zooms the picture about the
                // current fingers.
                matrix.setScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        // Every touch is passed to the detector and reported as handled.
        return true;
    }
}
