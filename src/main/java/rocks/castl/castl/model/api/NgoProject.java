/*
 * Describes an NGO project by its album, its articles and the total stars it has earned. The
 * articles arrive as a ProjectArticles object whose only field is a detail of type
 * NgoProjectDetail.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.article.NgoProjectDetail;

public class NgoProject extends TimeStampedApiModel {

    private Album album;

    private ProjectArticles articles;

    @SerializedName("total_stars_earned")
    private long totalStarsEarned;

    public Album getAlbum() {
        return album;
    }

    public ProjectArticles getArticles() {
        return articles;
    }

    public long getTotalStarsEarned() {
        return totalStarsEarned;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setArticles(ProjectArticles articles) {
        this.articles = articles;
    }

    public void setTotalStarsEarned(long totalStarsEarned) {
        this.totalStarsEarned = totalStarsEarned;
    }

    /**
     * An inner, non-static class, so plain Java code must create it through an NgoProject
     * instance.
     */
    public class ProjectArticles {

        public NgoProjectDetail detail;

        public NgoProjectDetail getDetail() {
            return detail;
        }

        public void setDetail(NgoProjectDetail detail) {
            this.detail = detail;
        }

    }

}
