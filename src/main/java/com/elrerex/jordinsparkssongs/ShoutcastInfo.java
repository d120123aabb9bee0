/*
 * Holds either values parsed from the fields, in the order the class comment gives, or the shared
 * empty instance with zeros and an empty song.
 */
package com.elrerex.jordinsparkssongs;

/**
 * A live stream's statistics as its server's 7.html page gives them: current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate and the current song, in
 * that order. empty() stands for statistics that could not be read.
 */
public class ShoutcastInfo {
	/**
	 * One shared instance, so empty() allocates nothing. Its fields are public and not final, so
	 * callers must leave it unchanged.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	// Non-zero while a source feeds the stream
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	// In kbit/s
	public int bitrate;
	private String currentSong = "";

	private ShoutcastInfo() {
	}

	/**
	 * Needs at least seven fields. A non-numeric value among the first six throws
	 * NumberFormatException, and a shorter array throws ArrayIndexOutOfBoundsException. Each field
	 * is trimmed, so " 12 " parses as 12.
	 */
	ShoutcastInfo(String[] fields) {
		currentListeners = Integer.parseInt(fields[0].trim());
		streamStatus = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		currentSong = fields[6].trim();
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getCurrentSong() {
		return currentSong;
	}
}
