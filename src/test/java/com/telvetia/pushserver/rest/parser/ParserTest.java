/*
 * Checks that both JSON parsers turn an array into items and that every malformed input becomes a
 * PlatformException whose message contains 13002.
 */
package com.telvetia.pushserver.rest.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.NPushItem;

import java.util.List;

import org.junit.Test;

public class ParserTest {

	@Test
	public void parsesPushItemsAndRefusesMalformedData() throws PlatformException {
		// The second object has no payload and is still accepted, so missing fields are not an
		// error.
		List<PushItem> items = new JacksonParser().parse("[{\"ppcPushKey\":\"k1\",\"payload\":\"{}\"},{\"ppcPushKey\":\"k2\"}]");
		assertEquals(2, items.size());
		assertEquals("k1", items.get(0).getPpcPushKey());
		// Three distinct failures: truncated JSON, a single object where an array is expected, and
		// a field the item type does not have.
		for (String bad : new String[] { "[{\"ppcPushKey\":", "{\"ppcPushKey\":\"k\"}", "[{\"unknownField\":1}]" }) {
			try {
				new JacksonParser().parse(bad);
				fail(bad);
			} catch (PlatformException e) {
				assertEquals(true, e.getMessage().contains("13002"));
			}
		}
	}

	@Test
	public void parsesNPushItemsAndRefusesMalformedData() throws PlatformException {
		List<NPushItem> items = new NJacksonParser().parse("[{\"payload\":\"{}\"}]");
		assertEquals("{}", items.get(0).getPayload());
		try {
			new NJacksonParser().parse("not json");
			fail();
		} catch (PlatformException e) {
			assertEquals(true, e.getMessage().contains("13002"));
		}
	}
}
