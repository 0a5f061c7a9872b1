/*
 * Listener for an audio media request: stream info is passed to the activity's showTrackInfo
 * together with the item, and errors are only recorded.
 */
package com.mivorio.dev889414.app1043743;

final class TrackInfoLoadListener implements MediaRequest.AudioListener {

    final Radio264776 activity;
    final AudioItem item;

    TrackInfoLoadListener(Radio264776 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream_info) {
        Radio264776.showTrackInfo(activity, item, stream_info);
    }

    @Override
    public final void onError(String string, int i) {
        // Only error codes -3 and -1 keep the message text in lastBadHtml; other codes leave the
        // last stored value in place.
        switch (i) {
            case -3: {
                activity.lastBadHtml = string;
                break;
            }
            case -1: {
                activity.lastBadHtml = string;
                break;
            }
            default:
                break;
        }
    }
}
