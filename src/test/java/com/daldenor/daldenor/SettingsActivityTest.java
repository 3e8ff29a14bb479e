/*
 * Robolectric test of the settings screen. Stored settings JSON is shown in the form, invalid
 * input is rejected without touching storage, and a valid save writes new JSON, returns RESULT_OK
 * and closes the screen. It then checks that the screen's text-to-speech engine shuts down on
 * destroy and that a newly created add screen picks up the saved locale.
 */
package com.daldenor.daldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetProcessState();
    }

    @Test
    public void settingsShowStoredValuesAndSaveNewOnes() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        SettingsSubliminal stored = new SettingsSubliminal();
        stored.setDuration(50);
        stored.setFrequency(3000);
        stored.setAudioEnabled(false);
        stored.setAudioLocale(Locale.UK);
        String storedJson = new Gson().toJson(stored);
        // The settings are stored under the same key this test reads back later, so the screen
        // opens on these values.
        TestSupport.storeSettings(storedJson);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity activity = screen.get();
        // Idling the main looper lets posted work finish before the form is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText duration = activity.findViewById(R.id.edit_text_duration);
        EditText frequency = activity.findViewById(R.id.edit_text_frequency);
        SwitchMaterial audio = activity.findViewById(R.id.switch_enable_audio_subliminals);
        Spinner languages = activity.findViewById(R.id.spinner_settings_languages);
        assertEquals("50", duration.getText().toString());
        // Frequency is stored in milliseconds but shown in seconds: 3000 shows as 3, and entering
        // 2 saves 2000.
        assertEquals("3", frequency.getText().toString());
        assertFalse(audio.isChecked());
        // Four languages are offered, and UK English is preselected from the stored locale.
        assertEquals(4, languages.getCount());
        assertEquals("English (United Kingdom)", languages.getSelectedItem());

        // Blank text counts as a missing value.
        duration.setText(" ");
        activity.findViewById(R.id.button_save).performClick();
        assertEquals("Please enter all values", ShadowToast.getTextOfLatestToast());
        duration.setText("100");
        // Zero is rejected. Neither failed save changes the stored JSON, which still matches the
        // original string.
        frequency.setText("0");
        activity.findViewById(R.id.button_save).performClick();
        assertEquals("Values must be greater than zero", ShadowToast.getTextOfLatestToast());
        assertEquals(storedJson, preferences.getString("settingsSharedPrefObject", ""));

        frequency.setText("2");
        audio.setChecked(true);
        // Index 2 of the list selects Locale.GERMANY, as the saved settings show.
        languages.setSelection(2);
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SettingsSubliminal saved = new Gson().fromJson(
                preferences.getString("settingsSharedPrefObject", ""), SettingsSubliminal.class);
        assertEquals(100, saved.getDuration());
        assertEquals(2000, saved.getFrequency());
        assertTrue(saved.isAudioEnabled());
        assertEquals(Locale.GERMANY, saved.getAudioLocale());
        screen.pause().stop().destroy();
        // Destroying the screen shuts its engine down.
        assertTrue(shadowOf(activity.initTTS).isShutdown());

        // A new add screen applies the saved locale to its own engine.
        Robolectric.buildActivity(AddEditNoteActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Locale.GERMANY, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }
}
