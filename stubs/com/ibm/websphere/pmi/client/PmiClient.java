// Stand-in for the WebSphere PMI client, which no registry serves: no application server or
// deployment manager is reached. It reads its servers' counters from the text file named by the
// system property pmi.data, else stubs/pmi.data, one counter a line (blank and # lines skipped):
//   node/server/module[/collection...] counter-name level type value [total]
// where type is stat (value is the count, then the total), load, long, int, double or value.
// Each module starts at instrumentation level 1; a counter above its module's level is left out.
package com.ibm.websphere.pmi.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PmiClient {

	private final List<String[]> counters = new ArrayList<>();
	private final Map<String, Integer> levels = new HashMap<>();

	public PmiClient() throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("pmi.data", "stubs/pmi.data")))) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				counters.add(line.split("\\s+"));
			}
		}
	}

	// the deployment manager's client: it reads the same file
	public PmiClient(String host, String port) throws IOException {
		this();
	}

	public PerfDescriptor[] listNodes() {
		Set<String> nodes = new LinkedHashSet<>();
		for (String[] c : counters) {
			nodes.add(c[0].split("/")[0]);
		}
		List<PerfDescriptor> pd = new ArrayList<>();
		for (String node : nodes) {
			pd.add(new PerfDescriptor(node, null, node));
		}
		return pd.toArray(new PerfDescriptor[0]);
	}

	public PerfDescriptor[] listServers(String node) {
		Set<String> servers = new LinkedHashSet<>();
		for (String[] c : counters) {
			String[] path = c[0].split("/");
			if (path[0].equals(node)) {
				servers.add(path[1]);
			}
		}
		List<PerfDescriptor> pd = new ArrayList<>();
		for (String server : servers) {
			pd.add(new PerfDescriptor(node, server, server));
		}
		return pd.toArray(new PerfDescriptor[0]);
	}

	public PerfLevelSpec createPerfLevelSpec(String[] path, int level) {
		return new PerfLevelSpec(path, level);
	}

	public void setInstrumentationLevel(String node, String server, PerfLevelSpec[] specs, boolean recursive) {
		for (PerfLevelSpec spec : specs) {
			levels.put(node + "/" + server + "/" + spec.path[0], spec.level);
		}
	}

	public CpdCollection get(PerfDescriptor server, boolean recursive) {
		CpdCollection top = null;
		for (String[] c : counters) {
			String[] path = c[0].split("/");
			if (!path[0].equals(server.getNodeName()) || !path[1].equals(server.getServerName())) {
				continue;
			}
			if (top == null) {
				top = new CpdCollection(server, null);
			}
			CpdCollection col = top;
			for (int i = 2; i < path.length; i++) {
				col = col.child(path[i]);
			}
			Integer level = levels.get(path[0] + "/" + path[1] + "/" + path[2]);
			if (Integer.parseInt(c[2]) <= (level == null ? 1 : level)) {
				col.dataMembers.add(new CpdData(new PerfDescriptor(path[0], path[1], c[1]), value(c)));
			}
		}
		return top;
	}

	// the value of a counter line: its type, value and, for a stat, total
	private static CpdValue value(String[] c) {
		double value = Double.parseDouble(c[4]);
		switch (c[3]) {
			case "stat": return new CpdStat(value, Double.parseDouble(c[5]));
			case "load": return new CpdLoad(value);
			case "long": return new CpdLong(value);
			case "int": return new CpdInt(value);
			case "double": return new CpdDouble(value);
			case "value": return new CpdValue(value);
			default: throw new IllegalArgumentException("unknown counter type " + c[3]);
		}
	}
}
