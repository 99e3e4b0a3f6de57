/*
 * Checks that AuthValues.valid enforces both of its limits, using the fifth and sixth constructor
 * values, 10 and 100.
 */
package com.telvetia.pushserver.core.auth.encode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthValuesTest {

	@Test
	public void sendingLimitCountsOtherServersAndIsStrict() {
		AuthValues values = new AuthValues("key", "SVC", "pw", "enpw", "10", "100", "99991231");
		values.addSentCntPerMin(60);
		// 60 already counted plus 39 is 99, under 100; plus 40 reaches 100 and fails, so the limit
		// is strict.
		assertTrue(values.valid(39));
		assertFalse(values.valid(40));
		values.setConnectedDeviceCnt(10);
		assertFalse(values.valid(0));
		values.initSentCntPerMin();
		values.setConnectedDeviceCnt(9);
		assertTrue(values.valid(99));
	}
}
