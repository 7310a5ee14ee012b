/*
 * Nests nullable comment text inside nullable articles and comment wrappers.
 */
package rocks.castl.castl.restclient.requests

class CommentRequest(val articles: Articles?) {
    class Articles(val comment: Comment?)
    class Comment(val text: String?)
}
