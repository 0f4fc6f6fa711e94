package com.mivorio.dev130378.app172387;

/**
 * The kinds of player a station can use.
 */
public enum PlayerType
{
	STREAM
}
