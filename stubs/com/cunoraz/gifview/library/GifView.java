/*
 * Replacement for the GifView library, which no registry here serves: a view that shows a GIF
 * from res/raw and plays it in a loop. Only the members that the app calls.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
    private Movie movie;
    private Bitmap still;
    private long startTime;
    private boolean playing;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Where the GIF can't be decoded for playing, its first frame is shown still. */
    public void setGifResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        still = movie == null ? BitmapFactory.decodeResource(getResources(), resId) : null;
        requestLayout();
        invalidate();
    }

    public void play() {
        playing = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            setMeasuredDimension(movie.width(), movie.height());
        } else if (still != null) {
            setMeasuredDimension(still.getWidth(), still.getHeight());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            if (still != null) {
                canvas.drawBitmap(still, 0, 0, null);
            }
            return;
        }
        int duration = movie.duration();
        movie.setTime(playing && duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        movie.draw(canvas, 0, 0);
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
