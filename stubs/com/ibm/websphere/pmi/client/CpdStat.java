// Stand-in for the WebSphere PMI client class of this name, which no registry serves: only the members egurkha calls.
package com.ibm.websphere.pmi.client;

public class CpdStat extends CpdValue {

	private final double total;

	CpdStat(double count, double total) {
		super(count);
		this.total = total;
	}

	public int count() {
		return (int) value;
	}

	public double total() {
		return total;
	}
}
