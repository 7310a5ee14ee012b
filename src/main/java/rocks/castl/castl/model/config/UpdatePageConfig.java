/*
 * Reads a two-element JSON array into a page UUID and a set of page settings: scroll directions,
 * title, subtitle and an input delay. The Deserializer takes the UUID from index 0 as a string. It
 * hands index 1 to the Gson context to fill UpdatePageConfigData.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class UpdatePageConfig {

    private String uuid;

    private UpdatePageConfigData data;

    public UpdatePageConfigData getData() {
        return data;
    }

    public String getUuid() {
        return uuid;
    }

    public void setData(UpdatePageConfigData data) {
        this.data = data;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public class UpdatePageConfigData {
        /**
         * Boxed types let null mean that a setting is absent from the JSON, as opposed to false or
         * zero.
         */
        public Boolean scrollableHorizontal;
        public Boolean scrollableVertical;
        public String title;
        public String subtitle;
        public Long delayInput;

        public Long getDelayInput() {
            return delayInput;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        /**
         * May return null; unboxing the result directly into a boolean would throw.
         */
        public Boolean isScrollableHorizontal() {
            return scrollableHorizontal;
        }

        public Boolean isScrollableVertical() {
            return scrollableVertical;
        }

        public void setDelayInput(Long delayInput) {
            this.delayInput = delayInput;
        }

        public void setScrollableHorizontal(Boolean scrollableHorizontal) {
            this.scrollableHorizontal = scrollableHorizontal;
        }

        public void setScrollableVertical(Boolean scrollableVertical) {
            this.scrollableVertical = scrollableVertical;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public static class Deserializer implements JsonDeserializer<UpdatePageConfig> {
        @Override
        public UpdatePageConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final JsonArray arr = (JsonArray) json;

            final UpdatePageConfig result = new UpdatePageConfig();

            // Index 0 must be a string-convertible value, and an array shorter than two elements
            // throws when index 1 is read.
            result.setUuid(arr.get(0).getAsString());
            // Field names of UpdatePageConfigData are the JSON keys the Gson context maps into.
            result.setData(context.deserialize(arr.get(1), UpdatePageConfigData.class));

            return result;
        }
    }

}
