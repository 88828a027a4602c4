package com.google.a;

import com.google.a.d.b;
import com.google.a.d.d;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * 
 * Parser for JSON element from a given string or stream.
 * 
 */
public final class n {
  /**
   * Parses the specified JSON string into a parse tree
   *
   * @param json JSON text
   * @return a parse tree of {@link i}s corresponding to the specified JSON
   * @throws q if the specified text is not valid JSON
   */
  public i a(String json) {
    return a(new StringReader(json));
  }

  /**
   * Parses the complete JSON string from {@code json} to a parse tree.
   *
   * @param json JSON text
   * @return a parse tree of {@link i}s corresponding to the specified JSON
   * @throws q if {@code json} is not valid JSON
   */
  public i a(Reader json) {
    try {
      com.google.a.d.a_2 jsonReader = new com.google.a.d.a_2(json);
      i element = a(jsonReader);
      // Unless the element reports k(), input left after the first value is rejected.
      if (!element.k() && jsonReader.f() != b.END_DOCUMENT) {
        throw new q("Did not consume the entire document.");
      }
      return element;
    } catch (d e) {
      throw new q(e);
    } catch (IOException e) {
      throw new j(e);
    } catch (NumberFormatException e) {
      throw new q(e);
    }
  }

  /**
   * Reads the next JSON value from {@code reader} and converts it to an {@link i}.
   * The reader is lenient while reading and gets its previous setting back afterwards.
   *
   * @throws m if parsing runs out of stack or memory.
   */
  public i a(com.google.a.d.a_2 reader) {
    boolean lenient = reader.p();
    // Parsing always runs lenient. The finally block restores the caller's setting even when
    // parsing throws.
    reader.a(true);
    try {
		return com.google.a.b.j.a(reader);
	} catch (StackOverflowError e) {
        // Deep nesting or huge input is reported as m instead of escaping as an Error.
        throw new m("Failed parsing JSON source: " + reader + " to Json", e);
	} catch (OutOfMemoryError e) {
        throw new m("Failed parsing JSON source: " + reader + " to Json", e);
	} finally {
      reader.a(lenient);
	}
  }
}
