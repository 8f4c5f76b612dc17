/*
 * Benchmarks TinySerializer round trips under JUnit 3. Each test clears a target bean, serializes
 * a separate default bean of the same type to bytes, then hands those bytes and the cleared target
 * to fromByteArray. It prints the byte count, the target's toString length, the elapsed
 * milliseconds and the cycles per millisecond. Nothing is asserted, so a test fails only if a call
 * throws. TestWrapperBean nests TestBean instances.
 */
package com.renrilin.io.test;

import com.renrilin.io.TinySerializer;

import java.io.Serializable;

import junit.framework.TestCase;

public class TestTinySerializer extends TestCase {
	
	public void testSimpleBeanBenchMark() throws Exception {
		System.out.println("\n-- testSimpleBeanBenchMark() --");
		
		// The loop is the only place that assigns bytes, so max must stay at least 1 or the later
		// bytes.length read throws a NullPointerException.
		byte[] bytes = null;
		final TestBean tb = new TestBean();
		final TestBean tb2 = new TestBean();
		
		long now = System.currentTimeMillis();
		
		// With one cycle the rate is fractional: 1 cycle in 3 ms prints about 0.33/ms.
		final int max = 1;
		
		for (int i = 0; i < max; i++) {
			// Clearing first means any field that deserialization leaves unset prints as null or 0
			// in the string-length line.
			tb.clear();
			bytes = TinySerializer.toByteArray(tb2);
			TinySerializer.fromByteArray(tb, bytes);
		}
		
		long time = System.currentTimeMillis() - now;
		// Clamped to 1 ms because a fast run measures 0, which would give an infinite rate.
		if (time == 0) {
			time = 1;
		}
		
		System.out.println("TestBean size as serialized = " + bytes.length + " bytes");
		System.out.println("TestBean size as a string = " + tb.toString().length() + " bytes");
		System.out.println("TinySerializer serialize/unserialize = " + max + " cycles = " + time + "ms");
		System.out.println("TinySerializer serialize/unserialize Rate = " + (max / (double) time) + "/ms");
		
	}
	
	public void testWrapperBeanBenchMark() throws Exception {
		System.out.println("\n-- testWrapperBeanBenchMark() --");
		
		byte[] bytes = null;
		final TestWrapperBean tb = new TestWrapperBean();
		final TestWrapperBean tb2 = new TestWrapperBean();
		
		long now = System.currentTimeMillis();
		
		// This test also runs one cycle, so the rate printed is 1 divided by the clamped elapsed
		// milliseconds.
		final int max = 1;
		
		for (int i = 0; i < max; i++) {
			// Only the array elements are reset here; t1, t2 and t1Ok keep their values.
			tb.clear();
			bytes = TinySerializer.toByteArray(tb2);
			TinySerializer.fromByteArray(tb, bytes);
		}
		
		long time = System.currentTimeMillis() - now;
		if (time == 0) {
			time = 1;
		}
		
		System.out.println("TestWrapperBean size as serialized = " + bytes.length + " bytes");
		System.out.println("TestWrapperBean size as a string = " + tb.toString().length() + " bytes");
		System.out.println("TinySerializer serialize/unserialize = " + max + " cycles = " + time + "ms");
		System.out.println("TinySerializer serialize/unserialize Rate = " + (max / (double) time) + "/ms");
		
	}
	
	public static class TestWrapperBean implements Serializable {
		
		private static final long serialVersionUID = -1;
		
		/**
		 * toString prints only these two array elements, so t1 and t2 add nothing to the printed
		 * string length.
		 */
		TestBean[] testBeans = {new TestBean(), new TestBean()};
		TestBean t1 = new TestBean();
		TestBean t2 = new TestBean();
		boolean t1Ok = false;
		
		@Override
		public String toString() {
			String asString = "";
			
			// Each element's text is followed by a newline, so two beans give two trailing line
			// breaks.
			for (final TestBean element : this.testBeans) {
				asString += element.toString() + "\n";
			}
			
			return asString;
		}
		
		public void clear() {
			for (final TestBean element : this.testBeans) {
				element.clear();
			}
			
		}
		
		/**
		 * @return the testBeans
		 */
		public TestBean[] getTestBeans() {
			return this.testBeans;
		}
		
		/**
		 * @return the t1
		 */
		public TestBean getT1() {
			return this.t1;
		}
		
		/**
		 * @param t1 the t1 to set
		 */
		public void setT1(TestBean t1) {
			this.t1 = t1;
		}
		
		/**
		 * @return the t2
		 */
		public TestBean getT2() {
			return this.t2;
		}
		
		/**
		 * @param t2 the t2 to set
		 */
		public void setT2(TestBean t2) {
			this.t2 = t2;
		}
		
		/**
		 * @return the t1Ok
		 */
		public boolean isT1Ok() {
			return this.t1Ok;
		}
		
		/**
		 * @param ok the t1Ok to set
		 */
		public void setT1Ok(boolean ok) {
			this.t1Ok = ok;
		}
	}
	
	public static class TestBean implements Serializable {
		
		private static final long serialVersionUID = -1;
		
		String address = "48 Example Avenue";
		String firstName = null;
		String hobbies = "Snowboarding, Sk8b04rd1ng|all sorts of; stuff";
		String lastName = "Testerson";
		/**
		 * clear leaves aaOk unchanged, and toString never prints it.
		 */
		boolean aaOk = true;
		String zipCode = "55-123215";
		int age = 200;
		
		/**
		 * A null or empty array prints as an empty line, because toString skips the loop and
		 * appends only the newline.
		 */
		int[] intArray = null;
		
		double[] doubleArray = {0, 1.1, 2.2, 3.3, 4.4, 5.5};
		
		String[] stringArray = {"this", "is", "a test"};
		
		/**
		 * Unlike the field initializers, this sets every String and array field to null and age to
		 * 0, so an unfilled bean is easy to see in toString.
		 */
		public void clear() {
			this.address = null;
			this.firstName = null;
			this.hobbies = null;
			this.lastName = null;
			this.zipCode = null;
			this.age = 0;
			this.stringArray = null;
			this.intArray = null;
			this.doubleArray = null;
		}
		
		@Override
		public String toString() {
			// The output has six scalar lines, with null fields shown as the text null, then one
			// line per array, each element followed by a comma. For example, the defaults give the
			// line this,is,a test,
			String asString = this.address + "\n" + this.firstName + "\n" + this.hobbies + "\n" + this.lastName
					+ "\n" + this.zipCode + "\n" + this.age;
			
			String arrayAsString = "";
			if (this.intArray != null && this.intArray.length > 0) {
				for (final int element : this.intArray) {
					arrayAsString += element + ",";
				}
			}
			asString += "\n" + arrayAsString;
			
			arrayAsString = "";
			// With the default doubles the line reads 0.0,1.1,2.2,3.3,4.4,5.5, because the zero is
			// printed as a double.
			if (this.doubleArray != null && this.doubleArray.length > 0) {
				for (final double element : this.doubleArray) {
					arrayAsString += element + ",";
				}
			}
			asString += "\n" + arrayAsString;
			
			arrayAsString = "";
			if (this.stringArray != null && this.stringArray.length > 0) {
				for (final String element : this.stringArray) {
					arrayAsString += element + ",";
				}
			}
			asString += "\n" + arrayAsString;
			
			return asString;
		}
		
		// getters and setters
		
		public String getAddress() {
			return this.address;
		}
		
		public void setAddress(String address) {
			this.address = address;
		}
		
		/**
		 * @return the aaOk
		 */
		public boolean isAaOk() {
			return this.aaOk;
		}
		
		/**
		 * @param ok the aaOk to set
		 */
		public void setAaOk(boolean ok) {
			this.aaOk = ok;
		}
	}
}
