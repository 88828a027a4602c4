/*
 * Declares a class with no members, so its instances carry no state.
 */
package com.valnozo.toolcore.geometry;

public class MinimalBox {
}
