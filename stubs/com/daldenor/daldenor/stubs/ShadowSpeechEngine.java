// Stand-in for the device's text-to-speech engine, which Robolectric does not play in full.
package com.daldenor.daldenor.stubs;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Registered for every run in robolectric.properties. Like a bound engine it reports
 * onInit(SUCCESS) on the main looper once created, and it speaks the few languages below.
 */
@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    public static final Set<Locale> LANGUAGES = new LinkedHashSet<>(
            Arrays.asList(Locale.US, Locale.UK, Locale.GERMANY, Locale.FRANCE));

    @Implementation
    @Override
    protected int initTts() {
        for (Locale locale : LANGUAGES) {
            addLanguageAvailability(locale);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        return new LinkedHashSet<>(LANGUAGES);
    }
}
