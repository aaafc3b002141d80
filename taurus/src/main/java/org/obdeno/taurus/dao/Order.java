/*
 * Pairs a property name with a sort direction to form one term of an ORDER BY clause.
 */
package org.obdeno.taurus.dao;

/**
 * 排序条件，toString即order by中的一项，如 "name desc"
 */
public class Order {

	public enum Direction {
		ASC, DESC
	}

	private String property;

	private Direction direction;

	public Order(String property, Direction direction) {
		this.property = property;
		this.direction = direction;
	}

	public String getProperty() {
		return property;
	}

	public Direction getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		// direction must not be null, or name() throws NullPointerException.
		return property + " " + direction.name().toLowerCase();
	}
}
