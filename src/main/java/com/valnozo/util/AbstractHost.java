/*
 * Empty abstract base type with no members, so subclasses inherit only Object's behavior.
 */
package com.valnozo.util;

public abstract class AbstractHost {

}
