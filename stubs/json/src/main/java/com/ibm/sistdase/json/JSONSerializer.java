/*
 * Stand-in for com.ibm.sistdase.json.JSONSerializer, which no package registry serves: it hands
 * the writing to Jackson, writes char[] as a string, flushes the writer and leaves it open so
 * that callers can write on after it.
 */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONSerializer {

	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	public static void serialize(Writer writer, Object value, boolean indent) throws IOException {
		(indent ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer()).writeValue(writer, value);
		writer.flush();
	}
}
