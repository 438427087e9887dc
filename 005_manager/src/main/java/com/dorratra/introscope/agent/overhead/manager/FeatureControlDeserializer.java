package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Reads one feature of features.json:
 * {"name": "...", "priority": 10, "cost": 20, "dynamic": true, "actions": [ ... ]}.
 * A missing priority or cost counts as 0, a missing dynamic as false, missing actions as none.
 */
public class FeatureControlDeserializer implements JsonDeserializer<FeatureControl> {

	@Override
	public FeatureControl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		FeatureControlAction[] actions = null;
		// Read through the context and outside the try, so errors from the actions propagate
		// unwrapped.
		if (object.has("actions")) {
			actions = context.deserialize(object.get("actions"), FeatureControlAction[].class);
		}
		try {
			return new FeatureControl(
					object.has("name") ? object.get("name").getAsString() : null,
					object.has("priority") ? object.get("priority").getAsInt() : 0,
					object.has("cost") ? object.get("cost").getAsInt() : 0,
					object.has("dynamic") && object.get("dynamic").getAsBoolean(),
					actions);
		} catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
			// a wrong-typed value is reported as gson's own adapters report it
			throw new JsonSyntaxException(e);
		}
	}
}
