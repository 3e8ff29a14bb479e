/*
 * Robolectric tests of the main screen and the two foreground services it starts. Notes and
 * settings are stored first, the app is launched from its launcher intent, and button clicks are
 * followed to the intents they record. Services are built from those recorded start intents and
 * driven by hand. The main looper's clock is advanced to step the overlay's show and clear cycle,
 * and SoundPool load callbacks are fired to step audio playback. Stop is checked through the
 * recorded stop intents and by destroying each service.
 */
package com.daldenor.daldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetProcessState();
    }

    /** Starts the app from its launcher intent and waits until the list shows the stored notes. */
    private MainActivity launch(int storedNotes) throws Exception {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainActivity activity = Robolectric.<MainActivity>buildActivity(MainActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(R.id.list_view_notes);
        // The list count reaching storedNotes shows Room's first emission has reached the adapter.
        TestSupport.waitFor(() -> list.getCount() == storedNotes);
        return activity;
    }

    /**
     * Takes the oldest recorded start and checks that it targets the expected service. It then
     * runs onCreate and onStartCommand with flags 0 and start id 1; restarts later reuse the
     * controller with higher start ids.
     */
    private <T extends Service> ServiceController<T> runNextStartedService(Class<T> type) {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void startCreatesChannelsAndListsSavedMessages() throws Exception {
        TestSupport.saveNote("I am calm", true, true);
        TestSupport.saveNote("I sleep well", true, false);
        MainActivity activity = launch(2);

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // On API 26 and up, foreground notifications need their channel to exist first.
        assertNotNull(manager.getNotificationChannel(App.CHANNEL_ID_VISUAL_SERVICE));
        assertNotNull(manager.getNotificationChannel(App.CHANNEL_ID_AUDIO_SERVICE));
        ListView list = activity.findViewById(R.id.list_view_notes);
        assertEquals("I am calm", list.getItemAtPosition(0));
        assertEquals("I sleep well", list.getItemAtPosition(1));

        activity.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visualServiceFlashesEachVisibleTitleInTurn() throws Exception {
        TestSupport.saveNote("first", true, false);
        TestSupport.saveNote("hidden", false, false);
        TestSupport.saveNote("second", true, false);
        MainActivity activity = launch(3);

        // Without overlay permission, Start only opens the system permission screen for this
        // package and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.button_start).performClick();
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:com.daldenor.daldenor", permission.getDataString());
        assertNull(shadowOf(application).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Long enough that the frames drawn when an overlay is added do not run into its clear.
        SettingsSubliminal settings = new SettingsSubliminal();
        settings.setDuration(1000);
        TestSupport.storeSettings(new Gson().toJson(settings));
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Windows are counted before Start so the check below can prove that two starts added only
        // one overlay.
        int windows = windowManager.getViews().size();
        activity.findViewById(R.id.button_start).performClick();
        ServiceController<DisplaySubliminalsService> service = runNextStartedService(DisplaySubliminalsService.class);
        // Only the display service starts, because none of these notes is audible.
        assertNull(shadowOf(application).peekNextStartedService());
        // Start again: the new overlay replaces the first one.
        activity.findViewById(R.id.button_start).performClick();
        // The second start goes to the same service instance with start id 2, as the system would
        // deliver it.
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertEquals(windows + 1, windowManager.getViews().size());

        // The newest window is the overlay the service added.
        View overlay = windowManager.getViews().get(windowManager.getViews().size() - 1);
        TextView text = overlay.findViewById(R.id.text_view_floating);
        assertEquals("first", text.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Advancing by the duration (1000 ms) clears the text. Advancing by the frequency then
        // shows the next visible title, second, skipping the hidden note.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(settings.getDuration()));
        assertEquals("", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(settings.getFrequency()));
        assertEquals("second", text.getText().toString());

        activity.findViewById(R.id.button_stop).performClick();
        assertEquals(DisplaySubliminalsService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // Destroying the service clears and hides the overlay and removes it from the window
        // manager.
        service.destroy();
        assertEquals("", text.getText().toString());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(windowManager.getViews().contains(overlay));
    }

    @Test
    public void audioServicePlaysEachAudibleMessageInTurn() throws Exception {
        String first = TestSupport.writeAudio(TestSupport.saveNote("first", false, true));
        String second = TestSupport.writeAudio(TestSupport.saveNote("second", false, true));
        MainActivity activity = launch(2);
        ShadowSettings.setCanDrawOverlays(true);

        // The raw JSON sets only audioEnabled. Gson leaves absent fields at their constructed
        // values, which is why the volumes below equal a fresh SettingsSubliminal.
        TestSupport.storeSettings("{\"audioEnabled\":false}");
        activity.findViewById(R.id.button_start).performClick();
        // No note is visible and audio is disabled, so neither service starts.
        assertNull(shadowOf(application).peekNextStartedService());

        TestSupport.storeSettings("{\"audioEnabled\":true}");
        activity.findViewById(R.id.button_start).performClick();
        ServiceController<AudioSubliminalsService> service = runNextStartedService(AudioSubliminalsService.class);
        // The test reads soundPool straight from the service field, so the field must stay
        // reachable from this package.
        SoundPool soundPool = service.get().soundPool;
        SettingsSubliminal defaults = new SettingsSubliminal();
        // Playback begins only once the load callback fires, and its volumes come from the passed
        // settings, here the defaults.
        shadowOf(soundPool).notifyPathLoaded(first, true);
        assertEquals(defaults.getVolumeLeft(), shadowOf(soundPool).getPathPlaybacks(first).get(0).leftVolume, 0f);
        assertEquals(defaults.getVolumeRight(), shadowOf(soundPool).getPathPlaybacks(first).get(0).rightVolume, 0f);
        // Start again while the first cycle waits: one cycle runs on, from the first message.
        activity.findViewById(R.id.button_start).performClick();
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        // After 5 s of looper time first is loaded and played a second time while second has not
        // played, so the restart began the order again instead of running a parallel cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(soundPool).notifyPathLoaded(first, true);
        assertEquals(2, shadowOf(soundPool).getPathPlaybacks(first).size());
        assertFalse(shadowOf(soundPool).wasPathPlayed(second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(soundPool).notifyPathLoaded(second, true);
        // Exactly one playback of second shows that only one cycle is running.
        assertEquals(1, shadowOf(soundPool).getPathPlaybacks(second).size());

        activity.findViewById(R.id.button_stop).performClick();
        // The first recorded stop is the display service's, since Stop stops that one first; it is
        // discarded so the audio stop can be checked.
        shadowOf(application).getNextStoppedService();
        assertEquals(AudioSubliminalsService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service releases the pool and sets the field to null.
        assertNull(service.get().soundPool);
    }

    @Test
    public void notificationTapOpensMainActivity() throws Exception {
        TestSupport.saveNote("I am calm", true, true);
        MainActivity activity = launch(1);
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.button_start).performClick();

        // One visible and audible note starts both services; this relies on the default settings
        // enabling audio.
        for (Class<? extends Service> type : Arrays.asList(
                DisplaySubliminalsService.class, AudioSubliminalsService.class)) {
            Service service = runNextStartedService(type).get();
            // The content intent is a PendingIntent, and its saved intent shows that a tap opens
            // the main screen.
            Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        }
    }
}
