/*
 * Tests TinySerializer filling an existing, cleared bean from another bean's bytes, and
 * Serializer's deep copy as PathSet.clone uses it.
 */
package com.renrilin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.test.TestTinySerializer;

import org.junit.Test;

public class SerializerTest {

	@Test
	public void tinySerializerFillsAnEmptiedBean() throws Exception {
		TestTinySerializer.TestWrapperBean source = new TestTinySerializer.TestWrapperBean();
		// The source has an emptied T1 and T1Ok set to true, and the target is cleared and loses
		// T2, so every value the target ends up with must come from the bytes.
		source.getT1().clear();
		source.setT1Ok(true);
		TestTinySerializer.TestWrapperBean target = new TestTinySerializer.TestWrapperBean();
		target.clear();
		target.setT2(null);

		TinySerializer.fromByteArray(target, TinySerializer.toByteArray(source));

		// The beans are compared through their toString output.
		assertEquals(source.toString(), target.toString());
		assertEquals(source.getT1().toString(), target.getT1().toString()); // nulls stay null
		assertEquals(source.getT2().toString(), target.getT2().toString()); // nested object made anew
		assertEquals(true, target.isT1Ok());
	}

	@Test
	public void copyIsDeep() throws Exception {
		PathSet set = new PathSet();
		set.addPath(new Path("/home/a/", true));
		PathSet copy = (PathSet) set.clone(); // Serializer.copy
		assertNotSame(set, copy);
		// The copy equals the original but is a separate object, and adding a path to it must
		// leave the original with its one path.
		assertEquals(set, copy);
		copy.addPath(new Path("/home/b/", true));
		assertEquals(1, set.getAllPaths().size());
		// Copying a String and serializing it again gives the same bytes.
		assertArrayEquals(Serializer.serialize("x"), Serializer.serialize(Serializer.copy("x")));
	}
}
