/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.valnozo.core.events;

public class GpsPlaceholder {

}
