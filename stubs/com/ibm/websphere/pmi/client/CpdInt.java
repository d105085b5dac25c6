// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdInt extends CpdValue {

	CpdInt(double value) {
		super(value);
	}

	public int intValue() {
		return (int) value;
	}
}
