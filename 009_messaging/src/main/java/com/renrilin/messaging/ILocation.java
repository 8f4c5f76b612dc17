package com.renrilin.messaging;

/**
 * A network location: host address and port, plus a connect timeout.
 */
public interface ILocation {

	/**
	 * @return "host:port", or null when there is no address
	 */
	public String getFullAddress();

	public String getAddress();

	public void setAddress(String address);

	public int getPort();

	public void setPort(int port);

	public int getTimeout();

	public void setTimeout(int timeout);
}
