// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdLoad extends CpdValue {

	CpdLoad(double value) {
		super(value);
	}

	public double getCurrentLevel() {
		return value;
	}
}
