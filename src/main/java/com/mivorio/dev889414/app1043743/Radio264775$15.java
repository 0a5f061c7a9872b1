/*
 * Listener for one radio and audio item: a stream-info result is shown as track info, and a status
 * code of -3 or -1 stores the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264775$15 implements StreamInfoFetcher.AudioListener {
    final Radio264775 radio;
    final AudioItem item;
    
    Radio264775$15(Radio264775 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        Radio264775.showTrackInfo(radio, item, info);
    }
    
    @Override
    public final void onStatus(String html, int code) {
        if ( code == -3 || code == -1 ) {
            radio.lastBadHtml = html;
        }
    }
}
