/*
 * Plain settings record read once by the MessageProvider constructor; changing a field afterwards
 * has no effect on a provider already built.
 */
package com.renrilin.messaging.nio;

import com.renrilin.net.TrafficClass;

public class MessageProviderOptions {

  public String name;

  /**
   * Passed as the worker count to the shared MessageQueue.
   */
  public int numWorkers = 1;

  /**
   * Passed unchanged to the channel factory's send buffer setter, as is the receive size below.
   */
  public int socketSendBufferSize = -1;

  public int socketReceiveBufferSize = -1;

  /**
   * On by default, so a default provider installs DHBlowfishProvider.
   */
  public boolean securityEnabled = true;

  public TrafficClass trafficClass = TrafficClass.NORMAL;

  public boolean tcpNoDelay = false;

  public boolean watchNetworkInterfaces = false;


  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("MessageProviderOptions[");
    b.append("name = ").append(name);
    b.append(", numWorkers = ").append(numWorkers);
    b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
    b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
    b.append(", securityEnabled = ").append(securityEnabled);
    b.append(", trafficClass = ").append(trafficClass);
    b.append(", tcpNoDelay = ").append(tcpNoDelay);
    b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
    b.append("]");
    return b.toString();
  }
}
