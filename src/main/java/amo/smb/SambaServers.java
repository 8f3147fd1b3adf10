/*
 * Immutable holder of a Samba server's address, user name and password. SambaProxyTest adds one to
 * Utils' list so a share that needs a login answers.
 */
package amo.smb;

/** The login for one Samba server. */
public class SambaServers {
	private final String sourceIP;
	private final String username;
	private final String password;

	public SambaServers(String sourceIP, String username, String password) {
		this.sourceIP = sourceIP;
		this.username = username;
		this.password = password;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
