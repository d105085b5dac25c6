// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

import java.util.ArrayList;
import java.util.List;

public class CpdCollection {

	private final PerfDescriptor descriptor;
	private final CpdCollection parent;
	private final List<CpdCollection> subcollections = new ArrayList<>();
	final List<CpdData> dataMembers = new ArrayList<>();

	CpdCollection(PerfDescriptor descriptor, CpdCollection parent) {
		this.descriptor = descriptor;
		this.parent = parent;
	}

	public PerfDescriptor getDescriptor() {
		return descriptor;
	}

	public CpdCollection getParent() {
		return parent;
	}

	public CpdCollection[] subcollections() {
		return subcollections.toArray(new CpdCollection[0]);
	}

	public CpdData[] dataMembers() {
		return dataMembers.toArray(new CpdData[0]);
	}

	// the sub-collection of this name, added when it is not there yet
	CpdCollection child(String name) {
		for (CpdCollection c : subcollections) {
			if (c.descriptor.getName().equals(name)) {
				return c;
			}
		}
		CpdCollection c = new CpdCollection(new PerfDescriptor(descriptor.getNodeName(), descriptor.getServerName(), name), this);
		subcollections.add(c);
		return c;
	}
}
