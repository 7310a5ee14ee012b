/*
 * Describes one reward from the API as a Gson bean: its text, star cost, type list and image URLs.
 * It also carries a Portal tier that ties the reward to color, badge and name resources. The tier
 * starts as none and keeps that value unless the payload or setPortal replaces it. The nested
 * CoreImages, Images and Type classes hold image variants and type entries. Nothing here computes
 * or checks values; the fields are public and also reachable through getters and setters.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import rocks.castl.castl.R;

public class Reward extends IdentifiedApiModel {

	public String title;
	public String subtitle;
	/**
	 * Starting at none instead of null means getPortal's resource getters work without a null
	 * check, unless a payload or setPortal supplies null.
	 */
	public Portal portal = Portal.none;
	@SerializedName("star_cost")
	public long starCost;
	@SerializedName("type_name")
	public String typeName;
	/**
	 * Each entry pairs a type id with a name; the typeName field above is a separate single string
	 * and is not derived from this list.
	 */
	public List<Type> types;
	@SerializedName("images_core")
	public CoreImages imagesCore;
	public String details;

	public String getDetails() {
		return details;
	}

	public CoreImages getImagesCore() {
		return imagesCore;
	}

	public Portal getPortal() {
		return portal;
	}

	public long getStarCost() {
		return starCost;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getTypeName() {
		return typeName;
	}

	public List<Type> getTypes() {
		return types;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setImagesCore(CoreImages imagesCore) {
		this.imagesCore = imagesCore;
	}

	public void setPortal(Portal portal) {
		this.portal = portal;
	}

	public void setStarCost(long starCost) {
		this.starCost = starCost;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setTypes(List<Type> types) {
		this.types = types;
	}

	@Override
	public String toString() {
		return super.toString() + ", title: " + getTitle() + ", subTitle: " + getSubtitle() + ", portal: " + getPortal() + ", star_cost: " + getStarCost() + ", starCost: " + getStarCost();
	}

	/**
	 * Each tier maps to a color, a badge drawable and a name string. star reuses grand's color
	 * with its own badge, and none falls back to black with the silver badge.
	 */
	public enum Portal {
		bronze(R.color.colorPortalBronze, R.drawable.bronze_badge, R.string.portal_bronze),
		silver(R.color.colorPortalSilver, R.drawable.silver_badge, R.string.portal_silver),
		gold(R.color.colorPortalGold, R.drawable.gold_badge, R.string.portal_gold),
		ruby(R.color.colorPortalRuby, R.drawable.ruby_badge, R.string.portal_ruby),
		diamond(R.color.colorPortalDiamond, R.drawable.diamond_badge, R.string.portal_diamond),
		grand(R.color.colorPortalGrand, R.drawable.grand_prize_badge, R.string.portal_grand),
		star(R.color.colorPortalGrand, R.drawable.stars_badge, R.string.portal_star),
		none(R.color.black, R.drawable.silver_badge, R.string.portal_none);


		private final int colorRes;
		private final int badgeRes;
		private final int nameRes;

		Portal(final int colorRes, final int badgeRes, final int nameRes) {
			this.colorRes = colorRes;
			this.badgeRes = badgeRes;
			this.nameRes = nameRes;
		}

		public int getBadgeRes() {
			return badgeRes;
		}

		public int getColorRes() {
			return colorRes;
		}

		public int getNameRes() {
			return nameRes;
		}
	}

	/**
	 * Every image variant here is a plain URL string under the JSON keys given; unlike Images,
	 * nothing here is a CachedObject.
	 */
	public class CoreImages {
		private String preview;
		private String square;
		private String detail;

		@SerializedName("fackellauf_preview")
		private String fackellaufPreview;

		@SerializedName("fackellauf_card")
		private String fackellaufCard;

		@SerializedName("fackellauf_full")
		private String fackellaufFull;

		public String getDetail() {
			return detail;
		}

		public String getFackellaufCard() {
			return fackellaufCard;
		}

		public String getFackellaufFull() {
			return fackellaufFull;
		}

		public String getFackellaufPreview() {
			return fackellaufPreview;
		}

		public String getPreview() {
			return preview;
		}

		public String getSquare() {
			return square;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}

		public void setFackellaufCard(String fackellaufCard) {
			this.fackellaufCard = fackellaufCard;
		}

		public void setFackellaufFull(String fackellaufFull) {
			this.fackellaufFull = fackellaufFull;
		}

		public void setFackellaufPreview(String fackellaufPreview) {
			this.fackellaufPreview = fackellaufPreview;
		}

		public void setPreview(String preview) {
			this.preview = preview;
		}

		public void setSquare(String square) {
			this.square = square;
		}
	}

	/**
	 * Has the same preview, square and detail slots as CoreImages but holds CachedObject values
	 * instead of strings.
	 */
	public class Images {
		private CachedObject preview;
		private CachedObject square;
		private CachedObject detail;

		public CachedObject getDetail() {
			return detail;
		}

		public CachedObject getPreview() {
			return preview;
		}

		public CachedObject getSquare() {
			return square;
		}

		public void setDetail(CachedObject detail) {
			this.detail = detail;
		}

		public void setPreview(CachedObject preview) {
			this.preview = preview;
		}

		public void setSquare(CachedObject square) {
			this.square = square;
		}
	}

	/**
	 * Inner class for one entry of types, read from the type_name and type_id keys.
	 */
	public class Type {
		@SerializedName("type_name")
		public String typeName;
		@SerializedName("type_id")
		public long typeId;

		public long getTypeId() {
			return typeId;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setTypeId(long typeId) {
			this.typeId = typeId;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
	}
}
