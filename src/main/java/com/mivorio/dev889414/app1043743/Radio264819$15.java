/*
 * Relays stream info for one AudioItem to its Radio264819 through access$3100 and keeps error
 * messages only for some codes.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264819$15 implements MediaRequest.AudioListener
{

    Radio264819$15(Radio264819 radio264819, AudioItem audioitem)
    {
        outer = radio264819;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio264819.access$3100(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 store the message in lastBadHtml; -2 and any other code leave it
        // unchanged.
        switch(i)
        {
        case -2:
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Radio264819 outer;
    final AudioItem item;
}
