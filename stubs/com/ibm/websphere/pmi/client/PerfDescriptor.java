// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class PerfDescriptor {

	private final String nodeName;
	private final String serverName;
	private final String name;

	PerfDescriptor(String nodeName, String serverName, String name) {
		this.nodeName = nodeName;
		this.serverName = serverName;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getServerName() {
		return serverName;
	}
}
