/*
 * A plain holder with public mutable fields; description and type default to empty strings, while
 * path and title are stored as given.
 */
package com.dorretec.dancemonkey;

/**
 * One track: where it is (a local file or a URL) and its title; a track from the playlist
 * expander also keeps its description and type.
 */
public class AudioItem {
	public String path;
	public String title;
	public String description = "";
	public String type = "";

	public AudioItem(String path, String title) {
		this.path = path;
		this.title = title;
	}
}
