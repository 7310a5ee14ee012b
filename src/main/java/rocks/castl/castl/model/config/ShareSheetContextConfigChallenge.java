/*
 * Holds the share settings used when the share context is challenge. ShareSheetConfig's
 * deserializer reads them from the "contextConfig" object through the Gson context. All four
 * values are kept as strings, including promoStars.
 */
package rocks.castl.castl.model.config;

public class ShareSheetContextConfigChallenge extends ShareSheetContextConfig {
    private String shareType;
    private String promoCode;
    private String promoStars;
    private String hashtag;

    public String getHashtag() {
        return hashtag;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getPromoStars() {
        return promoStars;
    }

    public String getShareType() {
        return shareType;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setPromoStars(String promoStars) {
        this.promoStars = promoStars;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }
}
