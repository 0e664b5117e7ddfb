/*
 * Adapts Universal Image Loader's loading callbacks into a single hook. The four library callbacks
 * are final and only log, and a successful load passes its Bitmap to onBitmapLoaded, which
 * subclasses override to use the image.
 */
package com.syterio.whatsappbot;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class BitmapLoadListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

	private static final String TAG=BitmapLoadListener.class.getName();
	
	/**
	 * Protected so subclasses can reach the target view and the state value, which starts at 0.
	 */
	protected ImageView imageView;
    protected int state;

    public BitmapLoadListener(ImageView iv) {
        this.imageView = iv;
        this.state = 0;
    }

    @Override
    public final void onLoadingStarted(String imageUri, View view) {

    	Log.d(TAG, "onLoadingStarted: "+imageUri);
        
    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

    	Log.d(TAG, "onLoadingFailed: "+imageUri + "," + failReason.toString());
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    	Log.d(TAG, "onLoadingComplete: "+imageUri);
    	
        // Failed or cancelled loads never reach this hook, so a subclass sees only finished
        // bitmaps.
        onBitmapLoaded(loadedImage);
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) {
    	Log.d(TAG, "onLoadingCancelled: "+imageUri);
    }

    /**
     * Empty by default; override it to act on the loaded image.
     */
    protected void onBitmapLoaded(Bitmap bm) {
    }
	
}
