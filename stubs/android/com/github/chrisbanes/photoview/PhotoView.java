/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves. The
 * served fork io.getstream:photoview does the zooming: its PhotoView class is final, so this view
 * hands its image to the fork's PhotoViewAttacher, as that PhotoView does itself.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import io.getstream.photoview.PhotoViewAttacher;

public class PhotoView extends AppCompatImageView {

    private final PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        attacher = new PhotoViewAttacher(this);
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // ImageView's constructor sets a scale type before the attacher exists.
        if (attacher == null) super.setScaleType(scaleType);
        else attacher.setScaleType(scaleType);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        attacher.setOnClickListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) attacher.update();
    }
}
