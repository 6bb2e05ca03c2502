/*
 * Checks that addUclKeywords fills in only keywords not yet set: board, set to mine beforehand,
 * stays mine, while mmc comes in as 0 from the defaults.
 */
package com.elnerix.mfgtool;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ToolConfigurationTest {
	@Test
	public void addingKeywordsKeepsTheValuesAlreadySet() {
		ToolConfiguration c = new ToolConfiguration();
		c.setUCLKeyword("board", "mine");
		Map<String, String> defaults = new HashMap<String, String>();
		defaults.put("board", "sabresd");
		defaults.put("mmc", "0");
		c.addUclKeywords(defaults);
		assertEquals("mine", c.getUCLKeyword("board"));
		assertEquals("0", c.getUCLKeyword("mmc"));
	}
}
