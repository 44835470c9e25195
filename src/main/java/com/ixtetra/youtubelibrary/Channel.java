package com.ixtetra.youtubelibrary;

/**
 * A YouTube channel, known by its id.
 */
public class Channel {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
