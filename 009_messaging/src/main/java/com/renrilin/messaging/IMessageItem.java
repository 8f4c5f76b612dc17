package com.renrilin.messaging;

/**
 * A value carried inside a message that can estimate its own size.
 */
public interface IMessageItem {

	public int getMessageItemSizeEstimate();
}
