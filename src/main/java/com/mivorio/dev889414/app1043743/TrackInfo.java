package com.mivorio.dev889414.app1043743;

/**
 * What a track's tags say of it.
 */
public class TrackInfo extends StreamInfo
{
	public String artist = "";
	public String album = "";
	public String year = "";
}
