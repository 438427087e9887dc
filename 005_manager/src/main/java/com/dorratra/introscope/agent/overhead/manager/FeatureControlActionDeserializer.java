package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Reads one action of a feature: {"tracerGroup": "name", "on": true, "off": false} or
 * {"property": "key", "on": "value", "off": "value"}; a missing on or off value is null.
 */
public class FeatureControlActionDeserializer implements JsonDeserializer<FeatureControlAction> {

	@Override
	public FeatureControlAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		// Read before the kind is known; a missing value stays null and leaves the target alone.
		JsonElement on = object.get("on");
		JsonElement off = object.get("off");
		try {
			// tracerGroup is checked first, so an object naming both keys is read as a tracer
			// group action.
			if (object.has("tracerGroup")) {
				// A string value is parsed, so "true" counts as true and any other text as false;
				// an object or array throws and is rethrown below.
				return new FeatureControlActionTracerGroup(object.get("tracerGroup").getAsString(),
						on == null ? null : Boolean.valueOf(on.getAsBoolean()),
						off == null ? null : Boolean.valueOf(off.getAsBoolean()));
			}
			if (object.has("property")) {
				// getAsString takes a number or boolean as its text, so 1 becomes "1".
				return new FeatureControlActionProperty(object.get("property").getAsString(),
						on == null ? null : on.getAsString(),
						off == null ? null : off.getAsString());
			}
		} catch (IllegalStateException | UnsupportedOperationException e) {
			// a wrong-typed value is reported as gson's own adapters report it
			throw new JsonSyntaxException(e);
		}
		// Neither key, as in {"metric": "m"}, fails the whole parse.
		throw new JsonParseException("Feature action names neither a tracerGroup nor a property: " + object);
	}
}
