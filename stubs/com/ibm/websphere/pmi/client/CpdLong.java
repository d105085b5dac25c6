// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdLong extends CpdValue {

	CpdLong(double value) {
		super(value);
	}

	public long longValue() {
		return (long) value;
	}
}
