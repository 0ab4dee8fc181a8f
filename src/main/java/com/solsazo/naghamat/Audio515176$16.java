package com.solsazo.naghamat;

final class Audio515176$16 implements MetadataAsyncTask.Listener {
	final Audio515176 audio;

	final AudioItem item;

	Audio515176$16(Audio515176 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html; every other error code is ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				audio.lastBad7Html = html;
				break;
			}
		}
	}
}
