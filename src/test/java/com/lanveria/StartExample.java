package com.lanveria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start, as the Android host does it: launches the settings screen, binds the
 * keyboard to a text field as the system does, and saves a picture of each screen under target/.
 * Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * Native graphics mode, set on the class, makes draw produce real pixels in the saved
	 * pictures.
	 */
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Activity settings = Robolectric.setupActivity(MainActivity.class);
		// This runs one second of main looper time, so posted work and timers finish before the
		// picture is taken.
		idle();
		save(settings.getWindow().getDecorView(), "target/settings-screen.png");

		Activity host = Robolectric.setupActivity(Activity.class);
		EditText editText = new EditText(host);
		host.setContentView(editText);
		EditorInfo info = new EditorInfo();
		// The field belongs to this app's own package, so the default last row shows.
		info.packageName = host.getPackageName();
		CustomIME ime = Robolectric.buildService(CustomIME.class).create().get();
		ime.onCreateInputMethodInterface().startInput(editText.onCreateInputConnection(info), info);
		ime.setInputView(ime.onCreateInputView());
		ime.onStartInputView(info, false);
		idle();
		save(ime.inputView, "target/keyboard.png");
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void save(View view, String path) throws Exception {
		// A width of 0 means the view was never laid out.
		if (view.getWidth() == 0) {
			// The keyboard has no window of its own here: it is laid out at the screen width.
			view.measure(View.MeasureSpec.makeMeasureSpec(GfxUtils.screenWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// createBitmap fails on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		// The target directory must exist, or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
