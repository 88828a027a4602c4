/*
 * Declares an empty class with no fields or methods.
 */
package com.valnozo.core;

public class LayoutPlanner {

}
