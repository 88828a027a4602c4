package com.google.gson;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;
import java.util.Set;

/**
 * A class representing an object element.
 *
 */
public final class JsonObject extends JsonElement {
  private final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<String, JsonElement>();

  /**
   * Adds a member, which is a name-value pair, to self. A null value is stored as {@link JsonNull#INSTANCE}.
   *
   * @param memberName the name of the member.
   * @param memberValue the member value.
   */
  public void add(String memberName, JsonElement memberValue) {
    // Null is swapped for the shared JsonNull.INSTANCE, so no member value is ever null.
    JsonElement member = (memberValue == null) ? JsonNull.INSTANCE : memberValue;
    members.put(memberName, member);
  }

  /**
   * Returns a Set of the members contained in this object.
   */
  public Set<Map.Entry<String, JsonElement>> entrySet() {
    return members.entrySet();
  }

  /**
   * Equality and hash code depend only on the member map.
   */
  @Override public boolean equals(Object other) {
    return (other == this) || (other instanceof JsonObject
        && ((JsonObject)other).members.equals(members));
  }

  @Override public int hashCode() {
    return members.hashCode();
  }
}
