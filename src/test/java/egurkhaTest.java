/*
 * Tests the egurkha servlet inside Jetty's ServletTester by sending raw HTTP/1.0 GET requests and
 * checking the text body it returns. Each test gets a started tester before it runs and a stopped
 * one after, and the pmi.data property is reset between tests. The get and server1 helpers build
 * the query strings. Assertions look for lines shaped module:server_collection:counter=value,
 * where stat counters print as count@total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Requests to the servlet in Jetty, on the PMI stand-in's stubs/pmi.data.
public class egurkhaTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own tester.
	 */
	private final ServletTester tester = new ServletTester();

	@Before
	public void start() throws Exception {
		tester.addServlet(egurkha.class, "/egurkha");
		tester.start();
	}

	@After
	public void stop() throws Exception {
		tester.stop();
		// PmiClient reads this property each time it is constructed, so clearing it here restores
		// stubs/pmi.data even if emptyPageOrStackTrace fails before its own clear.
		System.clearProperty("pmi.data");
	}

	private String get(String query) throws Exception {
		// The query is appended unencoded, so callers must pass URL-safe text; parseResponse turns
		// the raw response into an object whose content is the page body.
		return HttpTester.parseResponse(tester.getResponses("GET /egurkha?" + query + " HTTP/1.0\r\n\r\n")).getContent();
	}

	private String server1(String query) throws Exception {
		// Fixes hostname=node1 and server=server1, then appends the caller's parameters after the
		// trailing &.
		return get("hostname=node1&server=server1&" + query);
	}

	@Test
	public void printsEachValueKindOfAModule() throws Exception {
		String page = server1("module=jvmRuntimeModule&summary=false");
		for (String line : new String[] { "totalMemory=262144", "usedMemory=131072", "cpuUsage=12.5", "upTime=3600.0", "gcTime=4@120.0", "threadCount=42.0" }) {
			// Requiring the trailing newline stops a longer value with the same prefix, such as
			// totalMemory=2621440, from passing.
			assertTrue(line, page.contains("jvmRuntimeModule:server1_jvmRuntimeModule:" + line + "\n"));
		}
		assertFalse(page.contains("beanModule"));
	}

	@Test
	public void beanModuleKeepsItsSixCountersAndSummaryAddsInstances() throws Exception {
		String page = server1("module=beanModule&summary=false");
		assertTrue(page.contains("beanModule:server1_beanModule:avgMethodRt=40@800.0"));
		// With summary=false only the module's own counters print, not its sub-collections.
		assertFalse(page.contains("creates="));
		assertFalse(page.contains("shop#Cart.jar"));
		// summary=true adds each nested collection, named with its parent collection as the
		// prefix.
		page = server1("module=beanModule&summary=true");
		assertTrue(page.contains("beanModule:server1_shop#Cart.jar:avgMethodRt=4@200.0"));
		assertTrue(page.contains("shop#Cart.jar:server1_Cart:methodCalls=4"));
	}

	@Test
	public void transactionLeavesOutTheOtherKind() throws Exception {
		String page = server1("module=transactionModule&summary=false&transaction=local");
		assertTrue(page.contains("localTransBegun=9"));
		assertFalse(page.contains("globalTransBegun"));
		page = server1("module=transactionModule&summary=false&transaction=global");
		assertTrue(page.contains("globalTransBegun=7"));
		assertFalse(page.contains("localTransBegun"));
	}

	@Test
	public void webAppAndServletsFlags() throws Exception {
		String page = server1("module=webAppModule&summary=true&webapp=true");
		assertTrue(page.contains("shop.war:server1_shop.war:totalRequests=51"));
		page = server1("module=webAppModule&summary=true&servlets=false");
		assertTrue(page.contains("shop.war:server1_webAppModule.servlets:totalRequests=51"));
		assertFalse(page.contains("Servlet:"));
		page = server1("module=webAppModule&summary=true&servlets=true");
		// Runs of <br> and whitespace collapse to single newlines so the whole page can be
		// compared exactly.
		assertEquals("webAppModule.servlets:server1_LoginServlet:totalRequests=21\n"
				+ "webAppModule.servlets:server1_CartServlet:serviceTime=30@450.0", page.replaceAll("(\\s*<br>\\s*)+", "\n").trim());
	}

	@Test
	public void autoLevelBringsLevelSevenCountersOfEachHostAndModule() throws Exception {
		// PmiClient drops counters above a module's level, which starts at 1; autoLevel makes such
		// counters appear.
		assertFalse(server1("module=beanModule&summary=false").contains("poolSize"));
		assertTrue(server1("module=beanModule&summary=false&autoLevel=true").contains("beanModule:server1_beanModule:poolSize=3.0"));
		assertTrue(server1("module=webAppModule&summary=false&autoLevel=true").contains("webAppModule:server1_webAppModule:numErrors=1"));
		// node2 reports its own poolSize, so the raised level applies per host.
		assertTrue(get("hostname=node2&server=server1&module=beanModule&summary=false&autoLevel=true").contains("poolSize=6.0"));
	}

	@Test
	public void deploymentManagerListsNodesInDebug() throws Exception {
		// With ndmanager and connectorport the servlet uses the PmiClient(host, port) constructor,
		// and debug=1 prints the node and server names it lists.
		String page = get("hostname=node2&server=server2&module=jvmRuntimeModule&summary=false&debug=1&ndmanager=dm&connectorport=8879");
		assertTrue(page.contains("Node Name = node1"));
		assertTrue(page.contains("Server Name = server2"));
		assertTrue(page.contains("jvmRuntimeModule:server2_jvmRuntimeModule:totalMemory=524288"));
		page = server1("module=jvmRuntimeModule&summary=false&debug=1");
		assertTrue(page.contains("Server Name = server1"));
		assertFalse(page.contains("Node Name"));
	}

	@Test
	public void decryptReversesThePasswordEncoding() {
		assertEquals("ab", new egurkha().decrypt("29:27"));
		assertEquals("secret", new egurkha().decrypt("secret"));
	}

	@Test
	public void emptyPageOrStackTrace() throws Exception {
		System.setProperty("pmi.data", "missing.data");
		assertTrue(server1("module=jvmRuntimeModule&summary=false").contains("NoSuchFileException"));
		System.clearProperty("pmi.data");
		// For node3, or for server2 on node1, no counter line matches, so PmiClient.get returns
		// null and the page is empty.
		assertEquals("", server1("module=jvmRuntimeModule"));
		assertEquals("", get("hostname=node3&server=server1&module=jvmRuntimeModule&summary=false"));
		assertEquals("", get("hostname=node1&server=server2&module=jvmRuntimeModule&summary=false"));
	}
}
