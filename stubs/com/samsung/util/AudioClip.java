/*
 * Stand-in for the phone's own audio device API (com.samsung.util.AudioClip), which no
 * package registry serves. It is a plain stand-in that lets the game's code run: it keeps
 * the clip's bytes and its play state, and makes no sound. Only the members the game calls.
 */
package com.samsung.util;

import java.io.IOException;

public class AudioClip {
    private final byte[] data;
    private boolean playing;
    private boolean paused;

    public AudioClip(int type, byte[] audioData, int offset, int length) {
        if (type < 1 || length <= 0) {
            throw new IllegalArgumentException("bad clip");
        }
        if (offset < 0 || offset + length > audioData.length) {
            throw new ArrayIndexOutOfBoundsException(offset + length);
        }
        data = new byte[length];
        System.arraycopy(audioData, offset, data, 0, length);
    }

    public void play(int loop, int volume) throws IOException {
        if (volume < 0 || volume > 5 || loop < 0 || loop > 255) {
            throw new IllegalArgumentException("loop " + loop + ", volume " + volume);
        }
        playing = true;
        paused = false;
    }

    public void stop() {
        playing = false;
        paused = false;
    }

    public void pause() {
        if (playing) {
            paused = true;
        }
    }

    public void resume() {
        paused = false;
    }
}
