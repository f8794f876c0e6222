/*
 * Stand-in for com.ibm.sistdase.json.JSONParser, which no package registry serves: it hands the
 * parsing to Jackson and gives plain Java values (Map, List, String, Number, Boolean, null).
 */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Reader;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONParser {

	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

	public static Object parse(Reader reader) throws IOException {
		return MAPPER.readValue(reader, Object.class);
	}
}
