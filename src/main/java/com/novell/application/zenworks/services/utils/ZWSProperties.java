package com.novell.application.zenworks.services.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
* restores keys even if value is empty.
*/

public class ZWSProperties extends Properties {
	/**
	 * A key ends at the first unescaped one of these characters.
	 */
	private final static String keyValueSeparators = "=: \t\r\n\f";
	/**
	 * Only one '=' or ':' is consumed between the key and the value.
	 */
	private final static String strictKeyValueSeparators = "=:";
	private final static String specialSaveChars = "=: \t\r\n\f#!";
	private final static String whiteSpaceChars = " \t\r\n\f";

	public ZWSProperties() {
		// No defaults.
		super(null);
	}

	public ZWSProperties(Properties defaultValues) {
		super(defaultValues);
	}
	
	public synchronized void load(InputStream inStream) throws IOException {
		// InputStreamReader uses the platform default charset, not the ISO-8859-1 that
		// Properties.load(InputStream) uses.
		load(new InputStreamReader(inStream));
	}

	public synchronized void load(Reader reader) throws IOException {
		String line;
		BufferedReader in = new BufferedReader(reader);

		while ((line = in.readLine()) != null) {
			int len = line.length();

			if (len > 0) {
				char ch = line.charAt(0);

				// Only column 0 is checked, so an indented '#' line is read as a key.
				if ((ch != '#') && (ch != '!')) {
        		// may be extension line, check for '\' as last char and a line exists
					String s = line;

					// For example, "a=1\" followed by "   2" becomes "a=12". At end of file an
					// empty line is joined instead.
					while (continueLine(s)) {
						String nextLine = in.readLine();

						if (nextLine == null) {
							nextLine = new String("");
						}

						String loppedLine = s.substring(0, s.length() - 1);

						// strip leading whitespace from the next line.
						int startIndex = 0;

						while (startIndex < nextLine.length() && whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) != -1) {
							startIndex++;
						}

						nextLine = nextLine.substring(startIndex, nextLine.length());
						s = new String(loppedLine + nextLine); // now we need to add the next line, append it
					} //end while

					// separate the key from the value
					int sublen = s.length();
					int index = 0; //beginning

					// mark the beginning of key
					while (index < sublen && whiteSpaceChars.indexOf(s.charAt(index)) != -1) {
						index++;
					}

					int valueStart = index;

					// mark the position of key-value separator or first white character
					while (valueStart < sublen) {
						char c = s.charAt(valueStart);

						// Escapes are kept as written. "a\=b=c" gives the key "a\=b" and the value
						// "c".
						if (c == '\\') {
							valueStart++; // if escape, step past and the next char will be skipped below
						} else if (keyValueSeparators.indexOf(c) != -1) {
							break; // ends key
						}

						valueStart++;
					}

					// end of the key
					int stop = valueStart;

					while (valueStart < sublen && whiteSpaceChars.indexOf(s.charAt(valueStart)) != -1) {
						valueStart++;
					}

					// leading spaces removed
					if (valueStart < sublen && strictKeyValueSeparators.indexOf(s.charAt(valueStart)) != -1) {
						valueStart++; // step over key-value separator for good format 
					}

					while (valueStart < sublen && whiteSpaceChars.indexOf(s.charAt(valueStart)) != -1) {
						valueStart++; // trim leading spaces
					}

					String value = null;

					// A line with no separator, such as "flag", still stores "flag" with the value
					// "".
					if (stop < sublen) {
						value = s.substring(valueStart, sublen);
					} else {
						value = "";
					}

					String key = s.substring(index, stop);
					put(key, value);
				}
			}
		} //end while (line=in.readLine())
	}
	
	public synchronized void store(OutputStream out, String header) throws IOException {
		store(new OutputStreamWriter(out), header);
	}

	/**
	 * Writes key=value without escaping, in hashtable order, after a header line and a date line.
	 * Closes the writer it was given.
	 */
	public synchronized void store(Writer writer, String header) throws IOException {
		BufferedWriter awriter = new BufferedWriter(writer);
		
		if (header != null) {
			writeln(awriter, "#" + header);
		}

		writeln(awriter, "#" + new Date().toString());

		for (Enumeration e = keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String val = (String) get(key);
			writeln(awriter, key + "=" + val);
		}

		awriter.flush();
		awriter.close();
	}

	private static void writeln(BufferedWriter bw, String s) throws IOException {
		bw.write(s);
		bw.newLine();
	}

	/**
	 * An odd number of trailing backslashes continues the line. "a\\" ends it, while "a\\\"
	 * continues it.
	 */
	private boolean continueLine(String line) {
		int slashCount = 0;
		int index = line.length() - 1;

		while ((index >= 0) && (line.charAt(index--) == '\\')) {
			slashCount++;
		}

		return (slashCount % 2 == 1);
	}

} //end ZWSProperties
