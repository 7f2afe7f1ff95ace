/*
 * Builds immutable sort orders through two factories that fix the direction to "asc" or "desc";
 * toString renders the property name, a space, then the direction.
 */
package org.hibernate.criterion;

/**
 * Defines sort order
 */

public final class Order {

	private final String propertyName;
	private final String direction;

	private Order(String propertyName, String direction) {
		this.propertyName = propertyName;
		this.direction = direction;
	}

	public static Order asc(String propertyName) {
			return new Order( propertyName, "asc" );
	}

	public static Order desc(String propertyName) {
			return new Order( propertyName, "desc" );
	}

	/**
	 * For example, desc("name") yields "name desc", and a null property name yields "null desc".
	 */
	public String toString() {
		return propertyName + ' ' + direction;
	}
	
}
