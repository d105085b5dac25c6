// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdData {

	private final PerfDescriptor descriptor;
	private final CpdValue value;

	CpdData(PerfDescriptor descriptor, CpdValue value) {
		this.descriptor = descriptor;
		this.value = value;
	}

	public PerfDescriptor getDescriptor() {
		return descriptor;
	}

	public CpdValue getValue() {
		return value;
	}
}
