/*
 * Checks that the connector's reporting calls reach the Graph server as app events with the
 * expected names and parameters. Each test starts the game and makes one report call. event() then
 * flushes an AppEventsLogger for the same app id until FacebookServer.events holds an event of
 * that name, and the test reads that event's JSON fields.
 */
package com.dravelix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.AppEventsLogger;

import org.json.JSONObject;
import org.junit.Test;

public class AppEventsTest extends ConnectorTestCase {

	/** Flushes the logger until the stand-in has the event: a flush is skipped while another is in flight. */
	private JSONObject event(String name) throws Exception {
		AppEventsLogger logger = AppEventsLogger.newLogger(game.get(), GameActivity.appId);
		// await idles the main looper between tries and gives up with a failed assertion after
		// 1000 tries, about ten seconds.
		await(() -> {
			logger.flush();
			return find(name) != null;
		});
		return find(name);
	}

	private JSONObject find(String name) {
		// The server's handler thread appends to events inside a synchronized method on the
		// server, so locking the same monitor keeps this loop from reading the list while it
		// grows.
		synchronized (server) {
			for (JSONObject event : server.events) {
				if (name.equals(event.optString("_eventName"))) return event;
			}
		}
		return null;
	}

	@Test
	public void startingTheGameActivatesTheApp() throws Exception {
		startGame();
		// No report call is made here, because starting the activity alone must send the install
		// event.
		event("MOBILE_APP_INSTALL");
	}

	@Test
	public void reportPaymentLogsThePurchase() throws Exception {
		startGame();
		facebook.reportPayment("gems100", "USD", 1.99f, "gems", 100);
		JSONObject purchase = event("fb_mobile_purchase");
		// The price travels as a JSON number; narrowing it back to float lets 1.99f match exactly,
		// with zero delta.
		assertEquals(1.99f, (float) purchase.getDouble("_valueToSum"), 0f);
		// Joining four parameters checks them in one assertion; the item count 100 arrives as the
		// string "100".
		assertEquals("100 gems gems100 USD", purchase.getString("fb_num_items") + " " + purchase.getString("fb_content_type")
				+ " " + purchase.getString("fb_content_id") + " " + purchase.getString("fb_currency"));
	}

	@Test
	public void reportPaymentInCurrencyLogsThePurchaseAndRefusesUnknownCodes() throws Exception {
		startGame();
		// The three-argument form must reject the unknown currency code ZZZ by throwing before
		// anything is logged.
		assertThrows(IllegalArgumentException.class, () -> facebook.reportPayment("gold", "ZZZ", 5f));
		facebook.reportPayment("gold", "EUR", 0.99f);
		JSONObject purchase = event("fb_mobile_purchase");
		assertEquals(0.99f, (float) purchase.getDouble("_valueToSum"), 0f);
		assertEquals("gold EUR", purchase.getString("fb_content_type") + " " + purchase.getString("fb_currency"));
		// A count of one proves the refused ZZZ call sent no purchase of its own.
		assertEquals(1, server.events.stream().filter(e -> e.optString("_eventName").equals("fb_mobile_purchase")).count());
	}

	@Test
	public void reportTutorialCompleteLogsTheCompletion() throws Exception {
		startGame();
		facebook.reportTutorialComplete();
		event("fb_mobile_tutorial_completion");
	}

	@Test
	public void reportNewLevelLogsTheLevel() throws Exception {
		startGame();
		facebook.reportNewLevel(7);
		// The level number is sent as the string "7", not as a number.
		assertEquals("7", event("fb_mobile_level_achieved").getString("fb_level"));
	}

	@Test
	public void reportSpentLogsTheCredits() throws Exception {
		startGame();
		facebook.reportSpent("gems", 50);
		JSONObject spent = event("fb_mobile_spent_credits");
		// The spent amount goes into _valueToSum, the field that also carries a purchase's price.
		assertEquals(50, spent.getInt("_valueToSum"));
		assertEquals("gems", spent.getString("fb_content_type"));
	}
}
