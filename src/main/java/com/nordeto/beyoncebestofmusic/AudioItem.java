/*
 * A plain holder for one playlist track; location is the key that downloads and cache entries use.
 */
package com.nordeto.beyoncebestofmusic;

/**
 * One track of a playlist: its title, where the audio is (a URL), its description and type.
 */
public class AudioItem {
	public String title;
	public String location;
	public String description;
	public String type;

	public AudioItem(String title, String location, String description, String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
