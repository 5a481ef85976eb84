/*
 * Pins down what NullUtils counts as empty for strings, lists, maps and arrays, with isNotEmpty as
 * the negation. Null and whitespace-only strings are empty, and null or zero-size containers are
 * empty.
 */
package com.velridex.android.base.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NullUtilsTest {

	@Test
	public void nullAndBlankCountAsEmpty() {
		assertTrue(NullUtils.isEmpty((String) null));
		assertTrue(NullUtils.isEmpty(" \t"));
		// A lone space counts as empty, while text padded with spaces does not.
		assertFalse(NullUtils.isNotEmpty(" "));
		assertTrue(NullUtils.isNotEmpty(" a "));
		assertTrue(NullUtils.isEmpty((List<?>) null));
		assertTrue(NullUtils.isEmpty(new ArrayList<Object>()));
		assertTrue(NullUtils.isNotEmpty(Collections.singletonList(1)));
		assertTrue(NullUtils.isEmpty((Map<?, ?>) null));
		assertTrue(NullUtils.isEmpty(new HashMap<Object, Object>()));
		assertTrue(NullUtils.isNotEmpty(Collections.singletonMap("k", "v")));
		assertTrue(NullUtils.isEmpty((Object[]) null));
		assertTrue(NullUtils.isEmpty(new Object[0]));
		// An array holding one null element has length one, so it is not empty: only the length
		// matters, not the contents.
		assertFalse(NullUtils.isEmpty(new Object[] { null }));
		assertTrue(NullUtils.isNotEmpty(new Object[] { null }));
	}
}
