/*
 * Static native ripple entry points, backed by the "image" library loaded at class initialization.
 */
package com.garsania.notewallpaper;

import android.graphics.Bitmap;

public class Getfuctionjni {
	
	public native static void renderFrame();

	public native static void initRipple(Bitmap bitmap, float step, float size, int width, int height);

	public native static void freeBuffers();

	public native static void Rippletouchevent(float x, float y);

	static {
		System.loadLibrary("image");
	}
}
