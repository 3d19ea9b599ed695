package com.novell.application.zenworks.services.utils;

/**
 * Record for a running service: its XMDF and XSS text, port, id and the time of its last
 * keep-alive.
 */
public class ServiceObj {
	private String xmdf, xss;
	
	// this is just a port number
	private int port;
	
	private long lastKeepAlive;
	
	// unique id identifying the service
	private long serviceID;
	
	public ServiceObj() {
		xmdf = null;
		xss = null;
		port = 0;
		lastKeepAlive = 0;
		// -1 means no id has been assigned.
		serviceID = -1;
		
		// initialize the timer to now
		lastKeepAlive = System.currentTimeMillis();
	}
	
	public ServiceObj(String xmdf, String xss, int port, long id) {
		this();
		this.xmdf = xmdf;
		this.xss = xss;
		this.port = port;
		this.serviceID = id;
	}
	
	public int getPort() {
		return port;
	}
	
	public long getServiceID() {
		return serviceID;
	}
	
	public String getXMDF() {
		return xmdf;
	}
	
	public String getXSS() {
		return xss;
	}
	
	// if the service is still alive returns true,
	// if the service is dead returns false
	public boolean isStillAlive() {
		// Dead once more than KEEP_ALIVE_TIMEOUT ms have passed since construction or the last
		// setKeepAlive. With the last ping at t, it is alive through t+300000 and dead at
		// t+300001.
		long currentTime = System.currentTimeMillis();
		
		if (currentTime - lastKeepAlive > XMLConstants.KEEP_ALIVE_TIMEOUT) {
			return false;
		} else {
			return true;
		}
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setXMDF(String txt) {
		xmdf = txt;
	}
	
	public void setXSS(String txt) {
		xss = txt;
	}
	
	/**
	 * Call on each keep-alive to restart the timeout window.
	 */
	public void setKeepAlive() {
		lastKeepAlive = System.currentTimeMillis();
	}
}
