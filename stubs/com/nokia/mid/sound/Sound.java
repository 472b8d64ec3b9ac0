/*
 * Stand-in for Nokia's Sound, which no package registry serves. A speaker is a device, so this
 * keeps the tone data and the playing state and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int type;
	private int loops;
	private int state = SOUND_STOPPED;

	public Sound (byte[] data, int type) {
		init(data, type);
	}

	public void init (byte[] data, int type) {
		stop();
		this.data = data;
		this.type = type;
	}

	public void play (int loops) {
		this.loops = loops;
		state = SOUND_PLAYING;
	}

	public void stop () {
		state = SOUND_STOPPED;
	}

	public int getState () {
		return state;
	}
}
