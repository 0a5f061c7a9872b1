package com.mivorio.dev889414.app1043743;

/**
 * How tracks are played: streamed from the network.
 */
public enum PlayerMode
{
	STREAM
}
