/*
 * Immutable entry for a playback list: a type, a file name, a seek value and a duration, all set
 * once by the constructor. SoundEngine.playTransaction hands lists of these to the audio server.
 * Nothing here ties the fields to the type, so for example a WAIT item can still carry a file
 * name.
 */
package com.dalredor.coffee;

public final class SoundItem {

    final SoundItemType mType;
    final String mFileName;
    final double mSeek;
    final double mDuration;

    public SoundItem(SoundItemType type, String fileName, double seek, double duration) {
        mType = type;
        mFileName = fileName;
        mSeek = seek;
        mDuration = duration;
    }

    public SoundItemType getType() {
        return mType;
    }

    public String getFileName() {
        return mFileName;
    }

    public double getSeek() {
        return mSeek;
    }

    public double getDuration() {
        return mDuration;
    }

    @Override
    public String toString() {
        return "SoundItem{" +
                "mType=" + mType +
                ",mFileName=" + mFileName +
                ",mSeek=" + mSeek +
                ",mDuration=" + mDuration +
                "}";
    }
}
