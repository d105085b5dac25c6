// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdDouble extends CpdValue {

	CpdDouble(double value) {
		super(value);
	}

	public double doubleValue() {
		return value;
	}
}
