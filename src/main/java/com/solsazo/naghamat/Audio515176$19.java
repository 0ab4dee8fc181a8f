package com.solsazo.naghamat;

import android.widget.Toast;

final class Audio515176$19 implements Runnable {
	final Audio515176 audio;

	Audio515176$19(Audio515176 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
