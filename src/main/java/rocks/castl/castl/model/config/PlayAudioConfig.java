/*
 * Names a sound to play and how to play it. The deserializer reads a JSON array of up to two
 * slots: first a sound name mapped onto the AudioFile enum, then an options object holding the
 * audio type. A missing or null slot leaves the matching field null. Each AudioFile constant holds
 * the raw resource id of its bundled sound.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.R;

public class PlayAudioConfig {

    public AudioFile audioFile;
    public Options options;

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(AudioFile audioFile) {
        this.audioFile = audioFile;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public static enum AudioFile {
        /**
         * Uses the same resource as star_click, so both names play the same sound.
         */
        bump_cancel(R.raw.star_click),
        chat_receive(R.raw.chat_receive),
        chat_send(R.raw.chat_send),
        chat_typing(R.raw.chat_typing),
        challenge_flame_1_2(R.raw.challenge_flame_1_2),
        challenge_flame_3(R.raw.challenge_flame_3),
        challenge_flame_4(R.raw.challenge_flame_4),
        challenge_flame_5_6(R.raw.challenge_flame_5_6),
        challenge_flame_7(R.raw.challenge_flame_7),
        challenge_flame_8(R.raw.challenge_flame_8),
        challenge_flame_9(R.raw.challenge_flame_9),
        challenge_flame_10(R.raw.challenge_flame_10),
        challenge_invite_accept(R.raw.challenge_invite_accept),
        challenge_invite_reject(R.raw.challenge_invite_reject),
        challenge_rate_win(R.raw.challenge_rate_win),
        challenge_rate_fail(R.raw.challenge_rate_fail),
        challenge_rate_skip(R.raw.challenge_rate_skip),
        challenge_submit(R.raw.challenge_submit),
        star_click(R.raw.star_click),
        /**
         * The vote names map onto differently named raw files. The deserializer matches the
         * constant name, not the file name.
         */
        challenge_vote_1(R.raw.vote_button),
        challenge_vote_2_sound_1(R.raw.vote_1),
        challenge_vote_2_sound_2(R.raw.vote_2),
        challenge_vote_2_sound_3(R.raw.vote_3),
        challenge_vote_2_sound_4(R.raw.vote_4),
        challenge_vote_2_sound_5(R.raw.vote_5)
        ;

        private final int resource;

        AudioFile(int resource) {
            this.resource = resource;
        }

        public int getResource() {
            return resource;
        }
    }

    public static enum AudioType {
        @SerializedName("default") standard,
        system,
        alert
    }

    /**
     * Only the audio type is read from the options object.
     */
    public class Options {
        public AudioType type;

        public AudioType getType() {
            return type;
        }

        public void setType(AudioType type) {
            this.type = type;
        }
    }

    public static class Deserializer implements JsonDeserializer<PlayAudioConfig> {
        @Override
        public PlayAudioConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            JsonArray pa = (JsonArray) json;
            PlayAudioConfig pac = new PlayAudioConfig();
            // The size checks make both slots optional. [] gives an empty config, ["chat_send"]
            // sets only the sound, and [null, {"type":"alert"}] sets only the options.
            if (pa.size() > 0) {
                if (pa.get(0) != null && !pa.get(0).isJsonNull()) {
                    // Matched by constant name through the context. Under Gson's enum handling, a
                    // name with no matching constant gives null, leaving audioFile null.
                    AudioFile af = (AudioFile)context.deserialize(pa.get(0), AudioFile.class);
                    pac.setAudioFile(af);
                }
            }
            if (pa.size() > 1) {
                if (pa.get(1) != null && !pa.get(1).isJsonNull()) {
                    Options ops = (Options) context.deserialize(pa.get(1), Options.class);
                    pac.setOptions(ops);
                }
            }

            return pac;
        }
    }
}
