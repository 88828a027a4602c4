package com.google.a;

import java.util.Map;
import java.util.Set;

/**
 * A class representing an object element.
 *
 */
public final class l extends i {
  private final com.google.a.b.g<String, i> a = new com.google.a.b.g<String, i>();

  /**
   * Adds a member, which is a name-value pair, to self. A null value is stored as {@link k#a}.
   *
   * @param memberName the name of the member.
   * @param memberValue the member value.
   */
  public void a(String memberName, i memberValue) {
    // Null is swapped for the shared k.a, so no member value is ever null.
    i member = (memberValue == null) ? k.a : memberValue;
    a.put(memberName, member);
  }

  /**
   * Returns a Set of the members contained in this object.
   */
  public Set<Map.Entry<String, i>> a() {
    return a.entrySet();
  }

  /**
   * Equality and hash code depend only on the member map.
   */
  @Override public boolean equals(Object other) {
    return (other == this) || (other instanceof l
        && ((l)other).a.equals(a));
  }

  @Override public int hashCode() {
    return a.hashCode();
  }
}
