/*
 * Stand-in for the phone's Nokia UI API speaker (com.nokia.mid.sound.Sound), which no package
 * registry serves. The speaker is a device and is not rebuilt: tunes are accepted and not played.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    /**
     * Silent here, unlike the Nokia API, which plays.
     */
    public void play(int loop) {
    }
}
