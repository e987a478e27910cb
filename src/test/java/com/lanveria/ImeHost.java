package com.lanveria;

import android.app.Activity;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/** The keyboard bound to a text field as the system binds it, and touches where keys are drawn. */
class ImeHost {

	final EditText editText;
	final CustomIME ime;
	final EditorInfo info = new EditorInfo();

	ImeHost() {
		this(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "com.example");
	}

	ImeHost(int inputType, String packageName) {
		// ShadowMediaPlayer needs media info for every data source. This gives each one a 100 ms
		// clip, so the key click can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Async tasks run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity host = Robolectric.setupActivity(Activity.class);
		editText = new EditText(host);
		editText.setInputType(inputType);
		host.setContentView(editText);
		// The field needs focus before input is started on it.
		editText.requestFocus();
		info.packageName = packageName;
		ime = Robolectric.buildService(CustomIME.class).create().get();
		// This runs in the system's order: input is bound first, then the view is created, then
		// the view is started.
		ime.onCreateInputMethodInterface().startInput(editText.onCreateInputConnection(info), info);
		ime.setInputView(ime.onCreateInputView());
		ime.onStartInputView(info, false);
		idle(0);
	}

	static void idle(long ms) {
		// This advances the paused main looper's clock, running the delayed work that comes due,
		// which drives the long-press and repeat timers.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Lays the keyboard out at the screen width, as the system does before showing it. */
	static ViewGroup layout(ViewGroup inputView) {
		inputView.measure(View.MeasureSpec.makeMeasureSpec(GfxUtils.screenWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(GfxUtils.screenHeight, View.MeasureSpec.AT_MOST));
		inputView.layout(0, 0, inputView.getMeasuredWidth(), inputView.getMeasuredHeight());
		return (ViewGroup) inputView.getChildAt(0);
	}

	/** The shown key whose type or label is the given text. */
	static View key(ViewGroup keyboard, String typeOrLabel) {
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			View child = keyboard.getChildAt(i);
			// Hidden keys are skipped, so the inactive last-row variant is never found.
			if (child.getVisibility() != View.VISIBLE) continue;
			Object tag = child.getTag();
			// The first key in child order whose type or lower-case label matches is taken.
			if (tag instanceof Keyboard.Key && (((Keyboard.Key) tag).type.equals(typeOrLabel)
					|| ((Keyboard.Key) tag).lowerCase.equals(typeOrLabel))) {
				return child;
			}
			if (child instanceof ViewGroup) {
				View found = key((ViewGroup) child, typeOrLabel);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The centre of a view in the coordinates of the keyboard that holds it. */
	static float[] centre(View view, View keyboard) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// keyboard must be an ancestor of view. Otherwise the walk reaches a parent that is no
		// View and fails.
		for (View v = view; v != keyboard; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		return new float[]{x, y};
	}

	static void touch(View target, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Every event gets its own down time, and meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	ViewGroup keyboard() {
		// This lays out on every call, so positions reflect the current keys.
		return layout(ime.inputView);
	}

	/** Presses down on the key, holds it for the given time, and lifts. */
	void press(String typeOrLabel, long holdMs) {
		ViewGroup keyboard = keyboard();
		float[] c = centre(key(keyboard, typeOrLabel), keyboard);
		touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		idle(holdMs);
		touch(keyboard, MotionEvent.ACTION_UP, c[0], c[1]);
		// This runs work posted by the release.
		idle(0);
	}

	void type(String... keys) {
		// A hold of 0 stays below the long-press delay, so each key is a tap.
		for (String k : keys) press(k, 0);
	}

	String text() {
		return editText.getText().toString();
	}
}
