/*
 * Holds eight per-emotion counters, angry through wink, for a star balance. The nested
 * Deserializer builds one from a JSON object by reading each of the eight keys, treating an absent
 * or JSON-null key as zero, and copying the values in through the setters. getCountNonZero then
 * reports how many of the eight counters are not zero. The deserializer applies only where a Gson
 * instance has it registered for this type.
 */
package rocks.castl.castl.model.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class CurrenciesStars {

    private static final String TAG = "CurrenciesStars";

    /**
     * These are plain long counters, zero until set, and each has a JSON key of the same name that
     * Deserializer reads.
     */
    public long angry;
    public long devil;
    public long happy;
    public long love;
    public long oh;
    public long sad;
    public long star;
    public long wink;

    public long getAngry() {
        return angry;
    }

    /**
     * Adds one for each counter that is not zero, giving a result from 0 to 8. For example,
     * angry=3, love=1 and the rest 0 gives 2. Magnitudes are ignored, and a negative counter also
     * counts as one.
     */
    public int getCountNonZero() {
        int countNonZero =
                (this.getAngry() == 0 ? 0 : 1) +
                        (this.getDevil() == 0 ? 0 : 1) +
                        (this.getHappy() == 0 ? 0 : 1) +
                        (this.getLove() == 0 ? 0 : 1) +
                        (this.getOh() == 0 ? 0 : 1) +
                        (this.getSad() == 0 ? 0 : 1) +
                        (this.getStar() == 0 ? 0 : 1) +
                        (this.getWink() == 0 ? 0 : 1);

        return countNonZero;
    }

    public long getDevil() {
        return devil;
    }

    public long getHappy() {
        return happy;
    }

    public long getLove() {
        return love;
    }

    public long getOh() {
        return oh;
    }

    public long getSad() {
        return sad;
    }

    public long getStar() {
        return star;
    }

    public long getWink() {
        return wink;
    }

    public void setAngry(long angry) {
        this.angry = angry;
    }

    public void setDevil(long devil) {
        this.devil = devil;
    }

    public void setHappy(long happy) {
        this.happy = happy;
    }

    public void setLove(long love) {
        this.love = love;
    }

    public void setOh(long oh) {
        this.oh = oh;
    }

    public void setSad(long sad) {
        this.sad = sad;
    }

    public void setStar(long star) {
        this.star = star;
    }

    public void setWink(long wink) {
        this.wink = wink;
    }

    /**
     * Lists all eight counters in field order, such as "angry 0, devil 2, ...".
     */
    @Override
    public String toString() {
        return "angry " + angry +
                ", devil " + devil +
                ", happy " + happy +
                ", love " + love +
                ", oh " + oh +
                ", sad " + sad +
                ", star " + star +
                ", wink " + wink;
    }

    /**
     * Gson JsonDeserializer for this type; it replaces Gson's reflective field mapping only when
     * registered with a GsonBuilder.
     */
    public static class Deserializer implements JsonDeserializer<CurrenciesStars> {

        @Override
        public CurrenciesStars deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // A JSON null yields a null CurrenciesStars rather than an object of zeros.
            if (json.isJsonNull()) return null;

            // A value that is not an object, such as a number or an array, makes getAsJsonObject
            // throw IllegalStateException.
            JsonObject object = json.getAsJsonObject();

            CurrenciesStars ret = new CurrenciesStars();

            // missing or null entries count as zero
            long angry = ((object.get("angry") == null || object.get("angry").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("angry"), Long.class)).longValue());
            // Every key follows the same pattern: context.deserialize converts the value to a
            // Long, which is then unboxed. For example, {"love": 4} gives love = 4, while a
            // missing "sad" gives 0.
            long devil = ((object.get("devil") == null || object.get("devil").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("devil"), Long.class)).longValue());
            long happy = ((object.get("happy") == null || object.get("happy").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("happy"), Long.class)).longValue());
            long love = ((object.get("love") == null || object.get("love").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("love"), Long.class)).longValue());
            // sad is read before oh, which differs from the field order, but each value goes to
            // its own local, so the order changes nothing.
            long sad = ((object.get("sad") == null || object.get("sad").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("sad"), Long.class)).longValue());
            long oh = ((object.get("oh") == null || object.get("oh").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("oh"), Long.class)).longValue());
            long star = ((object.get("star") == null || object.get("star").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("star"), Long.class)).longValue());
            long wink = ((object.get("wink") == null || object.get("wink").isJsonNull()) ? 0 : ((Long) context.deserialize(object.get("wink"), Long.class)).longValue());

            // All eight locals are written into the fresh object, so no counter keeps its default
            // by mistake. oh is set last, which is harmless because the fields are independent.
            ret.setAngry(angry);
            ret.setDevil(devil);
            ret.setHappy(happy);
            ret.setLove(love);
            ret.setSad(sad);
            ret.setStar(star);
            ret.setWink(wink);
            ret.setOh(oh);

            return ret;
        }
    }
}
