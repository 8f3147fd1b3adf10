package amo.utils;

/** A server that proxy paths name by its uuid instead of its address. */
public class ServerSecurity {
	/**
	 * In SambaProxyTest a path that starts with an unregistered uuid gets 404.
	 */
	private final String uuid;
	private final String sourceIP;

	public ServerSecurity(String uuid, String sourceIP) {
		this.uuid = uuid;
		this.sourceIP = sourceIP;
	}

	public String getUUID() {
		return uuid;
	}

	public String getSourceIP() {
		return sourceIP;
	}
}
