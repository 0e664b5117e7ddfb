package com.syterio.whatsappbot;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

/**
 * Image-load callback that logs each stage and passes only a successful bitmap to onBitmapLoaded.
 */
public class BitmapLoadListener implements com.a.a.b.f.a_2 {

	private static final String TAG="com.syterio.whatsappbot.e";
	
	protected ImageView imageView;
    protected int state;

    public BitmapLoadListener(ImageView iv) {
        this.imageView = iv;
        this.state = 0;
    }

    @Override
    public final void a(String imageUri) {

    	Log.d(TAG, "onLoadingStarted: "+imageUri);
        
    }

    @Override
    public final void a(String imageUri, com.a.a.b.a.b_2 failReason) {

    	Log.d(TAG, "onLoadingFailed: "+imageUri + "," + failReason.toString());
    }

    @Override
    public final void a(String imageUri, Bitmap loadedImage) {

    	Log.d(TAG, "onLoadingComplete: "+imageUri);
    	
        onBitmapLoaded(loadedImage);
    }

    @Override
    public final void b(String imageUri) {
    	Log.d(TAG, "onLoadingCancelled: "+imageUri);
    }

    /**
     * Subclasses override this to use the bitmap; it does nothing by default.
     */
    protected void onBitmapLoaded(Bitmap bm) {
    }
	
}
