/*
 * Round-trips a Note and a SettingsSubliminal through a Parcel and checks that every field set
 * beforehand comes back unchanged. Neighbouring fields are given distinct values, so a dropped
 * field or a read in the wrong order shows up as a failed assertion.
 */
package com.daldenor.daldenor;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The services get their notes and settings through Intents, so both must survive a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding is required: after writing, the position sits at the end, and the creator
        // would read nothing.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is fully built by this point, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    @Test
    public void notesAndSettingsComeBackEqualFromAParcel() {
        // Visible false and audible true differ, so swapped byte reads would fail.
        Note note = new Note("I am calm", false, true);
        note.setId(42);
        Note noteCopy = roundTrip(note, Note.CREATOR);
        assertEquals(42, noteCopy.getId());
        assertEquals("I am calm", noteCopy.getTitle());
        assertEquals(false, noteCopy.isVisible());
        assertEquals(true, noteCopy.isAudiable());

        SettingsSubliminal settings = new SettingsSubliminal();
        // Duration differs from frequency, and left volume from right, so a swap between fields of
        // the same type would be caught.
        settings.setDuration(75);
        settings.setFrequency(4000);
        settings.setGravityRandom(false);
        settings.setGravity(Gravity.BOTTOM);
        settings.setColorRandom(false);
        settings.setColor(Color.BLUE);
        settings.setAlphaChannel(200);
        settings.setAudioEnabled(false);
        settings.setAudioLocale(Locale.GERMANY);
        settings.setVolumeLeft(0.5f);
        settings.setVolumeRight(0.25f);
        SettingsSubliminal settingsCopy = roundTrip(settings, SettingsSubliminal.CREATOR);
        assertEquals(75, settingsCopy.getDuration());
        assertEquals(4000, settingsCopy.getFrequency());
        assertEquals(false, settingsCopy.isGravityRandom());
        assertEquals(Gravity.BOTTOM, settingsCopy.getGravity());
        assertEquals(false, settingsCopy.isColorRandom());
        assertEquals(Color.BLUE, settingsCopy.getColor());
        assertEquals(200, settingsCopy.getAlphaChannel());
        assertEquals(false, settingsCopy.isAudioEnabled());
        assertEquals(Locale.GERMANY, settingsCopy.getAudioLocale());
        assertEquals(0.5f, settingsCopy.getVolumeLeft(), 0f);
        assertEquals(0.25f, settingsCopy.getVolumeRight(), 0f);
    }
}
