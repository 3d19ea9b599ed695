/*
 * Checks that XMLTimer, a thread, sends events carrying TIMER_EVENT_STR to the listener given at
 * construction, does not call a listener once it is removed, and ends after shutdown.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class XMLTimerTest {

	@Test
	public void listenersGetEventsUntilShutdown() throws Exception {
		CountDownLatch events = new CountDownLatch(3);
		AtomicInteger removedCount = new AtomicInteger();
		ActionListener removed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removedCount.incrementAndGet();
			}
		};
		XMLTimer timer = new XMLTimer(20, 10, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failure here throws on the timer thread, not the test thread, so it shows only
				// as missing countdowns and a failed await.
				assertEquals(XMLTimer.TIMER_EVENT_STR, e.getActionCommand());
				events.countDown();
			}
		});
		timer.addActionListener(removed);
		timer.removeActionListener(removed);
		timer.start();
		assertTrue(events.await(5, TimeUnit.SECONDS));

		timer.shutdown();
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertEquals(0, removedCount.get());
	}
}
