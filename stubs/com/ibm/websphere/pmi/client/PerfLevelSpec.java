// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class PerfLevelSpec {

	final String[] path;
	final int level;

	PerfLevelSpec(String[] path, int level) {
		this.path = path;
		this.level = level;
	}
}
