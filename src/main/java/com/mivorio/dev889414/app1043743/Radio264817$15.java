/*
 * Receives stream lookup results for one AudioItem on behalf of a Radio264817 instance. Stream
 * info is passed with the item to Radio264817.access$3100, and for errors the result string is
 * kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev889414.app1043743;

import com.mivorio.dev889414.app1043743.MediaRequest.AudioListener;

final class Radio264817$15 implements AudioListener {
	final Radio264817 radio;
    final AudioItem item;
    
    Radio264817$15(Radio264817 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo info) {
        Radio264817.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String result, int errCode) {
		if (errCode == -3 || errCode == -1) {
            radio.lastBadHtml = result;
        }
	}
}
