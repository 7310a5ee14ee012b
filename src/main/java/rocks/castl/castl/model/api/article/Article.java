package rocks.castl.castl.model.api.article;

/**
 * Base of the articles that a profile carries (categories, contact, settings, project details).
 */
abstract public class Article {
}
