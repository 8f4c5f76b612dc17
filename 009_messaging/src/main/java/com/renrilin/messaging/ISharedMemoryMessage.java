package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A message whose content already sits in a shared memory buffer: the buffer is sent as it is, and
 * freed once the message has been handled.
 */
public interface ISharedMemoryMessage extends IMessage {

	public SharedMemoryBuffer getSharedMemoryBuffer();
}
