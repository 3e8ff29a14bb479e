package com.daldenor.daldenor;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A stored message. Its id also names the message's audio file, audiomessages/<id>.mp3.
 */
@Entity(tableName = "note_table")
public class Note implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private boolean isVisible;
    private boolean isAudiable;

    public Note(String title, boolean isVisible, boolean isAudiable) {
        this.title = title;
        this.isVisible = isVisible;
        this.isAudiable = isAudiable;
    }

    /**
     * The read order must match writeToParcel exactly: long, string, byte, byte. Any non-zero byte
     * reads back as true.
     */
    protected Note(Parcel in) {
        id = in.readLong();
        title = in.readString();
        isVisible = in.readByte() != 0;
        isAudiable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeByte((byte) (isVisible ? 1 : 0));
        dest.writeByte((byte) (isAudiable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isAudiable() {
        return isAudiable;
    }
}
