/*
 * Converts the HTTP server's objects to and from JSON with one shared Jackson ObjectMapper.
 * Unknown properties are ignored on reading, so extra fields the front end sends do not make
 * parsing fail.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HttpSerialization {
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String tojson(Object object) throws Exception {
		return mapper.writeValueAsString(object);
	}

	public static String tojson_arraylist_fireschema(ArrayList<FireSchema> schemas) throws Exception {
		return tojson(schemas);
	}

	public static String tojson_arraylist_string(ArrayList<String> strings) throws Exception {
		return tojson(strings);
	}

	public static ConfigurationService fromjson_configurationservice(String json) throws Exception {
		// Blank input gives a ConfigurationService with all fields null, so file access falls back
		// to the Hadoop configuration's default file system.
		if (json == null || json.trim().isEmpty()) {
			return new ConfigurationService();
		}
		return mapper.readValue(json, ConfigurationService.class);
	}

	public static FireSchema fromjson_fireschema(String json) throws Exception {
		// Blank input means there is no current schema, which keepTypes treats as nothing to keep.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return mapper.readValue(json, FireSchema.class);
	}
}
