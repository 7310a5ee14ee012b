/*
 * Paging position holder with count, current, next and prev values as boxed Longs, read and
 * written by plain accessors.
 */
package rocks.castl.castl.model.api;

public class Cursor {
    /**
     * These are boxed Longs, so an absent value stays null instead of becoming 0.
     */
    private Long count;
    private Long current;
    private Long next;
    private Long prev;

    public Long getCount() {
        return count;
    }

    public Long getCurrent() {
        return current;
    }

    public Long getNext() {
        return next;
    }

    public Long getPrev() {
        return prev;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setCurrent(Long current) {
        this.current = current;
    }

    public void setNext(Long next) {
        this.next = next;
    }

    public void setPrev(Long prev) {
        this.prev = prev;
    }

    /**
     * Appends Object's toString, the class name and hash code, after the four values; null fields
     * print as null.
     */
    @Override
    public String toString() {
        return "current: " + current +
                " prev: " + prev +
                " next: " + next +
                " count: " + count + " " +
                super.toString();
    }
}
