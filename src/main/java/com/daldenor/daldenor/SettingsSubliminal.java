/*
 * Holds the subliminal display and audio settings with their defaults: duration, frequency,
 * placement gravity, color and transparency, the audio switch, the speech locale and the left and
 * right volumes. SettingsActivity stores an instance as Gson JSON in SharedPreferences. The
 * Parcelable side lets it travel in a Parcel, where writeToParcel and the Parcel constructor must
 * handle the fields in the same order. The getters and setters expose each field without checks.
 */
package com.daldenor.daldenor;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import java.util.Locale;

public class SettingsSubliminal implements Parcelable {
    private int duration = 20;
    /**
     * Kept as the displayed value times 1000; SettingsActivity shows it divided by 1000.
     */
    private int frequency = 1000;
    private boolean gravityRandom = true;
    /**
     * Both centering flags combined, so the default placement is centered horizontally and
     * vertically.
     */
    private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    private boolean colorRandom = true;
    /**
     * A fully opaque color; transparency is kept separately in alphaChannel.
     */
    private int color = Color.GREEN;
    private int alphaChannel = 150;
    private boolean audioEnabled = true;
    /**
     * English (United States) unless the user picks another locale from the engine's list.
     */
    private Locale audioLocale = new Locale("en", "US");
    private float volumeLeft = .01f;
    private float volumeRight = .01f;

    public SettingsSubliminal() {
    }

    /**
     * Reads must follow writeToParcel's exact order and types, with booleans as single bytes.
     */
    protected SettingsSubliminal(Parcel in) {
        duration = in.readInt();
        frequency = in.readInt();
        gravityRandom = in.readByte() != 0;
        gravity = in.readInt();
        colorRandom = in.readByte() != 0;
        color = in.readInt();
        alphaChannel = in.readInt();
        audioEnabled = in.readByte() != 0;
        // The Locale comes back through Java serialization, matching writeSerializable in
        // writeToParcel.
        audioLocale = (Locale) in.readSerializable();
        volumeLeft = in.readFloat();
        volumeRight = in.readFloat();
    }

    public float getVolumeLeft() {
        return volumeLeft;
    }

    public void setVolumeLeft(float volumeLeft) {
        this.volumeLeft = volumeLeft;
    }

    public float getVolumeRight() {
        return volumeRight;
    }

    public void setVolumeRight(float volumeRight) {
        this.volumeRight = volumeRight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added to this class must be written here and read in the Parcel constructor at
        // the same position, or every later value would be read from the wrong bytes.
        dest.writeInt(duration);
        dest.writeInt(frequency);
        dest.writeByte((byte) (gravityRandom ? 1 : 0));
        dest.writeInt(gravity);
        dest.writeByte((byte) (colorRandom ? 1 : 0));
        dest.writeInt(color);
        dest.writeInt(alphaChannel);
        dest.writeByte((byte) (audioEnabled ? 1 : 0));
        dest.writeSerializable(audioLocale);
        dest.writeFloat(volumeLeft);
        dest.writeFloat(volumeRight);
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SettingsSubliminal> CREATOR = new Creator<SettingsSubliminal>() {
        @Override
        public SettingsSubliminal createFromParcel(Parcel in) {
            return new SettingsSubliminal(in);
        }

        @Override
        public SettingsSubliminal[] newArray(int size) {
            return new SettingsSubliminal[size];
        }
    };

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isGravityRandom() {
        return this.gravityRandom;
    }

    public void setGravityRandom(boolean gravityRandom) {
        this.gravityRandom = gravityRandom;
    }

    public boolean isColorRandom() {
        return this.colorRandom;
    }

    public void setColorRandom(boolean colorRandom) {
        this.colorRandom = colorRandom;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getGravity() {
        return this.gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getAlphaChannel() {
        return this.alphaChannel;
    }

    public void setAlphaChannel(int alphaChannel) {
        this.alphaChannel = alphaChannel;
    }

    public Locale getAudioLocale() {
        return audioLocale;
    }

    public void setAudioLocale(Locale audioLocale) {
        this.audioLocale = audioLocale;
    }
}
