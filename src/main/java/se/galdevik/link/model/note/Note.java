/*
 * Holds one note's image file name and derived paths, id, name, label, timestamp, location, paper
 * type, stack placement, share bitmask, state and persist flag, and carries them across components
 * through a Parcel. The nested Label and Location are written as nested Parcelables. The checked
 * flag and the analyze result are not parcelled. getPaperTypeName turns the stored type into a
 * product name through NativeEngine, and returns "Unknown" for type 0, for a missing PaperInfo, or
 * when the native call throws. equals matches on id and timestamp, while hashCode uses only the
 * id.
 */
package se.galdevik.link.model.note;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.galdevik.link.engine.NativeEngine;
import se.galdevik.link.engine.PageAnalyzeResult;
import se.galdevik.link.engine.PaperInfo;
import se.galdevik.link.model.label.Label;

public class Note implements Parcelable {

    private static final int STATE_CREATED = 0;
    public static final int STATE_IMAGE_DONE = 3;

    private int mState = STATE_CREATED;

    /**
     * Not written to the Parcel, so it is null after a round trip.
     */
    private PageAnalyzeResult mAnalyzeResult;

    /**
     * Bit mask of the services the note is shared to; 0 means not shared.
     */
    private int mShared = 0;

    private String mFileName = null;

    private long mId;
    private String mName;

    // A Location represents latitude, longitude, and accuracy.
    public static final class Location implements Parcelable {
        public final double longitude;
        public final double latitude;
        public final double accuracy;

        public Location(double longitude, double latitude, double accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
        }

        /**
         * Reads longitude, latitude and accuracy in the same order writeToParcel writes them.
         */
        private Location(Parcel source) {
            longitude = source.readDouble();
            latitude = source.readDouble();
            accuracy = source.readDouble();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(longitude);
            dest.writeDouble(latitude);
            dest.writeDouble(accuracy);
        }

        public static final Parcelable.Creator<Location> CREATOR =
                new Parcelable.Creator<Location>() {

                    public Location createFromParcel(Parcel source) {
                        return new Location(source);
                    }

                    public Location[] newArray(int size) {
                        return new Location[size];
                    }
                };
    }

    private Label mLabel;
    private String mLocationString;
    private Location mLocation;

    /**
     * Defaults to the creation time in milliseconds; setTimestamp or unparcelling replaces it.
     */
    private long mTimestamp = new Date().getTime();

    // The paper type for the given image.
    private int mType;

    private int mStackIndex;
    private long mStackId;

    /**
     * Not parcelled, so it resets to false after a round trip.
     */
    private boolean checked;
    private boolean mShouldPersist;

    /** Set the name of the note */
    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        // Only the getter substitutes "Untitled Note"; the field stays null, so the Parcel still
        // carries null.
        return mName == null ? "Untitled Note" : mName;
    }

    public void setLabel(Label label) {
        mLabel = label;
    }

    public Label getLabel() {
        return mLabel;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getDate() {
        // Uses English month names whatever the device locale, with a two-digit day, the full
        // month name and a four-digit year in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        return format.format(mTimestamp);
    }

    public int getShared() {
        return mShared;
    }

    public void setShared(int shared) {
        mShared = shared;
    }

    public void addShared(int shared) {
        // OR keeps the bits already set. For example, mShared 1 plus addShared(4) gives 5, so
        // isSharedTo(4) is true and isSharedTo(2) is false.
        mShared |= shared;
    }

    public boolean isSharedTo(int shared) {
        return (mShared & shared) != 0;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /** Set the image file name of the note */
    public void setImageFileName(String imageName) {
        mFileName = imageName;
    }

    /** Return the image file name of the note */
    public String getImageFileName() {
        return mFileName;
    }

    /** Return the thumbnail file name of the note */
    public String getImageThumbnailFileName() {
        return mFileName + ".thumb";
    }

    public String getImageFilePath() {
        return "file://" + mFileName;
    }

    /** Return the thumbnail file path of the note */
    public String getImageThumbnailFilePath() {
        return "file://" + mFileName + ".thumb";
    }

    /** Set id on note */
    public Note setId(long rowId) {
        mId = rowId;
        // Returns this so calls can be chained.
        return this;
    }

    /** Return id of note */
    public long getId() {
        return mId;
    }

    public boolean isShared() {
        return mShared != 0;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setAnalyzeResult(PageAnalyzeResult result) {
        mAnalyzeResult = result;
    }

    public PageAnalyzeResult getAnalyzeResult() {
        return mAnalyzeResult;
    }

    public static String getPaperTypeName(Note note) {
        int type = note.getType();
        String name = null;
        // Type 0 returns "Unknown" without calling the native engine. The whiteboard code is
        // checked before the 1 to 31 range, so it wins even if it falls inside that range.
        // Negative values and values above 31 go to the engine unchanged.
        if (type == 0) {
            name = "Unknown";
        } else if (type == PageAnalyzeResult.PAPER_CODE_WHITEBOARD) {
            name = "Galdevik Link";
        } else if (type <= 31 && type > 0) {
            if (type == 9) {
                type = 5;
            } else if (type == 28 || type == 30) {
                type = 7;
            }
            // Repeat the 5-bit type into each 5-bit group of the paper code
            int mask = (type << 15) + (type << 10) + (type << 5) + type;
            // Worked example: type 9 is first remapped to 5, and 5 gives 163840 + 5120 + 160 + 5 =
            // 168965, the code looked up.
            name = getPaperfromType(mask);
        } else {
            name = getPaperfromType(type);
        }
        return name;
    }

    private static String getPaperfromType(int type) {
        String type_name = "Unknown";
        try {
            // Only UnsatisfiedLinkError and RuntimeException are caught; other Errors propagate.
            // In the caught cases the name stays "Unknown".
            PaperInfo paperInfo = NativeEngine.getInstance().getPaperFromCode(type);
            if (null != paperInfo) {
                type_name = paperInfo.getProductName();
            }
        } catch (UnsatisfiedLinkError e) {
            nativeEngineFailedToLoad(e);
        } catch (RuntimeException e) {
            nativeEngineFailedToLoad(e);
        }
        return type_name;
    }

    private static void nativeEngineFailedToLoad(Throwable e) {
        // Only log; callers fall back to "Unknown".
        Log.e("Galdevik", "Failed to initialize the native engine", e);
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public int getStackIndex() {
        return mStackIndex;
    }

    public void setStackIndex(int stackIndex) {
        mStackIndex = stackIndex;
    }

    public long getStackId() {
        return mStackId;
    }

    public void setStackId(long stackId) {
        mStackId = stackId;
    }

    @Override
    public String toString() {
        return mId + " " + mFileName;
    }

    /**
     * Reads in writeToParcel's order. The checked flag and the analyze result are not carried, and
     * the persist flag arrives as one byte.
     */
    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {

        @Override
        public Note createFromParcel(Parcel source) {
            Note note = new Note();

            note.mFileName = source.readString();
            note.mId = source.readLong();
            note.mName = source.readString();

            // Each nested type is read with its own class loader. A null label or location written
            // on the other side reads back as null.
            note.mLabel = source.readParcelable(Label.class.getClassLoader());
            note.mLocationString = source.readString();
            note.mLocation = source.readParcelable(Location.class.getClassLoader());

            note.mShared = source.readInt();
            note.mState = source.readInt();
            note.mTimestamp = source.readLong();
            note.mType = source.readInt();
            note.mStackIndex = source.readInt();
            note.mStackId = source.readLong();
            note.mShouldPersist = source.readByte() != 0;

            return note;
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getLocationString() {
        return mLocationString;
    }

    public void setLocationString(String locationString) {
        mLocationString = locationString;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * Set whether the note should be persisted. The default value is false.
     */
    public void setPersist(boolean shouldPersist) {
        mShouldPersist = shouldPersist;
    }

    public boolean shouldPersist() {
        return mShouldPersist;
    }

    @Override
    public int hashCode() {
        // Truncates the long id to int. Equal notes share an id and therefore a hash, while notes
        // with the same id and different timestamps collide but stay unequal.
        return (int) mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Note) {
            Note other = (Note) o;
            // Only id and timestamp decide equality; name, file and label are ignored.
            if (other.mId == mId && other.mTimestamp == mTimestamp) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mFileName);
        dest.writeLong(mId);
        dest.writeString(mName);

        // Nested objects are written with flags 0, in the same positions createFromParcel reads
        // them.
        dest.writeParcelable(mLabel, 0);
        dest.writeString(mLocationString);
        dest.writeParcelable(mLocation, 0);

        dest.writeInt(mShared);
        dest.writeInt(mState);
        dest.writeLong(mTimestamp);
        dest.writeInt(mType);
        dest.writeInt(mStackIndex);
        dest.writeLong(mStackId);

        dest.writeByte((byte) (mShouldPersist ? 1 : 0));
    }
}
