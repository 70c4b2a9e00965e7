/*
 * Tests AutoBaseXml's two lookups against the sample plugins: tree(type) gives the list of plugin
 * maps for a category, and parmeter gives an algorithm's filled form, or null if the id is
 * unknown. Most tests read only the packaged plugins. The last test writes serialized files into
 * the classpath root and removes them in a finally block.
 */
package org.com.valdarex.tempo.mine.cloud.autobase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs on the sample plugins under src/test/resources/META-INF/plugins. */
class AutoBaseXmlTest {
	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so each test starts
	 * with its own AutoBaseXml, and any caching seen through assertSame is within one test.
	 */
	private final AutoBaseXml autoBase = new AutoBaseXml();

	@Test
	void treeListsTheAutoPluginsOfACategory() {
		List<Map<String, Object>> cluster = autoBase.tree("cluster");
		assertEquals(List.of(Map.of("id", "kmeans", "category", "cluster", "autoNum", "1", "name", "K-Means clustering")), cluster);
		assertEquals("GBDT", autoBase.tree("classify").get(0).get("name"));
		// csvreader is neither auto nor integration
		assertTrue(autoBase.tree("input").isEmpty());
	}

	@Test
	void treeListsIntegrationPluginsWithEntryAndType() {
		Map<String, Object> gbdt = autoBase.tree("ensemble").get(0);
		assertEquals("gbdt/train", gbdt.get("entry"));
		assertEquals("boosting", gbdt.get("type1"));
		// assertSame requires the very map object from the ensemble list to appear in the classify
		// list, so one plugin listed under two categories is shared, not copied.
		assertSame(gbdt, autoBase.tree("classify").get(0));
	}

	@Test
	void treeOfAnUnknownTypeRescansAndKeepsTheEmptyList() {
		List<Map<String, Object>> rs = autoBase.tree("regression");
		assertTrue(rs.isEmpty());
		// The second call must return the same list instance, so the empty result for an unknown
		// type is kept rather than rebuilt.
		assertSame(rs, autoBase.tree("regression"));
	}

	@Test
	void parmeterFillsThePlaceholdersFromTheProperties() {
		String form = (String) autoBase.parmeter(Map.of("algorithmId", "kmeans"));
		assertTrue(form.contains("<param name=\"k\" label=\"Number of clusters\" default=\"3\"/>"));
		assertTrue(form.contains("<param name=\"maxIter\" label=\"Maximum iterations\" default=\"20\"/>"));
		assertFalse(form.contains("${"));
		// a value is taken as written, and a key missing from the properties leaves the label empty
		String gbdt = (String) autoBase.parmeter(Map.of("algorithmId", "gbdt"));
		// The "$n" stays in the label, so a property value is inserted as written and not expanded
		// again.
		assertTrue(gbdt.contains("<param name=\"trees\" label=\"Number of trees ($n)\" default=\"100\"/>"));
		assertTrue(gbdt.contains("<param name=\"depth\" label=\"\" default=\"5\"/>"));
	}

	@Test
	void parmeterOfAnUnknownIdIsNull() {
		assertNull(autoBase.parmeter(Map.of("algorithmId", "nosuch")));
	}

	/** broken has no broken_zh_CN.properties and is scanned first: it alone is left out. */
	@Test
	void aPluginWithoutItsPropertiesIsLeftOut() {
		assertTrue(autoBase.tree("outlier").isEmpty());
		assertNull(autoBase.parmeter(Map.of("algorithmId", "broken")));
	}

	@Test
	void serializedFilesInTheClasspathRootAreRead() throws IOException {
		// getResource("/") is the classpath root directory; files named type + TMP_VERSION and
		// algorithmId + TMP_VERSION there are what tree and parmeter are expected to read.
		String root = AutoBaseXmlTest.class.getResource("/").getPath();
		File list = new File(root, "stored" + AutoBaseXml.TMP_VERSION);
		File form = new File(root, "storedAlgo" + AutoBaseXml.TMP_VERSION);
		try {
			write(list, List.of(Map.of("id", "storedAlgo")));
			write(form, "<config/>");
			assertEquals("storedAlgo", autoBase.tree("stored").get(0).get("id"));
			assertEquals("<config/>", autoBase.parmeter(Map.of("algorithmId", "storedAlgo")));
		} finally {
			list.delete();
			form.delete();
		}
	}

	/**
	 * Writes a single object with Java serialization; try-with-resources closes and flushes the
	 * stream before the test reads the file.
	 */
	private static void write(File file, Object value) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(value);
		}
	}
}
