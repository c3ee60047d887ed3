/*
 * Runs a live wallpaper whose engine draws a native water-ripple effect through a GLSurfaceView
 * bound to the wallpaper surface. onCreate loads preferences into engine fields and attaches a
 * WaterRenderer when OpenGL ES 2.0 is available. On the GL thread the renderer passes the
 * background to initRipple at each surface change, then per frame sleeps to the target rate and
 * calls renderFrame. On the main thread drawFrame reposts itself every speedrain milliseconds
 * while visible with rain on, queueing a random ripple, and touches queue ripples where they land.
 */
package com.garsania.notewallpaper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class LiveWallpaper extends WallpaperService {
	/**
	 * frameCount counts frames since the last rate log; fpsframe is the target rate read by
	 * limitFrameRate, kept unchanged when chfs is not "0" to "8".
	 */
	private int frameCount;
	private int fpsframe;

	private Context context = this;

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public float rainsize;

	public class GLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private static final String TAG = "GLEngine";
		/**
		 * Built with no looper argument, so it binds to the constructing thread's looper; reusing
		 * the one mDrawFrame instance lets removeCallbacks cancel every pending post.
		 */
		private final Handler mHandler = new Handler();

		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private WallpaperGLSurfaceView glSurfaceView;
		/**
		 * True only after a renderer is attached; onVisibilityChanged checks it before calling the
		 * view's onResume and onPause, which rely on a renderer being set.
		 */
		public boolean rendererSet;
		private WaterRenderer waterrender;
		/**
		 * Start as the display size and are replaced by the surface size; addRandomRipple picks
		 * drops in [0, width) and [0, height).
		 */
		private int width;
		private int height;
		/**
		 * Both start at 0, so the first limitFrameRate call skips sleeping and the first
		 * logFrameRate call logs at once.
		 */
		private long frameStartTimeMs;
		private long startTimeMs;
		public boolean mVisible;
		private Random rand;
		public static final int ID_SOUND_UP = 0;

		private int size;
		private long speed;
		private long speedrain;
		public Boolean rainenable;
		public Boolean touchenable;
		public Boolean soundenable;
		public String fps;
		public String rainsizeflag;
		public float sizerain;
		public String backgroundmain;
		public String rainsppedflag;
		public Bitmap i_Background;

		public GLEngine() {

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			width = context.getResources().getDisplayMetrics().widthPixels;
			height = context.getResources().getDisplayMetrics().heightPixels;
			rand = new Random();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaper.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			backgroundmain = pref.getString("background", "0");
			capnhathinhnen(backgroundmain);
			size = PreferenceManager.getDefaultSharedPreferences(
					LiveWallpaper.this).getInt("Size", 100);
			// Integer division: the default 100 gives 2, so rainsize becomes 3; any stored value
			// under 50 gives 0 and rainsize 1.
			size = size / 50;
			UpdateSize(size);
			speed = PreferenceManager.getDefaultSharedPreferences(
					LiveWallpaper.this).getInt("Speed", 100);
			// With the default speed 100, speedrain is 10000 - 5000 + 1 = 5001 ms between drops.
			UpdateSpeed(speed);
			fps = pref.getString("chfs", "3");
			capnhatflagfps(fps);
			rainenable = pref.getBoolean("rain_enable", true);
			touchenable = pref.getBoolean("touch_enable", true);
			soundenable = pref.getBoolean("sound_enable", true);
			glSurfaceView = new WallpaperGLSurfaceView(LiveWallpaper.this);
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();
			// && binds tighter than ||, so this is true when the device reports GL ES 2.0 or
			// later, or on API 15+ emulator-like builds.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000
					|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
					&& (Build.FINGERPRINT.startsWith("generic")
							|| Build.FINGERPRINT.startsWith("unknown")
							|| Build.MODEL.contains("google_sdk")
							|| Build.MODEL.contains("Emulator") || Build.MODEL
								.contains("Android SDK built for x86"));

			waterrender = new WaterRenderer(LiveWallpaper.this);

			if (supportsEs2) {
				// Request an OpenGL ES 2.0 compatible context.
				glSurfaceView.setEGLContextClientVersion(2);

				// 3.0-only on mobile
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					glSurfaceView.setPreserveEGLContextOnPause(true);
				}

				// Set the render
				glSurfaceView.setRenderer(waterrender);
				rendererSet = true;
			} else {
				Toast.makeText(LiveWallpaper.this,
						"This device does not support OpenGL ES 2.0.",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.mVisible = visible;
			if (rendererSet) {
				// On show, the GL thread resumes and the rain loop restarts with an immediate
				// drop; on hide, pending drops are cancelled before the GL thread pauses.
				if (visible) {
					glSurfaceView.onResume();
					if (rainenable)
						drawFrame();
					else
						mHandler.removeCallbacks(mDrawFrame);
				} else {
					mHandler.removeCallbacks(mDrawFrame);
					glSurfaceView.onPause();
				}
			}
		}

		void drawFrame() {
			glSurfaceView.addRandomRipple(1.0f, 2.0f);
			// Removing first keeps at most one post queued, even when onVisibilityChanged calls
			// this while one is pending; with rain_enable off the loop ends after this drop.
			mHandler.removeCallbacks(mDrawFrame);
			// Reschedule the next redraw
			if (mVisible) {
				if (rainenable)
					mHandler.postDelayed(mDrawFrame, speedrain);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			this.mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
			PreferenceManager.getDefaultSharedPreferences(LiveWallpaper.this)
					.unregisterOnSharedPreferenceChangeListener(this);
			// onWallpaperDestroy forwards to onDetachedFromWindow, which stops the view's GL
			// thread; this view is never added to a window, so it would not get that call
			// otherwise.
			glSurfaceView.onWallpaperDestroy();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (soundenable) {
				}
				if (touchenable)
					glSurfaceView.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchenable) {
					glSurfaceView.onTouchEvent(event);
				}
				break;
			}
			super.onTouchEvent(event);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Background and size changes reach native code only at the renderer's next
			// onSurfaceChanged; a new speedrain applies from the next post, and re-enabling rain
			// waits for the next visibility change.
			if (key.equals("background")) {
				backgroundmain = sharedPreferences.getString(key, "0");
				capnhathinhnen(backgroundmain);
			}
			if (key.equals("rain_enable")) {
				rainenable = sharedPreferences.getBoolean(key, true);
			}
			if (key.equals("touch_enable")) {
				touchenable = sharedPreferences.getBoolean(key, true);
			}

			if (key.equals("sound_enable")) {
				soundenable = sharedPreferences.getBoolean(key, true);
			} else if (key.compareToIgnoreCase("Size") == 0) {
				size = sharedPreferences.getInt("Size", 100);
				size = size / 50;
				UpdateSize(size);
			}

			else if (key.compareToIgnoreCase("Speed") == 0) {
				speed = sharedPreferences.getInt("Speed", 100);
				UpdateSpeed(speed);
			}

			if (key.equals("chfs")) {
				fps = sharedPreferences.getString(key, "3");
				capnhatflagfps(fps);
			}
		}

		/**
		 * Recycles the previous bitmap first, holding the engine's lock so that the renderer's
		 * onSurfaceChanged never sees it recycled or null. An index outside "0" to "4" leaves
		 * i_Background null, which onSurfaceChanged cannot handle.
		 */
		private synchronized void capnhathinhnen(String index) {
			if (i_Background != null && !i_Background.isRecycled()) {
				System.out.println("Bitmap will be recycled!");
				i_Background.recycle();
				i_Background = null;
			}

			// Index map: "1" to bg1, "2" to bg2, "0" to bg3, "3" to bg4, "4" to bg5.
			Bitmap temp = null;
			if (index.equals("1"))
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg1);
			else if (index.equals("2"))
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg2);
			else if (index.equals("0"))
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg3);
			else if (index.equals("3"))
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg4);
			else if (index.equals("4"))
				temp = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg5);

			this.i_Background = temp;
		}

		private void UpdateSpeed(long speed) {
			// Worked values: speed 100 gives 5001 ms, 200 gives 1 ms, 0 gives 10001 ms, and 250
			// gives -2499, flipped to 2499 so postDelayed never gets a negative delay.
			speedrain = 10000 - speed * 50 + 1;
			if (speedrain < 0)
				speedrain *= (-1);
		}

		private void UpdateSize(int size) {
			rainsize = size + 1;
		}

		private void capnhatflagfps(String index) {
			if (index.equals("0")) {
				// Maps "0" to "8" onto 50 to 90 frames per second in steps of 5.
				fpsframe = 50;
			} else if (index.equals("1")) {
				fpsframe = 55;
			} else if (index.equals("2")) {
				fpsframe = 60;
			} else if (index.equals("3")) {
				fpsframe = 65;
			} else if (index.equals("4")) {
				fpsframe = 70;
			} else if (index.equals("5")) {
				fpsframe = 75;
			} else if (index.equals("6")) {
				fpsframe = 80;
			} else if (index.equals("7")) {
				fpsframe = 85;
			} else if (index.equals("8")) {
				fpsframe = 90;
			}
		}

		public Bitmap resizeImage(Bitmap bitmap, int w, int h) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float scaleWidth = ((float) w) / width;
			float scaleHeight = ((float) h) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			matrix.postRotate(270);
			return Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		}

		/**
		 * Runs on the view's GL thread; every native ripple call here is made on it, directly or
		 * through queueEvent.
		 */
		class WaterRenderer implements GLSurfaceView.Renderer {
			private final Context context;

			public WaterRenderer(Context context) {
				this.context = context;
			}

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// Rotates a copy by 270 degrees for initRipple; the step argument is integer
				// division, so width 1080 gives 12.
				synchronized (GLEngine.this) {
					Matrix m = new Matrix();
					m.setRotate(270);
					Bitmap rotated = Bitmap.createBitmap(i_Background, 0, 0,
							i_Background.getWidth(), i_Background.getHeight(), m,
							true);
					Getfuctionjni.initRipple(rotated, width / 90, rainsize, width,
							height);
				}
			}

			/**
			 * Sleeps out the frame budget: at 65 fps it is 1000 / 65 = 15 ms, so 10 ms elapsed
			 * means a 5 ms sleep; timing restarts after the sleep.
			 */
			private void limitFrameRate(int framesPerSecond) {
				long elapsedFrameTimeMs = SystemClock.elapsedRealtime()
						- frameStartTimeMs;
				long expectedFrameTimeMs = 1000 / framesPerSecond;
				long timeToSleepMs = expectedFrameTimeMs - elapsedFrameTimeMs;

				if (timeToSleepMs > 0) {
					SystemClock.sleep(timeToSleepMs);
				}

				frameStartTimeMs = SystemClock.elapsedRealtime();
			}

			private void logFrameRate() {
				long elapsedRealtimeMs = SystemClock.elapsedRealtime();
				double elapsedSeconds = (elapsedRealtimeMs - startTimeMs) / 1000.0;
				// Logs the average once a second has passed, e.g. 60 frames in 1.02 s gives about
				// 58.8fps.
				if (elapsedSeconds >= 1.0) {
					Log.v(TAG,
							(frameCount / elapsedSeconds) + "fps");

					startTimeMs = SystemClock.elapsedRealtime();
					frameCount = 0;
				}

				frameCount++;
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				limitFrameRate(fpsframe);
				logFrameRate();
				Getfuctionjni.renderFrame();
			}
		}

		class WallpaperGLSurfaceView extends GLSurfaceView {
			private static final String TAG = "WallpaperGLSurfaceView";

			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			/**
			 * GLSurfaceView's constructor registers its surface callbacks through getHolder(), so
			 * returning the engine's holder makes GL render into the wallpaper surface.
			 */
			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			public void onWallpaperDestroy() {
				super.onDetachedFromWindow();
			}

			public void addRandomRipple(float x, float y) {
				final float dropX = rand.nextInt(width);
				final float dropY = rand.nextInt(height);
				queueEvent(new Runnable() {
					public void run() {
						Getfuctionjni.Rippletouchevent(dropX, dropY);
					}
				});
			}

			@Override
			public boolean onTouchEvent(final MotionEvent event) {
				// Forwarded to the GL thread, and the touch is always reported as consumed. The
				// coordinates are read now, as the platform recycles the event once this returns.
				final float x = event.getX();
				final float y = event.getY();
				queueEvent(new Runnable() {
					public void run() {
						Getfuctionjni.Rippletouchevent(x, y);
						Log.i("add by jdoe", "x = " + x + "~~y = " + y);
					}
				});
				return true;
			}
		}
	}

}
