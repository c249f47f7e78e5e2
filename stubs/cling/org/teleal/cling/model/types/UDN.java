/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.model.types;

/** A device's unique name, without its "uuid:" prefix. */
public class UDN {
	private final String identifierString;

	public UDN(String identifierString) {
		this.identifierString = identifierString;
	}

	public String getIdentifierString() {
		return identifierString;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
	}

	@Override
	public int hashCode() {
		return identifierString.hashCode();
	}
}
