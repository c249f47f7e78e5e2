/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.model.types;

public class ServiceType {
	private final String namespace;
	private final String type;

	public ServiceType(String namespace, String type) {
		this.namespace = namespace;
		this.type = type;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":1";
	}
}
