package com.google.gson;

import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * 
 * Parser for JSON element from a given string or stream.
 * 
 */
public final class JsonParser {
  /**
   * Parses the specified JSON string into a parse tree
   *
   * @param json JSON text
   * @return a parse tree of {@link JsonElement}s corresponding to the specified JSON
   * @throws JsonSyntaxException if the specified text is not valid JSON
   */
  public JsonElement parse(String json) {
    return parse(new StringReader(json));
  }

  /**
   * Parses the complete JSON string from {@code json} to a parse tree.
   *
   * @param json JSON text
   * @return a parse tree of {@link JsonElement}s corresponding to the specified JSON
   * @throws JsonSyntaxException if {@code json} is not valid JSON
   */
  public JsonElement parse(Reader json) {
    try {
      JsonReader jsonReader = new JsonReader(json);
      JsonElement element = parse(jsonReader);
      // Unless the element reports isJsonNull(), input left after the first value is rejected.
      if (!element.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
        throw new JsonSyntaxException("Did not consume the entire document.");
      }
      return element;
    } catch (MalformedJsonException e) {
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      throw new JsonSyntaxException(e);
    }
  }

  /**
   * Reads the next JSON value from {@code reader} and converts it to an {@link JsonElement}.
   * The reader is lenient while reading and gets its previous setting back afterwards.
   *
   * @throws JsonParseException if parsing runs out of stack or memory.
   */
  public JsonElement parse(JsonReader reader) {
    boolean lenient = reader.isLenient();
    // Parsing always runs lenient. The finally block restores the caller's setting even when
    // parsing throws.
    reader.setLenient(true);
    try {
		return Streams.parse(reader);
	} catch (StackOverflowError e) {
        // Deep nesting or huge input is reported as JsonParseException instead of escaping as an Error.
        throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
	} catch (OutOfMemoryError e) {
        throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
	} finally {
      reader.setLenient(lenient);
	}
  }
}
