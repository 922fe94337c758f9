/*
 * Silent step lasting duration; it carries no file and no seek.
 */
package com.dalredor.exoplayer;

public class AudioItemWait extends AudioItem {
    public AudioItemWait(double duration) {
        this.duration = duration;
    }
}
