/*
 * Round-trips a bean with Tdate, Tdatetime and Tdecimal fields through Genson. The default output
 * format writes dates as ISO-8601 UTC strings with milliseconds and a Z suffix. The WeChat format
 * writes plain date strings. Because Java's SimpleDateFormat is not thread-safe, four threads
 * round-trip at once to expose any shared formatter.
 */
package com.bradera.genson;

import static org.junit.Assert.*;

import com.bradera.framework.util.Tdate;
import com.bradera.framework.util.Tdatetime;
import com.bradera.framework.util.Tdecimal;

import org.junit.After;
import org.junit.Test;

public class GensonTest {
	public static class Bean {
		public Tdate day;
		public Tdatetime at;
		public Tdecimal amount;
	}

	@After
	public void restoreDefaultFormat() {
		// The output format is set on Genson statically, so it is reset after each test to keep
		// other tests on the default.
		Genson.setJsonOutputFormat(new JsJsonOutputFormat());
	}

	private static Bean roundTrip(Bean b) {
		// The asserts check that every field comes back equal, including its type.
		final Bean r = Genson.fromJson(Genson.toJson(b), Bean.class);
		assertEquals(b.day, r.day);
		assertEquals(b.at, r.at);
		assertEquals(b.amount, r.amount);
		return r;
	}

	@Test
	public void defaultFormatIsIsoUtcAndReadsBack() {
		final Bean b = new Bean();
		b.day = new Tdate(1709596800000L);
		b.at = new Tdatetime(1709649015123L);
		b.amount = Tdecimal.valueOf("1234.5");
		final String json = Genson.toJson(b);
		assertTrue(json, json.contains("\"day\":\"2024-03-05T00:00:00.000Z\""));
		assertTrue(json, json.contains("\"at\":\"2024-03-05T14:30:15.123Z\""));
		// The amount is written as a JSON number, not a string.
		assertTrue(json, json.contains("\"amount\":1234.5"));
		assertTrue(roundTrip(b).day instanceof Tdate);
	}

	@Test
	public void threadsReadAndWriteDatesAtOnce() throws Exception {
		final Throwable[] failure = new Throwable[1];
		final Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final Bean b = new Bean();
			// Each thread uses different values, so a result mixed up between threads shows up as
			// a mismatch.
			b.day = new Tdate(1709596800000L + t * 400 * 86400000L);
			b.at = new Tdatetime(1709649015123L - t * 987654321L);
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 500; i++) {
						roundTrip(b);
					}
				} catch (Throwable e) {
					// Only the last failure is kept; the assert just needs to know that one
					// happened.
					failure[0] = e;
				}
			});
			threads[t].start();
		}
		for (Thread th : threads) {
			th.join();
		}
		assertNull(String.valueOf(failure[0]), failure[0]);
	}

	@Test
	public void wechatFormatWritesPlainDateStrings() throws Exception {
		Genson.setJsonOutputFormat(new WechatJsonOutputFormat());
		final Bean b = new Bean();
		// A null format means the class's default pattern, which is also the layout the WeChat
		// output must show.
		b.day = Tdate.valueOf("2024-03-05", null);
		b.at = Tdatetime.valueOf("2024-03-05 14:30:15", null);
		b.amount = Tdecimal.valueOf("-0.75");
		final String json = Genson.toJson(b);
		assertTrue(json, json.contains("\"day\":\"2024-03-05\""));
		assertTrue(json, json.contains("\"at\":\"2024-03-05 14:30:15\""));
		roundTrip(b);
	}
}
