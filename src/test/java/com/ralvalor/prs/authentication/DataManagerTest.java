/*
 * Checks the exact maps that DataManager's mapping queries build from the databases configured in
 * stubs/auth.properties. One DataManager is built before all tests, and its data source is closed
 * after them. The settings test instead builds throwaway instances from altered copies of the same
 * properties.
 */
package com.ralvalor.prs.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs DataManager against the stand-in databases that stubs/auth.properties names.
 */
class DataManagerTest
{
	private static DataManager dataManager;

	/**
	 * The path is relative to the working directory, and each call returns a new Properties
	 * object, so a test may change its copy without affecting the others.
	 */
	private static Properties stubProperties() throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("stubs/auth.properties"))
		{
			props.load(in);
		}
		return props;
	}

	@BeforeAll
	static void open() throws Exception
	{
		dataManager = new DataManager(stubProperties());
	}

	@AfterAll
	static void close()
	{
		dataManager.closeDataSource();
	}

	@Test
	void refusesMissingOrBlankSettingNamingItsKey() throws Exception
	{
		// The exception message is exactly the offending key, and a value made only of whitespace
		// is refused just like an absent one.
		Properties missing = stubProperties();
		missing.remove("auth.prs.jdbc.url");
		assertEquals("auth.prs.jdbc.url",
				assertThrows(IllegalArgumentException.class, () -> new DataManager(missing)).getMessage());
		Properties blank = stubProperties();
		blank.setProperty("auth.pams.jdbc.password", " ");
		assertEquals("auth.pams.jdbc.password",
				assertThrows(IllegalArgumentException.class, () -> new DataManager(blank)).getMessage());
	}

	@Test
	void mapsServerIpToResourcesAndTables()
	{
		assertEquals(Map.of("192.0.2.1", Set.of("R1", "R2", "R3"), "192.0.2.2", Set.of("R4")),
				dataManager.getServerIp2ResMappings(dataManager.getIp2Group()));
		assertEquals(Map.of("192.0.2.1", Set.of("TAB_R1", "TAB_R2", "TAB_R3"), "192.0.2.2", Set.of("TAB_R4")),
				dataManager.getServerIp2TabMappings(dataManager.getIp2Group()));
	}

	@Test
	void mapsAppToResourcesAndTables()
	{
		assertEquals(Map.of("A1", Set.of("R1", "R2", "R3"), "A2", Set.of("R4"), "A3", Set.of("R1", "R2")),
				dataManager.getAppResMappings(dataManager.getAppResGroupMappings()));
		// With true, the group map holds different apps (T1, T2) from the no-argument call (A1 to
		// A3).
		assertEquals(Map.of("T1", Set.of("TAB_R4"), "T2", Set.of("TAB_R3")),
				dataManager.getAppTabMappings(dataManager.getAppResGroupMappings(true)));
	}

	@Test
	void mapsAppToSerials()
	{
		// A1 names P7 directly; A2 walks D3 up to D1; A3 stops at D5 (flag 1); A4 mixes police and
		// sex; A5 matches nobody. P3 (flag 1) and S3 (state 1) never show.
		assertEquals(Map.of("A1", Set.of("S7"), "A2", Set.of("S1", "S2"), "A3", Set.of("S6"), "A4", Set.of("S1"),
				"A5", Set.of()), dataManager.getAppSnMappings());
		// Every app is a key even when nothing matches it; it then maps to an empty set, as A5
		// does above.
		assertEquals(Map.of("T1", Set.of("S1"), "T2", Set.of("S5", "S6")), dataManager.getAppSnMappings(true));
	}
}
