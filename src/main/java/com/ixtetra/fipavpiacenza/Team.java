/*
 * Holds a ranking team's guid and name as plain fields, with no equality of its own, unlike
 * Tournament.
 */
package com.ixtetra.fipavpiacenza;

/**
 * A team in a ranking.
 */
public class Team {

	private String guid;
	private String name;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
