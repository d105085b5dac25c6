/*
 * Serves an HTML page of WebSphere PMI performance data for one server on a host, chosen by
 * request parameters. doGet reads the parameters and turns a colon-separated password parameter
 * back into text through decrypt. It then gets a PmiClient from initPmi, which builds one client
 * per host on first use and caches it with that host's server descriptors. For the requested
 * server it may raise the instrumentation level once, then walks the collection tree through
 * getMeasures, which filters collections and recurses, while getData turns each data member into a
 * module:server_collection:name=value line. The caches and the level map are shared across
 * requests, and client creation and collection reads hold the beanMeasures lock.
 */
import com.ibm.websphere.pmi.client.CpdCollection;
import com.ibm.websphere.pmi.client.CpdData;
import com.ibm.websphere.pmi.client.CpdDouble;
import com.ibm.websphere.pmi.client.CpdInt;
import com.ibm.websphere.pmi.client.CpdLoad;
import com.ibm.websphere.pmi.client.CpdLong;
import com.ibm.websphere.pmi.client.CpdStat;
import com.ibm.websphere.pmi.client.CpdValue;
import com.ibm.websphere.pmi.client.PerfDescriptor;
import com.ibm.websphere.pmi.client.PerfLevelSpec;
import com.ibm.websphere.pmi.client.PmiClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class egurkha extends HttpServlet {

	/**
	 * Host name to PmiClient, filled only by initPmi after that host's server list came back
	 * non-empty.
	 */
	Hashtable pmiTable = new Hashtable();
	/**
	 * Host name to the descriptor array from listServers, stored with the client so doGet can read
	 * it once initPmi succeeds.
	 */
	Hashtable perfDescs = new Hashtable();

	/**
	 * Keys of the form host/server/module, marked true once the instrumentation level is set, so
	 * autoLevel sets it only once per key.
	 */
	Hashtable ilevel = new Hashtable();

	Properties props = new Properties();

	/**
	 * Data names getData keeps for beanModule; the list is also the lock shared by initPmi and
	 * doGet.
	 */
	ArrayList beanMeasures;

	final int cipherBase = 0x7c;

	/**
	 * Builds the bean measure list, which getData and both synchronized blocks rely on.
	 */
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		beanMeasures = new ArrayList();
		beanMeasures.add("instantiates");
		beanMeasures.add("destroys");
		beanMeasures.add("totalMethodCalls");
		beanMeasures.add("avgMethodRt");
		beanMeasures.add("avgCreateTime");
		beanMeasures.add("poolSize");

	}

	/**
	 * Turns a colon-separated list of integers into a string. With n tokens, token i becomes the
	 * byte cipherBase - value + 3*(n-1-i) stored at position n-1-i, so the order is reversed: with
	 * two tokens the first gets 3 added and lands last, the second gets nothing added and lands
	 * first. Input shorter than two characters, input without a colon, or any non-integer token
	 * comes back unchanged; null gives null.
	 */
	public String decrypt(String src) {

		if ((src != null) && (src.length() < 2)) {
			return src;
		}

		if ((src != null) && (src.indexOf(":") == -1)) {
			return src;
		}

		ArrayList tokens = myTokenizer(src, ":");
		if ((tokens == null) || (tokens.size() == 0)) {
			return null;
		}

		int count = tokens.size();
		byte[] array = new byte[count];

		int cnt = count - 1;

		int ansi = 0;
		for (int eachToken = 0; eachToken < tokens.size(); eachToken++) {

			String token = (String) tokens.get(eachToken);

			try {
				ansi = Integer.parseInt(token);
			}
			catch (Exception e) {
				return src;
			}
			// reverse the algo
			int decode = cipherBase - ansi + (cnt * 3);
			cnt--;
			array[--count] = (byte) (decode);
		}
		return new String(array);
	}

	/**
	 * Splits at each occurrence of a one-character separator and keeps empty pieces: "1::2" gives
	 * "1", "" and "2", so decrypt then fails to parse and returns its input. Null or empty input
	 * gives null.
	 */
	private ArrayList myTokenizer(String src, String tok) {

	    if (src == null || src.length() == 0) {
		   return null;
	    }

	    ArrayList tokens = new ArrayList();

	    int index = 0;
	    String token=null;


	    int oldindex = 0;
	    index = src.indexOf(tok);

	    while (index >= 0) {
		token = src.substring(oldindex, index);
		tokens.add(token);
		oldindex = index+1;
		index = src.indexOf(tok, oldindex);
	    }
	    token = src.substring(oldindex);
	    tokens.add(token);

	   return tokens;
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped again.
	 */
	private String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	/**
	 * Returns the cached client for host, or creates one, lists the host's servers and caches
	 * both. The two-argument constructor is used only when neither ndmgr nor cp is "none".
	 */
	private PmiClient initPmi(String host, String ndmgr, String cp, PrintWriter pw, String debug, String usr, String pwd) {

		PerfDescriptor[] pd=null;
		PmiClient pmic = (PmiClient) pmiTable.get(host);

		if (pmic != null) {
			return pmic;
		}

		synchronized (beanMeasures) {

				// Repeated inside the lock so two requests for a new host build only one client.
				pmic = (PmiClient) pmiTable.get(host);
         		if (pmic != null) {
					return pmic;
		 		}

				try {
					if (debug != null) {
						pw.println("Going to instantiate pmiclient");
						pw.println("<BR>");
					}

					if (!ndmgr.equals("none") && !cp.equals("none")) {
						pmic = new PmiClient(ndmgr,cp);
					}
					else {
						pmic = new PmiClient();
					}

					if (debug != null) {
						pw.println("Done instantiating pmiclient");
						pw.println("<BR>");
					}
				}
				catch (Exception npe) {
					// A constructor failure is printed into the response and the method returns
					// null.
					npe.printStackTrace(pw);
					pmic = null;
				}

				if (pmic != null) {

					try {

						// Nodes are listed only in debug mode with both a manager and a connector
						// port.
						if (debug != null && !ndmgr.equals("none") && !cp.equals("none")) {
							pd = pmic.listNodes();

							 for (int j2=0; j2 < pd.length; j2++) {
								pw.println("Node Name = "+pd[j2].getNodeName());
								pw.println("<BR>");
							}
						
							pw.println(escapeHtml(host));
							pw.println("<BR>");

							
						}
						pd = pmic.listServers(host);
						
						if (debug != null) {
							for (int i = 0; i < pd.length; i++) {
									pw.println("Server Name = "+pd[i].getServerName());
									pw.println("<BR>");
							}
						}

					}
					catch (Exception jfe) {
						pd = null;
						jfe.printStackTrace(pw);
					}



					// An empty or failed server list returns null without caching anything, so the
					// next request for this host tries again.
					if ((pd == null) || (pd.length == 0)) {
						return null;
					}

					perfDescs.put(host, pd);

					pmiTable.put(host, pmic);

				} //pmic != null

					return pmic;
			}
	}

	protected void doGet(
		HttpServletRequest req,
		HttpServletResponse res)
		throws ServletException, IOException {

		res.setContentType("text/html");
		PrintWriter out = res.getWriter();

		try {
			String module1 = req.getParameter("module");
			String summary1 = req.getParameter("summary");
			String webApp1 = req.getParameter("webapp");
			String servlets1 = req.getParameter("servlets");
			String trans1 = req.getParameter("transaction");
			String host1 = req.getParameter("hostname");
			String debug1 = req.getParameter("debug");

			String autoLevel1 = req.getParameter("autoLevel");
			String ndmgr1 = req.getParameter("ndmanager");
			String connectorPort1 = req.getParameter("connectorport");
			String user1 = req.getParameter("user");
			String pwd1 = req.getParameter("password");
			String server1 = req.getParameter("server");


			// decrypt password 
			if (pwd1 != null && (!pwd1.equalsIgnoreCase("none"))) {
				pwd1 = decrypt(pwd1);
			}

			// Without both module and summary the response is closed empty.
			if ((summary1 == null) || (module1 == null)) {
				out.close();
				return;
			}

			// A missing manager or port becomes "none", the value initPmi tests to choose its
			// constructor.
			if (ndmgr1 == null || ndmgr1.trim().equalsIgnoreCase("none")) {
				ndmgr1 = "none";
			}
			if (connectorPort1 == null || connectorPort1.trim().equalsIgnoreCase("none")) {
				connectorPort1 = "none";
			}

			PmiClient pmic = initPmi(host1, ndmgr1, connectorPort1,out, debug1, user1, pwd1);
			if (pmic == null) {
				out.close();
				return;
			}
			if (debug1 != null) {
				out.println("PMI CLIENT IS NOT NULL!");
				out.println("<BR>");
			}

	
			PerfDescriptor[] perfDescrs = (PerfDescriptor[]) perfDescs.get(host1);
			if ((perfDescrs == null) || (perfDescrs.length == 0)) {
				out.close();
				return;
			}

			PerfLevelSpec[] spec=null;

			// Level changes and collection reads hold the same lock as client creation.
			synchronized (beanMeasures) {

				for (int p = 0; p < perfDescrs.length; p++) {

					String pname = perfDescrs[p].getName();
					
					// Only the descriptor named by the server parameter is read; a missing server
					// parameter matches none, since equalsIgnoreCase returns false for null.
					if (!(pname.equalsIgnoreCase(server1))) {
					   continue;
					}

					if (debug1 != null) {
						out.println(pname);
					}

					// The flag is stored only after setInstrumentationLevel returns, so a call
					// that throws is tried again on a later request.
					if (autoLevel1 != null && autoLevel1.equalsIgnoreCase("true")) {
						Boolean islevelSet = (Boolean) ilevel.get(host1 + "/" + pname + "/" + module1);

						if ((islevelSet == null) || (!islevelSet.booleanValue())) {
							spec = new PerfLevelSpec[1];
							spec[0] = pmic.createPerfLevelSpec(new String[] { module1 }, 7);
							if (debug1 != null) {
								if (spec[0] == null) {
									out.println("SPEC IS NULL!");
								}
							}
							pmic.setInstrumentationLevel(host1, pname, spec, true);

							ilevel.put(host1 + "/" + pname + "/" + module1, new Boolean(true));
						}
					}


					if (debug1 != null) {
						out.println("To get collection!");
					}
					CpdCollection c = pmic.get(perfDescrs[p], true);

					if (c == null) {
						if (debug1 != null) {
							out.println("collection is null!");
						}
						continue;
					}
					CpdCollection[] group = c.subcollections();

					if ((group == null) || (group.length == 0)) {
						continue;
					}

					// Each non-null result is printed, empty strings included.
					for (int i = 0; i < group.length; i++) {

						String msg = getMeasures(group[i], module1, summary1, webApp1, servlets1, trans1, pname);

						if (msg != null) {
							out.println(msg);
						}
					}
				}
			}

			out.close();
			return;
		} // end actual try
		catch (Exception e) {
			e.printStackTrace(out);
		}
		out.close();
	}

	/**
	 * Renders one collection and then its subcollections recursively. The recursive call passes
	 * this collection's name as module, so a child is kept only if its name, or with summary
	 * "true" its parent's name, starts with that name. Deeper data lines are then also prefixed
	 * with it instead of the requested module. An exception drops this collection and its subtree.
	 */
	public String getMeasures(CpdCollection cpd, String module, String summary1, String webApp1, String servlets1, String trans1, String pname) {

		try {

			boolean sFlag = false;
			String name = cpd.getDescriptor().getName();
			String pName = cpd.getParent().getDescriptor().getName();

			StringBuffer sb = new StringBuffer();

			if (name == null) {
				return null;
			}

			// summary1 is never null here, since doGet returns early without it.
			if (summary1.equals("true")) {
				if (!(name.startsWith(module)) && (!(pName.startsWith(module)))) {
					return null;
				}
			}
			else {
				if (!(name.startsWith(module))) {
					return null;
				}
			}

			CpdData[] data = cpd.dataMembers();
			if (webApp1 != null && webApp1.equals("true")){
				// With webapp "true" the servlets grouping takes its parent's name, which then
				// prefixes its lines and is passed down.
				if (name.equals("webAppModule.servlets")) { // if webAppFlag is true, replace name with pName...
					name = pName;
				}
			}
			if (servlets1 != null && servlets1.equals("true")){
				// With servlets "true", a collection whose parent is not the servlets grouping
				// keeps only its subcollections' output; its own lines are cleared below.
				if (!(pName.equals("webAppModule.servlets"))) { // if it is not an servlet, sFlag = true
					sFlag = true;				}
			}
			if (servlets1 != null && servlets1.equals("false")){
				// With servlets "false", a collection directly under the servlets grouping is
				// skipped with its subtree.
				if (pName.equals("webAppModule.servlets")) {
					return null; // if the servFlag is false and " if it is a servlet", exit the function
				}
			}
			
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					String collectionStr = getData(data[i], name, module, trans1, pname );
					if (collectionStr != null) {
						sb.append("\n<br>\n");
						sb.append(collectionStr);
						sb.append("\n<br>\n");
					}
				}
			}

			if (sFlag){
				sb = new StringBuffer(); // instantiate sb as empty, to return only the servlets' values below
			}

			CpdCollection[] group = cpd.subcollections();

			if (group != null) {
				for (int i = 0; i < group.length; i++) {
					String cStr = getMeasures(group[i], name, summary1, webApp1, servlets1, trans1, pname);
					if (cStr != null) {
						sb.append(cStr);
					}
				}
			}
			return sb.toString();
		}
		catch (Exception e) {

			return null;
		}
	}

	/**
	 * Formats one data member, or returns null when it is filtered out or anything throws.
	 */
	public String getData(CpdData data, String collectionName, String module, String trans, String pname) {
		try {

			String name = data.getDescriptor().getName();
			// "local" drops names mentioning global and "global" drops names mentioning local; any
			// other value keeps all.
			if (trans != null) {
				if (trans.equals("local") &&
					(name.indexOf("global") != -1 ||
						name.indexOf("Global") != -1)) {
					return null;
				}
				if (trans.equals("global") &&
					(name.indexOf("local") != -1 ||
						name.indexOf("Local") != -1)) {
					return null;
				}
			}

			// Keeps the part after the last dot, so "a.b.poolSize" becomes "poolSize"; a name with
			// no dot, or whose last dot is its first character, stays whole.
			int ind = name.lastIndexOf('.');

			if (ind > 0) {
				name = name.substring(ind + 1);
			}

			if (name == null) {
				return null;
			}

			// When the module passed in is "beanModule", only names in beanMeasures are reported.
			if (module.equals("beanModule")) {
				if (!(beanMeasures.contains(name))) {
					return null;
				}
			}

			StringBuffer sb = new StringBuffer();

			if (name != null) {
				sb.append(module + ":").append(pname + "_" + collectionName + ":").append(name);
			}

			CpdValue val = data.getValue();

			// A CpdStat prints count@total, so a count of 4 and total of 120 give "=4@120"; the
			// other listed kinds print one number, and anything else falls back to getValue.
			if (val instanceof CpdStat) {
				CpdStat cs = (CpdStat) val;
				sb.append("=").append(cs.count()).append("@").append(cs.total());
			}
			else if (val instanceof CpdLoad) {
				CpdLoad cl = (CpdLoad) val;
				sb.append("=").append(cl.getCurrentLevel());
			}
			else if (val instanceof CpdLong) {
				CpdLong cl = (CpdLong) val;
				sb.append("=").append(cl.longValue());
			}
			else if (val instanceof CpdInt) {
				CpdInt cl = (CpdInt) val;
				sb.append("=").append(cl.intValue());
			}
			else if (val instanceof CpdDouble) {
				CpdDouble cl = (CpdDouble) val;
				sb.append("=").append(cl.doubleValue());
			}
			else {
				sb.append("=").append(val.getValue());
			}

			return sb.toString();
		}
		catch (Exception e) {
			return null;
		}
	}

}
