/*
 * Stream-info callback for one AudioItem: a resolved track goes with that item to openTheStream,
 * while error codes -3 and -1 store the message in lastBadHtml and other codes are ignored.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264887$15 implements StreamInfoTask.LoadListener {

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        this.this$0.openTheStream(item, trackInfo);
    }

    @Override
    public final void onError(String msg, int errCode) {
        switch(errCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = msg;
            break;
        }
    }

    Radio264887$15(Radio264887 obj, AudioItem audioitem) {
        this$0 = obj;
        item = audioitem;
    }
    final Radio264887 this$0;
    final AudioItem item;
}
