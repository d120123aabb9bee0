/*
 * A track that is Parcelable, so it can travel in Intents and Bundles. Track identity is uri,
 * title and type together; description and the tag fields do not count. EMPTY has null uri and
 * title and type REMOTE.
 */
package com.elrerex.jordinsparkssongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET track uri is a file name under the playlist's asset
 * folder; for the other types it is the address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. The screens' track_types arrays name these constants, in any case:
	 * "asset", "remote" or "live_stream".
	 */
	public enum Type {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type parse(String name) {
			// Surrounding spaces and case are ignored, so " Live_Stream " gives LIVE_STREAM. An
			// unknown name throws IllegalArgumentException from valueOf.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The one track that stands for "no track"; it matches no track of a playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * True for an http or https address, which can be shared as a link.
	 */
	public boolean isUrlShareable() {
		return uri != null && uri.matches("(?i)https?://.*");
	}

	/**
	 * True for a track fetched over the network, which the cache can download. Callers leave out
	 * live streams themselves.
	 */
	public boolean isDownloadable() {
		// An ASSET item gives false even if its uri looks like a web address.
		return !isAsset() && isUrlShareable();
	}

	/**
	 * Same address, title and type.
	 */
	public boolean isSameTrack(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items with null uri and title and the
		// same type count as the same track.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null first item gives false, even when the second is null too.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// type must not be null here, since name() is called on it. The reader restores it by that
		// name.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so uri, title and description come back in
			// the order they were written. The tags and the type follow.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf is used rather than parse, because name() wrote the exact constant name.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
