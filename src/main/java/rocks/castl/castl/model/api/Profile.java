/*
 * Models the part shared by every profile kind and converts between JSON and the concrete
 * subclasses. The nested Deserializer reads the "type" key and hands the whole object to the
 * client's Gson as UserProfile, CompanyProfile, NgoProfile or ArtistProfile; the Serializer goes
 * the other way by runtime class. The display helpers build a location line from the nested
 * contact address. They also choose a picture: the stored one, else an initials avatar written to
 * the cache when a Context is given, else a bundled default image. Subclasses supply the name and
 * initials these helpers use.
 */
package rocks.castl.castl.model.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

import app.media.AvatarBitmap;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.article.ArtistCategories;
import rocks.castl.castl.model.api.article.Contact;
import rocks.castl.castl.model.api.article.Settings;
import rocks.castl.castl.restclient.CastlRestClient;

public abstract class Profile extends TimeStampedApiModel implements ActionBarModel {

	private static final String TAG = "Profile";
	/**
	 * Used for profiles without their own picture when no Context is available to draw initials;
	 * the same instance goes to every caller, so changing it changes it for all.
	 */
	private static MediaItem defaultPicUser = new MediaItem() {{
		setType(MediaItem.MediaItemType.IMAGE);
		setUrls(new MediaItem.Urls() {{
			setSquare("file:///android_asset/images/default_portrait_user.png");
			setMedium("file:///android_asset/images/default_portrait_user.png");
			setOriginal("file:///android_asset/images/default_portrait_user.png");
		}});
	}};

	/**
	 * Same role as defaultPicUser, chosen only when the profile type is ngo.
	 */
	private static MediaItem defaultPicNgo = new MediaItem() {{
		setType(MediaItem.MediaItemType.IMAGE);
		setUrls(new MediaItem.Urls() {{
			setSquare("file:///android_asset/images/default_portrait_ngo.png");
			setMedium("file:///android_asset/images/default_portrait_ngo.png");
			setOriginal("file:///android_asset/images/default_portrait_ngo.png");
		}});
	}};

	@SerializedName("is_crew")
	private Boolean isCrew;

	@SerializedName("mainpic")
	private MediaItem mainPic;

	@SerializedName("profilepic")
	private MediaItem profilePic;

	@SerializedName("nickname")
	private String nickName;

	@SerializedName("nickname_visibility")
	private NicknameVisibility nicknameVisibility;

	@SerializedName("phone_verification_required")
	private Date phoneVerificationRequired;

	@SerializedName("star_count")
	private long starCount;

	@SerializedName("last_request_at")
	private Date lastRequestAt;

	private ProfileType type;

	private ProfileArticles articles;

	/**
	 * Joins street, city and country name with ", ", skipping any part that is null or empty, and
	 * drops the street for artist profiles. For example, street "Main 1", city "Graz" and country
	 * "Austria" give "Main 1, Graz, Austria", or "Graz, Austria" for an artist.
	 */
	public static String getFriendlyLocation(final Context context, final Profile profile) {
		String location = "";

		// All three lookups run before anything is appended, so a null anywhere in the articles,
		// contact, data or address chain, or while resolving the country name, leaves the result
		// as the empty string.
		try {
			final String street = profile.getArticles().getContact().getData().getAddress().getAddress();
			final String city = profile.getArticles().getContact().getData().getAddress().getCity();
			String countryIso = profile.getArticles().getContact().getData().getAddress().getCountryIso().getCountryName(context);

			if (!ProfileType.artist.equals(profile.getType()) && (street != null && street.length() > 0)) {
				location = location + street;
			}

			if (city != null && city.length() > 0) {
				if (location.length() > 0) {
					location = location + ", ";
				}
				location = location + city;
			}

			if (countryIso != null && countryIso.length() > 0) {
				if (location.length() > 0) {
					location = location + ", ";
				}
				location = location + countryIso;
			}
		} catch (NullPointerException e1) {
			try {
				e1.printStackTrace();
			} catch (NullPointerException e2) {
				e2.printStackTrace();
			}
		}

		return location;
	}

	public ProfileArticles getArticles() {
		return articles;
	}

	public abstract String getDisplayName();

	public abstract String getFullName();

	/**
	 * Only a UserProfile passes a gender; other types draw the avatar with a null gender. The PNG
	 * is written at full quality to the external cache as initials_<id>.png, so each call
	 * overwrites the earlier file for that id. The returned item points all three sizes at that
	 * file URL.
	 */
	public MediaItem getInitialsProfilePic(final Context context) {
		String gender = null;
		if (this instanceof UserProfile) {
			final UserProfile profile = ((UserProfile) this);
			gender = profile.getGender();
		}

		Bitmap bmp = AvatarBitmap.createAvatar(getInitials(), gender);
		File file = new File(context.getExternalCacheDir(), "initials_" + getId() + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return new MediaItem() {{
			setUrls(new Urls() {{
				setSquare("file://" + file.getAbsolutePath());
				setMedium("file://" + file.getAbsolutePath());
				setOriginal("file://" + file.getAbsolutePath());
			}});
		}};
	}

	public abstract String getInitials();

	public Boolean getIsCrew() {
		return isCrew;
	}

	public Date getLastRequestAt() {
		return lastRequestAt;
	}

	public MediaItem getMainPic() {
		return mainPic;
	}

	public String getNickName() {
		return nickName;
	}

	/**
	 * A missing value reads as full, so callers never receive null here.
	 */
	public NicknameVisibility getNicknameVisibility() {
		return nicknameVisibility == null ? NicknameVisibility.full : nicknameVisibility;
	}

	public Date getPhoneVerificationRequired() {
		return phoneVerificationRequired;
	}

	/**
	 * With no context this overload never generates or writes an initials file; it falls through
	 * to the stored or default picture.
	 */
	public MediaItem getProfilePic() {
		return getProfilePic(null);
	}

	/**
	 * A stored picture always wins; a Context enables the generated avatar; only then does the
	 * type choose between the ngo default and the user default, which also covers company, artist
	 * and a null type.
	 */
	public MediaItem getProfilePic(final Context context) {
		if (profilePic != null) {
			return profilePic;
		} else if (context != null) {
			return getInitialsProfilePic(context);
		} else if (ProfileType.ngo.equals(type)) {
			return defaultPicNgo;
		} else {
			return defaultPicUser;
		}
	}

	public long getStarCount() {
		return starCount;
	}

	public ProfileType getType() {
		return type;
	}

	public void setArticles(final ProfileArticles articles) {
		this.articles = articles;
	}

	public void setIsCrew(Boolean isCrew) {
		this.isCrew = isCrew;
	}

	public void setLastRequestAt(Date lastRequestAt) {
		this.lastRequestAt = lastRequestAt;
	}

	public void setMainPic(MediaItem mainPic) {
		this.mainPic = mainPic;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setNicknameVisibility(NicknameVisibility nicknameVisibility) {
		this.nicknameVisibility = nicknameVisibility;
	}

	public void setPhoneVerificationRequired(Date phoneVerificationRequired) {
		this.phoneVerificationRequired = phoneVerificationRequired;
	}

	public void setProfilePic(MediaItem profilePic) {
		this.profilePic = profilePic;
	}

	public void setStarCount(long starCount) {
		this.starCount = starCount;
	}

	public void setType(ProfileType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return super.toString() + String.format(", type: %s", type);
	}

	public enum NicknameVisibility {
		full_nickname,
		nickname,
		full
	}

	/**
	 * Each type links a display-name string resource with a path segment; the user type's segment
	 * is "profile", not its constant name, while the others match.
	 */
	public enum ProfileType {
		user(R.string.profile_type_user, "profile"),
		company(R.string.profile_type_company, "company"),
		artist(R.string.profile_type_artist, "artist"),
		ngo(R.string.profile_type_ngo, "ngo");

		private final int profileTypeNameResource;
		private final String profileUrl;

		ProfileType(final int profileTypeNameResource, final String profileUrl) {
			this.profileTypeNameResource = profileTypeNameResource;
			this.profileUrl = profileUrl;
		}

		public int getProfileTypeNameResource() {
			return profileTypeNameResource;
		}

		public String getProfileUrl() {
			return profileUrl;
		}
	}

	/**
	 * Compares the JSON "type" string with the enum constant names, so "user" maps to UserProfile
	 * even though that type's path segment is "profile"; any other value yields null.
	 */
	public static class Deserializer implements JsonDeserializer<Profile> {
		@Override
		public Profile deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			if (ProfileType.user.toString().equals(json.getAsJsonObject().get("type").getAsString())) {
				return CastlRestClient.getGson().fromJson(json, UserProfile.class);
			}
			if (ProfileType.company.toString().equals(json.getAsJsonObject().get("type").getAsString())) {
				return CastlRestClient.getGson().fromJson(json, CompanyProfile.class);
			}
			if (ProfileType.ngo.toString().equals(json.getAsJsonObject().get("type").getAsString())) {
				return CastlRestClient.getGson().fromJson(json, NgoProfile.class);
			}
			if (ProfileType.artist.toString().equals(json.getAsJsonObject().get("type").getAsString())) {
				return CastlRestClient.getGson().fromJson(json, ArtistProfile.class);
			}
			return null;
		}
	}

	/**
	 * Picks the target class by runtime type so the subclass fields are written; a Profile that is
	 * none of the four subclasses serializes to null.
	 */
	public static class Serializer implements JsonSerializer<Profile> {
		@Override
		public JsonElement serialize(final Profile src, final Type typeOfSrc, final JsonSerializationContext context) {
			if (src instanceof UserProfile) {
				return CastlRestClient.getGson().toJsonTree(src, UserProfile.class);
			}
			if (src instanceof CompanyProfile) {
				return CastlRestClient.getGson().toJsonTree(src, CompanyProfile.class);
			}
			if (src instanceof NgoProfile) {
				return CastlRestClient.getGson().toJsonTree(src, NgoProfile.class);
			}
			if (src instanceof ArtistProfile) {
				return CastlRestClient.getGson().toJsonTree(src, ArtistProfile.class);
			}
			return null;
		}
	}

	/**
	 * Inner class holding a profile's article sections, any of which may be null;
	 * getFriendlyLocation's catch covers a null contact.
	 */
	public class ProfileArticles {

		public ArtistCategories categories;
		public Contact contact;
		public Settings settings;

		public ArtistCategories getCategories() {
			return categories;
		}

		public Contact getContact() {
			return contact;
		}

		public Settings getSettings() {
			return settings;
		}

		public void setCategories(ArtistCategories categories) {
			this.categories = categories;
		}

		public void setContact(Contact contact) {
			this.contact = contact;
		}

		public void setSettings(Settings settings) {
			this.settings = settings;
		}
	}
}
