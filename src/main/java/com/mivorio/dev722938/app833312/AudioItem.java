package com.mivorio.dev722938.app833312;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist's audio folder), a
 * file path, or a network URL; source says which. artist, album and year are the track's tags.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track is played from. The names are the values of the screens' track_types arrays
	 * (in lower case); LIVE_STREAM is a radio stream that has no end and cannot be stored.
	 */
	public enum Source {
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		/** "live" stands for LIVE_STREAM; an unknown or empty type is read from the url. */
		static Source fromType(String type, String url) {
			if ("live".equalsIgnoreCase(type)) {
				return LIVE_STREAM;
			}
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type)) {
					return source;
				}
			}
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				return URL;
			}
			return (url != null && url.startsWith("/")) ? FILE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public final String title;
	public final String url;
	public final String description;
	public final Source source;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String title, String url, String description, Source source) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.source = source;
	}

	/** The shared item that stands for "no track"; it matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Played from the network rather than from the device. */
	public boolean isStream() {
		return source == Source.URL || source == Source.LIVE_STREAM;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Only a network file can be downloaded into the audio cache. */
	public boolean isCacheable() {
		return source == Source.URL;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && other != EMPTY && this != EMPTY && source == other.source
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	/** Null-safe isSameTrack: two nulls do not match. */
	public static boolean tracksMatch(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(source.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
