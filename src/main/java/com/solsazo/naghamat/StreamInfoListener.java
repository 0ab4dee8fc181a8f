package com.solsazo.naghamat;

final class StreamInfoListener implements MetadataAsyncTask.Listener {
	final Audio515176 audio;

	final AudioItem item;

	StreamInfoListener(Audio515176 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 record the stream's URI; every other error code is ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				audio.lastBad7Html = uri;
				break;
			}
		}
	}
}
