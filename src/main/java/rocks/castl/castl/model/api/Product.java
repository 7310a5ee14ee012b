/*
 * Carries one product record as a plain bean that Gson fills and writes through its fields. The
 * SerializedName annotations map snake_case JSON keys onto the camel-case fields. Prices and star
 * figures sit side by side as independent values. No getter or setter converts, validates or
 * derives one from another, so each holds only what the payload or the last setter call put there.
 * Identifier handling comes from IdentifiedApiModel.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class Product extends IdentifiedApiModel {

	private String category;
	private String description;
	private String platform;
	private String title;
	private String handle;
	/**
	 * Held as a double beside the separate whole-number eurCentPrice; setting one never updates
	 * the other, so the two can disagree if only one is set.
	 */
	private double price;
	@SerializedName("eur_cent_price")
	private long eurCentPrice;
	private String currency;
	@SerializedName("star_price")
	private long starPrice;
	@SerializedName("ngo_stars")
	private long ngoStars;
	@SerializedName("user_stars")
	private long userStars;
	@SerializedName("superstars")
	private long superStars;
	/**
	 * Plain stars and the ngo, user and super star counts are separate fields; stars is not
	 * computed as their sum here.
	 */
	private long stars;
	@SerializedName("galaxy_size")
	private long galaxySize;

	/**
	 * Kept as the raw string from the payload; nothing in this class parses it into a period type.
	 */
	@SerializedName("subscription_period")
	private String subscriptionPeriod;

	public String getCategory() {
		return category;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public long getEurCentPrice() {
		return eurCentPrice;
	}

	public long getGalaxySize() {
		return galaxySize;
	}

	public String getHandle() {
		return handle;
	}

	public long getNgoStars() {
		return ngoStars;
	}

	public String getPlatform() {
		return platform;
	}

	public double getPrice() {
		return price;
	}

	public long getStarPrice() {
		return starPrice;
	}

	public long getStars() {
		return stars;
	}

	public String getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	public long getSuperStars() {
		return superStars;
	}

	public String getTitle() {
		return title;
	}

	public long getUserStars() {
		return userStars;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setCurrency(final String currency) {
		this.currency = currency;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setEurCentPrice(final long eurCentPrice) {
		this.eurCentPrice = eurCentPrice;
	}

	public void setGalaxySize(final long galaxySize) {
		this.galaxySize = galaxySize;
	}

	public void setHandle(final String handle) {
		this.handle = handle;
	}

	public void setNgoStars(final long ngoStars) {
		this.ngoStars = ngoStars;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public void setStarPrice(final long starPrice) {
		this.starPrice = starPrice;
	}

	public void setStars(final long stars) {
		this.stars = stars;
	}

	public void setSubscriptionPeriod(final String subscriptionPeriod) {
		this.subscriptionPeriod = subscriptionPeriod;
	}

	public void setSuperStars(final long superStars) {
		this.superStars = superStars;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setUserStars(final long userStars) {
		this.userStars = userStars;
	}


}
