/*
 * Checks how Transformer.transform folds summary counts into the items it sends. Two items go in,
 * one for a package with a summary count of 7 and one for a package with none, with 5 as the third
 * argument. The item whose package count of 7 is above 5 comes back with summaryYn "Y" and its
 * count. The other keeps "N" and carries its payload as "data". Order follows the input list.
 */
package com.telvetia.pushserver.core.transform;

import static org.junit.Assert.assertEquals;

import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.SummaryCnt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TransformerTest {

	/**
	 * The payload embeds the uuid so each output entry's data shows which item it came from;
	 * summaryYn starts as "N".
	 */
	private static PushItem item(String uuid, String pkg) {
		PushItem item = new PushItem();
		item.setDeviceMessageUuid(uuid);
		item.setPpcApplicationPackageName(pkg);
		item.setPayload("{\"m\":\"" + uuid + "\"}");
		item.setSummaryYn("N");
		return item;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serverPushSummarisesPackagesAtTheCriteria() {
		SummaryCnt summary = new SummaryCnt();
		summary.setPpcApplicationPackageName("busy");
		summary.setSummaryCnt(7);
		TasResponse response = Transformer.transform(Arrays.asList(item("u1", "busy"), item("u2", "quiet")),
				Collections.singletonList(summary), 5, (short) 0);
		List<TasBean> list = (List<TasBean>) response.getBody("pushItemList", List.class);
		assertEquals("u1", list.get(0).getValue("deviceMessageUuid", String.class));
		assertEquals("Y", list.get(0).getValue("summaryYn", String.class));
		assertEquals(Integer.valueOf(7), list.get(0).getValue("summaryCnt", Integer.class));
		assertEquals("N", list.get(1).getValue("summaryYn", String.class));
		assertEquals("{\"m\":\"u2\"}", list.get(1).getValue("data", String.class));
	}
}
