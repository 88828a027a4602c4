package com.valnozo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits lines into fields on the separator, honouring quoted fields that may contain separators,
 * doubled quote characters and line breaks.
 */
public class CsvReader {
  private BufferedReader reader;
  private char separator;
  private char quoteChar;
  private boolean hasMore = true;
  private int skipLines = 0;
  private boolean headerSkipped = false;
  
  public CsvReader(Reader reader) {
    this(reader, ',', '"', 0);
  }

  public CsvReader(Reader reader, char separator, char quoteChar, int lines) {
    this.reader = new BufferedReader(reader);
    this.separator = separator;
    this.quoteChar = quoteChar;
    this.skipLines = lines;
  }
  
  /**
   * Returns null once input is exhausted; an empty line gives one empty field.
   */
  public String[] readRecord() throws IOException {
    String line = readLine();  
    return hasMore ? parseLine(line) : null;
  }

  private String readLine() throws IOException {
    String value = null;
    
    // skip redundant lines
    if (!headerSkipped) {
    	// The configured lines are skipped once, before the first record.
    	for (int i = 0; i<skipLines; i++)
    		reader.readLine();
    	headerSkipped = true;    	
    }
    
    value = reader.readLine();
    if (value == null) {
      hasMore = false;
    } 
    return hasMore ? value : null;
  }    

  private String[] parseLine(String line) throws IOException {
    if (line == null) {
      return null;
    }
    List<String> result = new ArrayList<String>();
    boolean insideToken = false;
    StringBuffer strBuf = new StringBuffer();
    String currentLine = line;
    do {
      // A quote left open carries the field onto the next physical line, joined with a newline;
      // end of input closes the record as it stands.
      if (insideToken) {
        strBuf.append("\n");
        currentLine = readLine();
        if (currentLine == null) {
          break;
        }
      }
      for (int i = 0; i < currentLine.length(); i++) {
        char ch = currentLine.charAt(i);
        if (ch == quoteChar) {
          // Inside a quoted field, two quote characters in a row stand for one literal quote.
          if (insideToken 
              && currentLine.length() > i + 1 
              && currentLine.charAt(i + 1) == quoteChar) {
            strBuf.append(currentLine.charAt(i + 1));
            i++;
          } else {
            if(!insideToken)
            	insideToken = true;
            else
            	insideToken = false;
            
            // A quote not next to a separator on either side, past position 2, is kept as text, as
            // in a"b.
            if(i > 2 && currentLine.charAt(i-1) != separator && currentLine.length() > i+1 && currentLine.charAt(i+1) != separator)
            {
            	strBuf.append(ch);
            }
          }
        } else if (ch == separator && !insideToken) {
          result.add(strBuf.toString());
          strBuf = new StringBuffer();
        } else {
          strBuf.append(ch);
        }
      }
    } while (insideToken);
    
    result.add(strBuf.toString());
    return (String[]) result.toArray(new String[0]);
  }
  
  public void close() throws IOException{
	  reader.close();
  }
}
