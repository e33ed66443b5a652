/*
 * Serializes any object graph to pretty-printed JSON, leaving out every class property, and writes
 * it as UTF-8 into an HTTP servlet response. One serializer is built lazily on first use and
 * shared by all callers. Write failures are logged and rethrown as SystemException.
 */
package it.norvitra.puma.util;

import flexjson.JSONSerializer;

import it.norvitra.lib.exception.SystemException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonUtils {
	private static final Log	log = LogFactory.getLog(JsonUtils.class);

	private static Object mutex = new Object();
	private static volatile JSONSerializer _jsonSerializer = null;

	/**
	 * Double-checked locking: the volatile field lets later callers skip the lock yet still see a
	 * fully configured serializer.
	 */
	private static JSONSerializer getJSONSerializer() {
		if (_jsonSerializer == null) {
			synchronized (mutex) {
				if (_jsonSerializer == null) {
					// The wildcard drops the class property at every nesting depth.
					JSONSerializer _new_jsonSerializer = new JSONSerializer().prettyPrint(true).exclude("*.class");
					_jsonSerializer = _new_jsonSerializer;
				}
			}
		}
		return _jsonSerializer;
	}

	public static void sendJsonObjectInResponse(Object object, HttpServletResponse response) {
		System.currentTimeMillis();
		try {
			JSONSerializer _jsonSerializer = getJSONSerializer();
			// Deep serialization also walks nested collections and objects.
			String json = _jsonSerializer.deepSerialize(object);

			response.setContentType("application/json; charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "inline;filename=rsJson");
			// Bytes are encoded explicitly as UTF-8 to match the declared charset.
			response.getOutputStream().write(json.getBytes("UTF-8"));

		} catch (IOException ex) {
			log.fatal("Error on send JSON error to client", ex);
			throw new SystemException("Error on send JSON error to client", ex);
		}
	}
}
