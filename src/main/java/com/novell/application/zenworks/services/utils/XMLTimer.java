package com.novell.application.zenworks.services.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/** generate delayed notification to subscribed ActionListener's
  * (much like a Swing timer)
  */
public class XMLTimer extends Thread {

	public static final int TIMER_EVENT = 1;
	public static final String TIMER_EVENT_STR = "Timer event";

	private Vector listeners = new Vector();
	private int millisecs = 0;
        private long lagTime = 0;
	private volatile boolean done = false;

	/** constructor
	  * @param millisecs delay between notifications
	  * @param lagTime delay before the first notification
	  * @param l ActionListener to receive notifications
	  */
	public XMLTimer(int millisecs, long lagTime, ActionListener l) {
		// The timer joins the creating thread's group. As a daemon, it never keeps the JVM running
		// on its own.
		super(Thread.currentThread().getThreadGroup(), "XMLTimer");
		listeners.addElement(l);
		this.millisecs = millisecs;
                this.lagTime = lagTime;
		setDaemon(true);
	}

	/** main thread method */
	public void run() {
            // initial lag time
            try {
                // An interrupt here cuts the initial lag short rather than stopping the timer.
                Thread.sleep(lagTime);
            } catch (InterruptedException e) {
            }
                
		// Listeners fire before each sleep, so the first event comes after lagTime and the later
		// ones every millisecs plus listener time. Only shutdown ends the loop, and the current
		// round finishes first.
		while (!done) {
			try {
				ActionEvent ae = new ActionEvent(this, TIMER_EVENT, TIMER_EVENT_STR);
				// Listeners run on this thread. A runtime exception from one escapes the loop and
				// ends the timer.
				for (int i = 0; i < listeners.size(); i++) {
					((ActionListener)listeners.elementAt(i)).actionPerformed(ae);
				}
				Thread.sleep(millisecs);
			} catch (InterruptedException e) {
			}
		}
	}

	/** adds a subscriber */
	public synchronized void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	/** removes a subscriber */
	public synchronized void removeActionListener(ActionListener l) {
		listeners.removeElement(l);
	}

	/** sets delay between notifications */
	public void setDelay(int millisecs) {
		// Takes effect from the next sleep. The sleep already in progress is not shortened.
		this.millisecs = millisecs;
	}

	/** sets a flag to kill the thread */
	public synchronized void shutdown() {
		done = true;
	}

}
