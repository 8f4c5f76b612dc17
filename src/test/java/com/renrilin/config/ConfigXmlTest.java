/*
 * Tests AConfig subclasses written to XML with toXmlString and read back with fromXml, covering
 * plain round trips, overwritten mode and applying defaults. TestConfig gives each item a ConfigId
 * that becomes its element name, nests Part as a component and uses a transformer for the pattern
 * list. In overwritten mode only items marked overwritten are written, and reading marks the items
 * it sets. When defaults are applied, items marked ConfigIgnoreDefaults and items still
 * overwritten locally keep their own values.
 */
package com.renrilin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.Listener;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Config items written to XML through XmlTool and read back, with the overwritten and defaults
 * rules.
 */
public class ConfigXmlTest {

	/**
	 * Nested component; its port item is written as its own element, e.g. <port>5000</port>.
	 */
	public static class Part implements IConfigComponent {
		@ConfigId("port")
		public ConfigItem<Integer> port = new ConfigItem<Integer>(4242);
	}

	public static class TestConfig extends AConfig {
		/**
		 * Event type that the listener in the overwritten test subscribes to for changes of name.
		 */
		public static class NameModifiedEvent extends AConfigItemModifiedEvent {
		}

		@ConfigId("name")
		public ConfigItem<String> name = new ConfigItem<String>("default");
		@ConfigId("when")
		public ConfigItem<Date> when = new ConfigItem<Date>();
		/**
		 * Because of ConfigIgnoreDefaults, reading XML with defaults applied leaves this item at
		 * its own value.
		 */
		@ConfigId("location")
		@ConfigIgnoreDefaults
		public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");
		/**
		 * Written and read through PatternListXmlTransformer, which has to keep the patterns so
		 * that match still works after the round trip.
		 */
		@ConfigId("excludes")
		@XmlTransformer(PatternListXmlTransformer.class)
		public PatternListConfigItem excludes = new PatternListConfigItem();
		@ConfigId("part")
		public Part part = new Part();

		protected long getVersion() {
			return 1;
		}

		public String getConfigId() {
			return "test";
		}
	}

	@Test
	public void roundTripKeepsValuesAndTypes() throws Exception {
		TestConfig c = new TestConfig();
		// A value with markup characters checks that writing escapes them and reading gives back
		// the same string.
		c.name.setValue("a <b> & c");
		c.when.setValue(new Date(123456789L));
		c.excludes.addPattern(".*\\.tmp");
		c.part.port.setValue(4343);

		TestConfig read = new TestConfig();
		read.fromXml(c.toXmlString());
		assertEquals("a <b> & c", read.name.getValue());
		assertEquals(new Date(123456789L), read.when.getValue());
		assertEquals(Integer.valueOf(4343), read.part.port.getValue());
		assertTrue(read.excludes.match("/x/y.tmp"));
		assertFalse(read.excludes.match("/x/y.txt"));
		// fromXml without ConfigProperties sets the values but leaves the overwritten flag false.
		assertFalse("plain reads do not mark items changed", read.name.isOverwritten());
	}

	@Test
	public void overwrittenModeWritesOnlyChangedItemsAndListenersHearChanges() throws Exception {
		TestConfig base = new TestConfig();
		// Reading fresh XML gives every item a value with none marked overwritten, so the next
		// setValue marks only port.
		base.fromXml(new TestConfig().toXmlString()); // all items read, none changed
		base.part.port.setValue(5000);
		// Overwritten mode writes only the items marked overwritten: port is written and name is
		// not.
		String changes = base.toXmlString(new ConfigProperties().setOverwrittenMode(true));
		assertFalse(changes.contains("<name>"));
		assertTrue(changes.contains("<port>5000</port>"));

		TestConfig target = new TestConfig();
		final List<Object> heard = new ArrayList<Object>();
		// The listener is registered for NameModifiedEvent on name, so each setValue on name
		// delivers one event whose item holds the new value.
		target.name.addListener(new Listener(new Object() {
			@SuppressWarnings("unused")
			public void handleEvent(TestConfig.NameModifiedEvent e) {
				heard.add(e.getConfigItem().getValue());
			}
		}), TestConfig.NameModifiedEvent.class);
		target.name.setValue("changed");
		assertEquals(1, heard.size());
		assertEquals("changed", heard.get(0));

		// Reading the changes sets port and marks it overwritten; name is not in the XML, so it
		// keeps "changed".
		target.fromXml(changes, new ConfigProperties().setOverwrittenMode(true));
		assertEquals(Integer.valueOf(5000), target.part.port.getValue());
		assertTrue(target.part.port.isOverwritten());
		assertEquals("changed", target.name.getValue()); // not in the changes
	}

	@Test
	public void defaultsFromElsewhereLeaveIgnoredAndChangedItems() throws Exception {
		TestConfig server = new TestConfig();
		server.location.setValue("10.0.0.1:1");
		server.name.setValue("server");
		// A null date is written as well, and reading it sets the local value to null.
		server.when.setValue(null);
		String xml = server.toXmlString();

		TestConfig local = new TestConfig();
		local.name.setValue("mine");
		local.when.setValue(new Date(1));
		local.name.setOverwritten(false);
		local.when.setOverwritten(false);
		local.fromXml(xml, new ConfigProperties().setOverwrittenMode(true).setApplyingDefaults(true));
		assertEquals("0.0.0.0:4242", local.location.getValue());
		assertEquals("server", local.name.getValue());
		assertNull(local.when.getValue());

		TestConfig changed = new TestConfig();
		changed.name.setValue("mine");
		// name is still marked overwritten after its setValue, so applying defaults leaves "mine"
		// in place.
		changed.fromXml(xml, new ConfigProperties().setOverwrittenMode(true).setApplyingDefaults(true));
		assertEquals("mine", changed.name.getValue());
	}
}
