/*
 * Holds the latest history lines in a synchronized list shared through getInstance; setMessages
 * replaces the whole set and getMessages hands out copies.
 */
package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class HistoryModel extends Model {
    private static final Logger log = Logger.getLogger(HistoryModel.class.getName());

	private final List<String> messages;

    private static HistoryModel self;

	public HistoryModel() {
		super();
		this.messages = Collections.synchronizedList(new ArrayList<String>());
		self = this;
	}
	
	public static HistoryModel getInstance() {
		assert self != null : "Unable to get HistoryModel, instance not created yet.";
		return self;
	}

    public void setMessages(Collection<String> messages) {
        log.config("HistoryModel.lines="+messages.size());
        this.messages.clear();
        this.messages.addAll(messages);
    }
	
	public List<String> getMessages() {
        // A copy lets callers iterate without holding the list's lock or seeing later
        // replacements.
        return new ArrayList<String>(this.messages);
    }

}
