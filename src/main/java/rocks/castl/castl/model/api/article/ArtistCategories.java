/*
 * Models an article whose data object names two artist categories, and links each category value
 * to an icon drawable and a label string resource. A custom Gson deserializer builds the article
 * from the data field alone. It hands that object back to the Gson context, so each category
 * string resolves to an ArtistCategory constant. Callers read getData().getCategory1() and call
 * getIconResource or getNameResource on the result.
 */
package rocks.castl.castl.model.api.article;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import rocks.castl.castl.R;

public class ArtistCategories extends Article {
    private static final String TAG = "ArtistCategories";

    /**
     * Set through setData in the deserializer below.
     */
    public CategoryData data;

    /** Inner classes */

    public class CategoryData {
        @SerializedName("category_1")
        public ArtistCategory category1;
        @SerializedName("category_2")
        public ArtistCategory category2;

        /** Getters */

        public ArtistCategory getCategory1() {
            return category1;
        }
        public ArtistCategory getCategory2() {
            return category2;
        }

        /** Setters */

        public void setCategory1(ArtistCategory category1) {
            this.category1 = category1;
        }
        public void setCategory2(ArtistCategory category2) {
            this.category2 = category2;
        }
    }

    /**
     * Takes effect only where it is registered for ArtistCategories on the Gson instance. A JSON
     * null for the whole element, or for its data field, yields null instead of an article.
     */
    public static class Deserializer implements JsonDeserializer<ArtistCategories> {
        @Override
        public ArtistCategories deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json.isJsonNull()) return null;
            final JsonObject jsonObject = json.getAsJsonObject();
            // Checked before the article is created, so callers get null rather than an article
            // with empty data when data arrives as null.
            if (jsonObject.get("data").isJsonNull()) return null;

            // Only data is filled in. Fields inherited from Article keep whatever its constructor
            // gives them.
            ArtistCategories artistCategories = new ArtistCategories();
            // Delegating to the context reuses Gson's own enum mapping for the two category
            // strings, including spaced names such as fictional character.
            artistCategories.setData(context.deserialize(jsonObject.get("data"), CategoryData.class));
            return artistCategories;
        }
    }

    /**
     * Each constant pairs a drawable for the icon with a string for the label. Icons are shared:
     * the seven constants from musician to VJ all use the music circle. default_category and
     * artist share the same label string.
     */
    public enum ArtistCategory {
        default_category(R.drawable.ic_home_artist_painter_circle, R.string.artist_category_artist),
        musician(R.drawable.ic_home_artist_music_circle, R.string.artist_category_musician),
        singer(R.drawable.ic_home_artist_music_circle, R.string.artist_category_singer),
        leadsinger(R.drawable.ic_home_artist_music_circle, R.string.artist_category_leadsinger),
        band(R.drawable.ic_home_artist_music_circle, R.string.artist_category_band),
        orchestra(R.drawable.ic_home_artist_music_circle, R.string.artist_category_orchestra),
        DJ(R.drawable.ic_home_artist_music_circle, R.string.artist_category_dj),
        VJ(R.drawable.ic_home_artist_music_circle, R.string.artist_category_vj),
        photographer(R.drawable.ic_home_artist_flash_circle, R.string.artist_category_photographer),
        videographer(R.drawable.ic_home_artist_clapperboard_circle, R.string.artist_category_videographer),
        artist(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_artist),
        poet(R.drawable.ic_home_artist_book_circle, R.string.artist_category_poet),
        author(R.drawable.ic_home_artist_book_circle, R.string.artist_category_author),
        actor(R.drawable.ic_home_artist_masks_circle, R.string.artist_category_actor),
        director(R.drawable.ic_home_artist_clapperboard_circle, R.string.artist_category_director),
        producer(R.drawable.ic_home_artist_clapperboard_circle, R.string.artist_category_producer),
        @SerializedName("fictional character")fictional_character(R.drawable.ic_home_artist_id_circle, R.string.artist_category_fictional_character),
        model(R.drawable.ic_home_artist_id_circle, R.string.artist_category_model),
        journalist(R.drawable.ic_home_artist_book_circle, R.string.artist_category_journalist),
        @SerializedName("culinary art")culinary_art(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_culinary_art),
        /**
         * The wire string keeps its capitals and its hyphen. Make-up Artist or make-up artist
         * would not match this constant.
         */
        @SerializedName("Make-Up artist")make_up_artist(R.drawable.ic_home_artist_hand_mirror_circle, R.string.artist_category_make_up_artist),
        stylist(R.drawable.ic_home_artist_hand_mirror_circle, R.string.artist_category_stylist),
        @SerializedName("hair artist")hair_artist(R.drawable.ic_home_artist_hand_mirror_circle, R.string.artist_category_hair_artist),
        @SerializedName("public person")public_person(R.drawable.ic_home_artist_id_circle, R.string.artist_category_public_person),
        athlete(R.drawable.ic_home_artist_id_circle, R.string.artist_category_athlete),
        painter(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_painter),
        sculptor(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_sculptor),
        @SerializedName("street performer")street_performer(R.drawable.ic_home_artist_masks_circle, R.string.artist_category_street_performer),
        @SerializedName("street artist")street_artist(R.drawable.ic_home_artist_painter_circle, R.string.artist_category_street_artist),
        /**
         * Unlike street artist and graphic designer, this wire value uses an underscore and is
         * identical to the constant name.
         */
        @SerializedName("graffiti_artist")graffiti_artist(R.drawable.ic_home_artist_painter_circle, R.string.artist_category_graffiti_artist),
        @SerializedName("graphic designer")graphic_designer(R.drawable.ic_home_artist_painter_circle, R.string.artist_category_graphic_designer),
        designer(R.drawable.ic_home_artist_painter_circle, R.string.artist_category_designer),
        @SerializedName("fashion designer")fashion_designer(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_fashion_designer),
        cartoonist(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_cartoonist),
        calligraphy(R.drawable.ic_home_artist_frame_circle, R.string.artist_category_calligraphy),
        dancer(R.drawable.ic_home_artist_masks_circle, R.string.artist_category_dancer);

        /** Properties */

        private final int iconResource;
        /**
         * Both fields hold compiled Android resource ids from R, fixed per constant when the enum
         * is created.
         */
        private final int nameResource;

        /** Constructor */

        ArtistCategory(int iconResource, int nameResource) {
            this.iconResource = iconResource;
            this.nameResource = nameResource;
        }

        /** Getters */

        public int getIconResource() {
            return iconResource;
        }

        public int getNameResource() {
            return nameResource;
        }
    }

    /** Getters */

    public CategoryData getData() {
        return data;
    }

    /** Setters */

    public void setData(CategoryData data) {
        this.data = data;
    }
}
