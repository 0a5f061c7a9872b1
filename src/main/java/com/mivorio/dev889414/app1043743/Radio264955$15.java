/*
 * Listener tied to one audio item: stream info goes back to the outer Radio264955, and error text
 * is kept for two codes.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264955$15
	implements MediaRequest.AudioListener
{

	Radio264955$15(Radio264955 radio264955, AudioItem audioitem)
	{
		outer = radio264955;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		Radio264955.access$3100(outer, item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Any other code leaves lastErrorHtml unchanged.
		default:
			return;

		case -1: 
		case -3: 
			outer.lastErrorHtml = s;
			break;
		}
	}

	final Radio264955 outer;
	final AudioItem item;
}
