/*
 * Checks PushItemValidator's rules one at a time. failure calls validate with a fixed service,
 * group, app and package, and returns the PlatformException message. Each assert varies one
 * argument from an otherwise valid item and matches a fragment of the message it gets.
 */
package com.telvetia.pushserver.core.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvetia.platform.exception.PlatformException;

import org.junit.Test;

public class PushItemValidatorTest {
	private final PushItemValidator validator = new PushItemValidator();

	/**
	 * fail throws AssertionError, which the catch does not take, so an accepted item fails the
	 * test; the trailing return is never reached.
	 */
	private String failure(String ppcKey, String toPpc, String toGcm, String payload, String action, int ppcMode) {
		try {
			validator.validate("SVC", "group", ppcKey, null, null, toPpc, toGcm, "N", payload, action, "app", "pkg", ppcMode);
			fail("accepted");
		} catch (PlatformException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void acceptsACompleteItem() throws PlatformException {
		// A lowercase "n" for toGcm, empty strings for the fourth and fifth values and a null
		// where failure passes "N" are all accepted here.
		assertTrue(validator.validate("SVC", "group", "key", "", "", "Y", "n", null, "{\"a\":1}", "action", "app", "pkg", 1));
	}

	@Test
	public void refusesEachBrokenRule() {
		assertTrue(failure("", "N", "N", "{}", "action", 0).contains("One of PushKeys"));
		assertTrue(failure("key", "y", "Y", "{}", "action", 0).contains("toGcm is Y"));
		assertTrue(failure("key", "Y", "N", "", "action", 0).contains("payload must not be empty"));
		assertTrue(failure("key", "Y", "N", "{\"a\":", "action", 0).contains("json format"));
		// The wrapping adds 8 characters to the 30000 x's, 30008 bytes in all, just over the
		// limit.
		assertTrue(failure("key", "Y", "N", "{\"a\":\"" + "x".repeat(30000) + "\"}", "action", 0).contains("30000 bytes"));
		assertTrue(failure("key", "Y", "N", "{}", "action", 2).contains("ppcMode must be 0 or 1"));
		assertTrue(failure("key", "Y", "N", "{}", "", 0).contains("ppcBroadcastAction"));
	}

	@Test
	public void messageSettingHasItsOwnPayloadLimit() {
		try {
			// Here 10000 x's plus the same 8 wrapping characters gives 10008 bytes, which breaks a
			// lower limit than validate's.
			validator.validateMessageSetting("SVC", "group", "{\"a\":\"" + "x".repeat(10000) + "\"}", "action", "app", "pkg", 0);
			fail("accepted");
		} catch (PlatformException e) {
			assertEquals(true, e.getMessage().contains("10000 bytes"));
		}
	}
}
