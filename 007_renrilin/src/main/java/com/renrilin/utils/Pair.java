/*
 * Holds two fixed values, either of which may be null. Equality and hash code come from both
 * values through Objects.equals and Objects.hash, so equal pairs find each other in hash maps and
 * sets.
 */
package com.renrilin.utils;

import java.util.Objects;

/**
 * Two values, equal when both values are equal (usable as a map key).
 */
public final class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getOne() {
		return first;
	}

	public B getTwo() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		// Type arguments are not compared; instanceof also rejects null.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
