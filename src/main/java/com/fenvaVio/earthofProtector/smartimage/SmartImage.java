/*
 * Contract for image sources that build a Bitmap on demand from a Context.
 */
package com.fenvaVio.earthofProtector.smartimage;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	public Bitmap getBitmap(Context context);
}
