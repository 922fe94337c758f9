/*
 * Step that plays the named file, starting seekMs into it, for duration.
 */
package com.dalredor.exoplayer;

public class AudioItemClip extends AudioItem {
    String fileName;

    public AudioItemClip(String fileName, long seekMs, double duration) {
        this.seekMs = seekMs;
        this.duration = duration;
        this.fileName = fileName;
    }
}
