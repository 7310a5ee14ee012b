/*
 * Holds the state of one torch from the API: three deadlines as Dates, a State of active, paused
 * or fresh, and block and galaxy flags. It also carries donation data and an optional Promi record
 * with its own profile. Values are stored as delivered; nothing here compares the dates with the
 * current time or derives the state from them. toString lists the state, galaxy flag, active and
 * paused deadlines and donation total.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Torch extends IdentifiedApiModel {

	@SerializedName("active_until")
	private Date activeUntil;
	@SerializedName("paused_until")
	private Date pausedUntil;
	@SerializedName("promo_until")
	private Date promoUntil;
	/**
	 * Public boolean read through isBlocked() and written through setBlocked(), so the getter
	 * shares the field's name.
	 */
	@SerializedName("is_blocked")
	public boolean isBlocked;
	/**
	 * Kept apart from the three dates; setting activeUntil or pausedUntil does not change it.
	 */
	private State state;
	@SerializedName("has_galaxy")
	public boolean hasGalaxy;
	@SerializedName("has_galaxy_children")
	public boolean hasGalaxyChildren;
	private Promi promi;
	/**
	 * A double amount as delivered; no currency is stored beside it here.
	 */
	@SerializedName("total_donation")
	private double totalDonation;
	/**
	 * Independent of totalDonation, so a nonzero total can sit beside donationsActivated being
	 * false.
	 */
	@SerializedName("donations_activated")
	private boolean donationsActivated;

	public Date getActiveUntil() {
		return activeUntil;
	}

	public Date getPausedUntil() {
		return pausedUntil;
	}

	public Promi getPromi() {
		return promi;
	}

	public Date getPromoUntil() {
		return promoUntil;
	}

	public State getState() {
		return state;
	}

	public double getTotalDonation() {
		return totalDonation;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public boolean isDonationsActivated() {
		return donationsActivated;
	}

	public boolean isHasGalaxy() {
		return hasGalaxy;
	}

	public boolean isHasGalaxyChildren() {
		return hasGalaxyChildren;
	}

	public void setActiveUntil(Date activeUntil) {
		this.activeUntil = activeUntil;
	}

	public void setBlocked(boolean blocked) {
		isBlocked = blocked;
	}

	public void setDonationsActivated(boolean donationsActivated) {
		this.donationsActivated = donationsActivated;
	}

	public void setHasGalaxy(boolean hasGalaxy) {
		this.hasGalaxy = hasGalaxy;
	}

	public void setHasGalaxyChildren(boolean hasGalaxyChildren) {
		this.hasGalaxyChildren = hasGalaxyChildren;
	}

	public void setPausedUntil(Date pausedUntil) {
		this.pausedUntil = pausedUntil;
	}

	public void setPromi(Promi promi) {
		this.promi = promi;
	}

	public void setPromoUntil(Date promoUntil) {
		this.promoUntil = promoUntil;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setTotalDonation(double totalDonation) {
		this.totalDonation = totalDonation;
	}

	@Override
	public String toString() {
		return super.toString() + ", state: " + getState() + ", hasGalaxy " + isHasGalaxy() + ", active_until: " + getActiveUntil() + ", paused_until: " + getPausedUntil() + ", total_donation: " + getTotalDonation();
	}

	public enum State {
		active, paused, fresh
	}

	/**
	 * Non-static inner class with public fields; its profile is typed as the abstract Profile, so
	 * its concrete subtype depends on how the JSON is converted.
	 */
	public class Promi extends IdentifiedApiModel {
		public String company;
		public String header;
		public String image;
		public String name;
		public Profile profile;
		public String text;
		public String title;

		public String getCompany() {
			return company;
		}

		public String getHeader() {
			return header;
		}

		public String getImage() {
			return image;
		}

		public String getName() {
			return name;
		}

		public Profile getProfile() {
			return profile;
		}

		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}

		public void setCompany(String company) {
			this.company = company;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setProfile(Profile profile) {
			this.profile = profile;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
