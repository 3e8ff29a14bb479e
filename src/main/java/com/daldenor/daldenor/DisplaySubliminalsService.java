/*
 * Shows the titles of notes received in a start intent as untouchable floating overlay text that
 * keeps appearing and disappearing. onStartCommand reads the note list and display settings, goes
 * foreground with a notification, adds the overlay view and starts the loop. The draw and clear
 * runnables post each other on one shared Handler, and each reads and changes the same view, text
 * view and layout params. Notes are shown in turn through a shared iterator that starts over at
 * the end of the list. onDestroy stops the loop and removes the overlay.
 */
package com.daldenor.daldenor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DisplaySubliminalsService extends Service {

	private WindowManager				mWindowManager;
	private WindowManager.LayoutParams	mLayoutParams;
	private View						mViewFloating;
	private TextView					mTextViewFloating;
	private Handler						mHandler		= new Handler();
	private SettingsSubliminal			settingsSubliminal = new SettingsSubliminal();
	/**
	 * Both delays are reloaded from the settings on every draw, so these starting values are only
	 * placeholders until the first draw.
	 */
	private int							display_every	= 3000;
	private int							display_for		= 1000;

	List<Note> allVisibleNotes;
	Iterator<Note> iterator;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	// FLOATING TEXT VIEW
	private int[] mGravityFloating = new int[] { Gravity.TOP, Gravity.CENTER, Gravity.LEFT, Gravity.RIGHT,
			Gravity.BOTTOM, Gravity.TOP | Gravity.RIGHT, Gravity.TOP | Gravity.LEFT, Gravity.CENTER | Gravity.LEFT,
			Gravity.CENTER | Gravity.RIGHT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT };

	private int[] mColorsFloating  = new int[] { Color.BLACK, Color.BLUE, Color.CYAN, Color.GRAY, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW };

	/**
	 * One draw step: reads timing, places the view, picks a color, shows the next note, then
	 * schedules the clear. With frequency 3000 and duration 1000, text is visible for 1000 ms and
	 * hidden for 3000 ms, so a new note appears every 4000 ms.
	 */
	private Runnable mSubliminalTextDrawRunnable = new Runnable() {
		public void run() {

			display_every = settingsSubliminal.getFrequency();
			display_for = settingsSubliminal.getDuration();

			if(settingsSubliminal.isGravityRandom()) {
                Random rand = new Random();
                // Change gravity
                mLayoutParams.gravity = mGravityFloating[rand.nextInt(mGravityFloating.length)];
                }
			else
                {
                mLayoutParams.gravity = Gravity.CENTER;
                }

			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mWindowManager.updateViewLayout(mViewFloating, mLayoutParams);

			// Change color
			int color;

			if(settingsSubliminal.isColorRandom()) {
                Random rand = new Random();
                color = mColorsFloating[rand.nextInt(mColorsFloating.length)];
                }
			else
                {
                color = settingsSubliminal.getColor();
                }

            int alphaChannel = settingsSubliminal.getAlphaChannel();
			// The settings alpha replaces the chosen color's own alpha, so random colors get the
			// configured transparency too.
			mTextViewFloating.setTextColor(Color.argb(alphaChannel, Color.red(color), Color.green(color), Color.blue(color))); // Alpha is set as 0x00 (transparent) to 0xFF (opaque).

			mTextViewFloating.setText(getNextText());
			mViewFloating.setVisibility(View.VISIBLE);

			mHandler.postDelayed(mSubliminalTextClearRunnable, display_for); // Delay in milliseconds.
		}
	};

	/**
	 * Hides the text and schedules the next draw, which closes the draw/clear cycle.
	 */
	private Runnable mSubliminalTextClearRunnable = new Runnable() {
		public void run() {
			mTextViewFloating.setText("");
			mViewFloating.setVisibility(View.INVISIBLE);

			mHandler.postDelayed(mSubliminalTextDrawRunnable, display_every); // Delay in milliseconds.

		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The list must hold at least one note, because getNextText calls next() on its iterator.
		allVisibleNotes = intent.getParcelableArrayListExtra("EXTRA_BUNDLE_LIST_OF_SUBLIMINALS_VISUAL_123");
		iterator = allVisibleNotes.iterator();

		settingsSubliminal = intent.getParcelableExtra("EXTRA_PARCELABLE_SETTINGS");

		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, notificationIntent, 0);

		// The notification tapped from the shade opens MainActivity through the pending intent.
		Notification notification = new NotificationCompat.Builder(this, App.CHANNEL_ID_VISUAL_SERVICE)
				.setContentTitle(App.NOTIFICATION_TITLE_VISUAL)
				.setContentText(App.NOTIFICATION_TEXT_VISUAL)
				.setSmallIcon(R.drawable.ic_visibility_on)
				.setContentIntent(pendingIntent)
				.build();

		// Runs the service in the foreground under notification id 1 so the overlay loop can keep
		// running.
		startForeground(1, notification);

		// FLOATING TEXT VIEW CREATION

		// Create and add the view from the 'layout_floating_text.xml' layout file

		// A repeated start replaces the running overlay and its draw/clear loop.
		if (mViewFloating != null) {
			mHandler.removeCallbacks(mSubliminalTextDrawRunnable);
			mHandler.removeCallbacks(mSubliminalTextClearRunnable);
			mWindowManager.removeView(mViewFloating);
		}
		// Inflated without a parent because the WindowManager, not a view group, hosts it.
		mViewFloating = LayoutInflater.from(this).inflate(R.layout.layout_floating_text, null);
		mViewFloating.clearAnimation();

		mTextViewFloating = mViewFloating.findViewById(R.id.text_view_floating);
		mTextViewFloating.setText("");
		mTextViewFloating.setTextColor(Color.RED);
		mTextViewFloating.clearAnimation();

		int windowType;
		// From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use the
		// system overlay type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

		} else {
			windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		}

		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, windowType,

				// Set as untouchable, through which the user may see and interact with other UI elements.
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);

		// This position lasts only until the first draw, which runs right away and sets the
		// gravity again.
		mLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;

		// Add the view to the window.
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.addView(mViewFloating, mLayoutParams);

		//start text subliminals
		startRepeating();

		// If the process is killed, the system restarts the service with the last intent, so the
		// notes and settings are read again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		stopRepeating();
		if (mViewFloating != null) {
			mWindowManager.removeView(mViewFloating);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    //Here we call some functions for displaying text
    public void startRepeating() {
        // Runs the first draw at once on the calling thread; later steps are posted through
        // mHandler.
        mSubliminalTextDrawRunnable.run();
    }

    /**
     * Removes both pending runnables and drops the handler, so neither runnable can post the other
     * again.
     */
    public void stopRepeating() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSubliminalTextDrawRunnable);
            mHandler.removeCallbacks(mSubliminalTextClearRunnable);
            mHandler = null;
        }

        if (mTextViewFloating != null) {
            mTextViewFloating.setText("");
        }
        if (mViewFloating != null) {
            mViewFloating.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the current note's title and resets the iterator once the last note is taken. For
     * [A, B, C]: A, B, C (reset here), then A again.
     */
    private String getNextText(){

		Note note = iterator.next();

		if (!iterator.hasNext()) {
			iterator = allVisibleNotes.iterator();
		}

		return note.getTitle();
	}
}
