/*
 * Contact articles are read from JSON by the nested Deserializer. It returns null for a JSON null
 * element, or for a missing or null "data" field. Otherwise it lets Gson build ContactData, and in
 * turn its Address, from that field.
 */
package rocks.castl.castl.model.api.article;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import rocks.castl.castl.model.api.CountryIso;

/**
 * Article holding a profile's contact address under "data".
 */
public class Contact extends Article {

    public ContactData data;

    public ContactData getData() {
        return data;
    }

    public class ContactData {
        public Address address;

        public Address getAddress() {
            return address;
        }
    }

    public class Address {
        public String address;
        public String city;
        /**
         * Gson reads the JSON key country_iso into this field, while address and city keep their
         * field names.
         */
        @SerializedName("country_iso")
        public CountryIso countryIso;

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public CountryIso getCountryIso() {
            return countryIso;
        }
    }

    public static class Deserializer implements JsonDeserializer<Contact> {
        @Override
        public Contact deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json.isJsonNull()) return null;
            final JsonObject jsonObject = json.getAsJsonObject();
            // Checking for both absence and JSON null means a contact without data comes back as
            // null rather than as a Contact with a null data field.
            if (jsonObject.get("data") == null || jsonObject.get("data").isJsonNull()) return null;

            Contact contact = new Contact();
            // Only "data" is read here; any other keys of the article object are ignored.
            contact.data = context.deserialize(jsonObject.get("data"), ContactData.class);
            return contact;
        }
    }
}
