package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetConfig {
    private List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }

    /**
     * One entry of the sheet: its title is shown, its id goes back to the page when chosen.
     */
    public static class Action {
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Deserializer implements JsonDeserializer<ActionSheetConfig> {
        @Override
        public ActionSheetConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // The layout is [[{id, title}, ...]]; an entry without id or title fails.
            JsonArray array = (JsonArray) json;
            ActionSheetConfig config = new ActionSheetConfig();
            for (JsonElement element : array.get(0).getAsJsonArray()) {
                Action action = new Action();
                action.id = element.getAsJsonObject().get("id").getAsString();
                action.title = element.getAsJsonObject().get("title").getAsString();
                config.actions.add(action);
            }
            return config;
        }
    }
}
