// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdValue {

	final double value;

	CpdValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
