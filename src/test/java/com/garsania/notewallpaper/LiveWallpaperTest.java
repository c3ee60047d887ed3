/*
 * Robolectric tests of the live wallpaper: each starts the service on a simulated OpenGL ES 2.0
 * device, then drives its engine through preference changes, touches, visibility and destroy,
 * checking what it shows and schedules. Preferences go through the app's default
 * SharedPreferences, the same store the settings screen writes, so a commit reaches the running
 * engine. Touches cross to the GL thread, so tests poll the log for the line that thread writes.
 * Rain timing is read from the main looper's scheduled tasks, and one test renders real pixels
 * through an EGL context to check orientation and ripples.
 */
package com.garsania.notewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lwjgl.opengles.GLES20.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengles.GLES;
import org.lwjgl.system.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the engine and the settings screen, so commits here are seen by both;
	 * Robolectric gives each test an empty store.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set by start and read where a test needs the service's own fields, such as rainsize.
	 */
	private LiveWallpaper service;

	/** Starts the wallpaper as Android does, on a device that reports OpenGL ES 2.0. */
	private LiveWallpaper.GLEngine start() {
		ConfigurationInfo info = new ConfigurationInfo();
		// ConfigurationInfo packs the major version in the upper 16 bits and the minor in the
		// lower, so this reads as 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		service = Robolectric.setupService(LiveWallpaper.class);
		LiveWallpaper.GLEngine engine = (LiveWallpaper.GLEngine) service.onCreateEngine();
		// The platform calls onCreate after onCreateEngine; the tests check the loaded background
		// and rendererSet right after this call.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	private boolean shows(LiveWallpaper.GLEngine engine, int drawable) {
		// sameAs compares size and pixels, so the engine's background must match the decoded
		// drawable exactly.
		return engine.i_Background.sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	/** Milliseconds until the pending rain redraw, or -1 when none is pending. */
	private static long rainDelay(LiveWallpaper.GLEngine engine) {
		Handler handler = ReflectionHelpers.getField(engine, "mHandler");
		// Both fields are private to the engine and read by reflection; the delay assumes the
		// redraw is the looper's next task, so a redraw posted 5001 ms ahead gives 5001.
		return handler.hasCallbacks(ReflectionHelpers.getField(engine, "mDrawFrame"))
				? shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()
				: -1;
	}

	/** Waits for the GL thread to have handed the touch at (x, y) to libimage. */
	private static void awaitTouch(float x, float y) throws InterruptedException {
		// Float concatenation matches the GL thread's line, so awaitTouch(12, 34) looks for "x =
		// 12.0~~y = 34.0".
		String line = "x = " + x + "~~y = " + y;
		// Polls every 10 ms for up to 1000 rounds, about ten seconds, and fails naming the awaited
		// line.
		for (int i = 0; ShadowLog.getLogsForTag("add by jdoe").stream().noneMatch(l -> l.msg.equals(line)); i++) {
			assertTrue("no touch at " + line, i < 1000);
			Thread.sleep(10);
		}
	}

	private static void touch(LiveWallpaper.GLEngine engine, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void startLoadsChosenBackgroundAndSetsRenderer() {
		prefs.edit().putString("background", "2").commit();
		LiveWallpaper.GLEngine engine = start();
		assertTrue(shows(engine, R.drawable.bg2));
		assertTrue(engine.rendererSet);
	}

	@Test
	public void touchReachesLibimageOnlyWhenTouchEnabled() throws InterruptedException {
		LiveWallpaper.GLEngine engine = start();
		// This touch is sent while touch is disabled and must log nothing; the later count of one
		// proves it.
		prefs.edit().putBoolean("touch_enable", false).commit();
		touch(engine, 1, 2);
		prefs.edit().putBoolean("touch_enable", true).commit();
		// while the GL thread waits on this lock, the platform recycles the event and reuses it for the next touch
		synchronized (ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager")) {
			MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0);
			engine.onTouchEvent(event);
			event.recycle();
			MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 56, 78, 0);
		}
		// Seeing (56, 78) instead would mean the recycled event was read late.
		awaitTouch(12, 34);
		// the GL thread runs its events in order, so the first touch would have come before
		assertEquals(1, ShadowLog.getLogsForTag("add by jdoe").size());
	}

	/** The screen in ARGB without alpha, top row first. */
	private static int[] screen(int w, int h) {
		int[] rgba = new int[w * h], rgb = new int[w * h];
		glReadPixels(0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
		for (int i = 0; i < rgb.length; i++) {
			// Row i / w from the top is GL row h - 1 - i / w from the bottom; with h = 480, top
			// row 0 reads GL row 479.
			int p = rgba[(h - 1 - i / w) * w + i % w];
			// Swaps the lowest byte (red on a little-endian host) with bits 16-23 (blue) and drops
			// alpha, so values compare with getPixel & 0xffffff.
			rgb[i] = (p & 0xff) << 16 | p & 0xff00 | p >> 16 & 0xff;
		}
		return rgb;
	}

	private static boolean differsAround(int[] a, int[] b, int w, int x, int y) {
		// Checks a 25 by 25 square centred on (x, y); callers must keep it inside the image, since
		// indices are not clamped.
		for (int j = y - 12; j <= y + 12; j++)
			for (int i = x - 12; i <= x + 12; i++)
				if (a[j * w + i] != b[j * w + i])
					return true;
		return false;
	}

	@Test
	public void rendererDrawsBackgroundUprightAndRipplesAroundTouch() throws InterruptedException {
		LiveWallpaper.GLEngine engine = start();
		// A real OpenGL ES 2.0 context from Mesa's software renderer, drawing into a framebuffer object.
		Configuration.DISABLE_CHECKS.set(true);
		long display = EGL15.neglGetPlatformDisplay(0x31DD, 0, 0);
		EGL10.eglInitialize(display, new int[1], new int[1]);
		EGL12.eglBindAPI(EGL14.EGL_OPENGL_ES_API);
		// Client version 2 with no shared context; made current with no surfaces, so drawing lands
		// only in the framebuffer object below.
		long context = EGL10.eglCreateContext(display, 0, 0, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		assertTrue(EGL10.eglMakeCurrent(display, 0, 0, context));
		// Loads the GLES function pointers for the context now current, which every gl call needs.
		GLES.createCapabilities();
		// A 270 by 480 RGBA texture with no initial data becomes the colour buffer that screen
		// reads back.
		int w = 270, h = 480, target = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, target);
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
		glBindFramebuffer(GL_FRAMEBUFFER, glGenFramebuffers());
		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, target, 0);

		// Driven directly on the test thread, so its draws go to the context current here.
		LiveWallpaper.GLEngine.WaterRenderer renderer = engine.new WaterRenderer(app);
		renderer.onSurfaceChanged(null, w, h);
		renderer.onDrawFrame(null);
		int[] first = screen(w, h);
		// bg3's rectangle is left of the centre in its upper half
		Bitmap bg = engine.i_Background;
		// Each point is a fraction of width and height: (0.35, 0.3) compares the bitmap at that
		// fraction with screen pixel (94, 144); a flip or turn would move the rectangle and break
		// at least one.
		for (float[] p : new float[][] { { 0.35f, 0.3f }, { 0.75f, 0.8f }, { 0.1f, 0.3f }, { 0.35f, 0.6f } })
			assertEquals(bg.getPixel((int) (p[0] * bg.getWidth()), (int) (p[1] * bg.getHeight())) & 0xffffff,
					first[(int) (p[1] * h) * w + (int) (p[0] * w)]);

		// a touch on the rectangle's right edge; its left edge is far away
		touch(engine, w / 2, 144);
		// Drawing before the GL thread has passed the touch on would show no ripple.
		awaitTouch(w / 2, 144);
		for (int i = 0; i < 5; i++)
			renderer.onDrawFrame(null);
		int[] rippled = screen(w, h);
		// (135, 144) on the touched edge must change, while (54, 144), 81 pixels left, must not,
		// so the ripple stays local.
		assertTrue(differsAround(first, rippled, w, w / 2, 144));
		assertFalse(differsAround(first, rippled, w, w / 5, 144));
	}

	@Test
	public void rainRedrawsAfterSpeedDelayWhileShownWithRainOn() {
		LiveWallpaper.GLEngine engine = start();
		engine.onVisibilityChanged(true);
		// With default settings the redraw comes 5001 ms later and is posted again with the same
		// delay after it runs.
		assertEquals(5001, rainDelay(engine));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(5001, rainDelay(engine));
		// The new Speed shows only on the repost after the pending redraw runs, giving 2501.
		prefs.edit().putInt("Speed", 150).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(2501, rainDelay(engine));
		engine.onVisibilityChanged(false);
		// Hiding removes the pending redraw; with rain_enable false, showing again schedules none.
		assertEquals(-1, rainDelay(engine));
		prefs.edit().putBoolean("rain_enable", false).commit();
		engine.onVisibilityChanged(true);
		assertEquals(-1, rainDelay(engine));
	}

	@Test
	public void sizeChangedWhileRunningSetsDropSize() {
		start();
		prefs.edit().putInt("Size", 40).commit();
		// Size 40 gives drop size 1 and 200 gives 5, set on the service while it runs; the delta
		// of 0 demands exact values.
		assertEquals(1, service.rainsize, 0);
		prefs.edit().putInt("Size", 200).commit();
		assertEquals(5, service.rainsize, 0);
	}

	@Test
	public void destroyStopsRainAndGlThread() {
		LiveWallpaper.GLEngine engine = start();
		engine.onVisibilityChanged(true);
		// GLSurfaceView's render thread, reached by reflection through the engine's private view.
		Thread glThread = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "glSurfaceView"), "mGLThread");
		assertTrue(glThread.isAlive());
		// onDestroy must cancel the redraw and end that thread before returning, since both are
		// checked right after.
		engine.onDestroy();
		assertEquals(-1, rainDelay(engine));
		assertFalse(glThread.isAlive());
	}

	@Test
	public void resizeImageScalesThenTurnsBy270() {
		// Two pixels, red left and blue right; scaling to 8 by 4 and then turning gives 4 wide and
		// 8 tall.
		Bitmap source = Bitmap.createBitmap(new int[] { 0xffff0000, 0xff0000ff }, 2, 1, Bitmap.Config.ARGB_8888);
		Bitmap turned = start().resizeImage(source, 8, 4);
		assertEquals(4, turned.getWidth());
		assertEquals(8, turned.getHeight());
		// the source's left end (red) comes to the bottom, its right end (blue) to the top
		assertEquals(0xff0000ff, turned.getPixel(2, 0));
		assertEquals(0xffff0000, turned.getPixel(2, 7));
	}

	/** Opens the dialog of the preference under key as a tap on the settings screen does. */
	private static AlertDialog open(LiveWallpaperSettings settings, String key) {
		ListView list = settings.getListView();
		// Clicks the row holding the preference, as a tap would, which opens its dialog.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		// the dialog's window is attached on a later frame
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		return (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
	}

	private static void close(AlertDialog dialog, int button) {
		// Idling runs the click's posted work, so the dialog's result is stored or dropped before
		// the caller checks prefs.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sliderShowsStoredValueResetsAndStoresOnlyOnOk() {
		LiveWallpaperSettings settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
		AlertDialog dialog = open(settings, "Size");
		SeekBar bar = dialog.findViewById(R.id.SeekBar01);
		// 100 is what the slider shows while Size is not stored.
		assertEquals(100, bar.getProgress());
		bar.setProgress(30);
		// Reset returns the bar to 100 without closing the dialog.
		dialog.findViewById(R.id.BtReset).performClick();
		assertEquals(100, bar.getProgress());
		bar.setProgress(30);
		close(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves Size unstored even though the bar was moved.
		assertFalse(prefs.contains("Size"));
		dialog = open(settings, "Size");
		((SeekBar) dialog.findViewById(R.id.SeekBar01)).setProgress(40);
		close(dialog, DialogInterface.BUTTON_POSITIVE);
		// Only OK stores the bar's value, here 40.
		assertEquals(40, prefs.getInt("Size", 0));
	}

	@Test
	public void backgroundChosenOnSettingsScreenReachesRunningWallpaper() {
		LiveWallpaper.GLEngine engine = start();
		LiveWallpaperSettings settings = Robolectric.setupActivity(LiveWallpaperSettings.class);
		// Position 4 is the fifth entry, which the asserted drawable shows as bg5; the engine
		// already runs, so the change must reach it live.
		open(settings, "background").getListView().performItemClick(null, 4, 4);
		// Lets the preference write and the engine's reaction run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(engine, R.drawable.bg5));
	}
}
