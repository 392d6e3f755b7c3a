/*
 * Immutable review value holding a comment, time, rating, author and owner flag, compared by all
 * five fields.
 */
package app.location.service;

import java.util.Objects;

public final class Review {

    public final String comment;
    public final boolean isOwner;
    public final String from;
    public final int rating;
    public final long timestamp;

    public Review(String comment, long timestamp, int rating, String from, boolean isOwner) {
        this.comment = comment;
        this.timestamp = timestamp;
        this.rating = rating;
        this.from = from;
        this.isOwner = isOwner;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Review.class != obj.getClass()) {
            return false;
        }
        Review review = (Review) obj;
        // comment may be null on either side, but from is called directly, so it must be non-null
        // on this review.
        return this.timestamp == review.timestamp && this.rating == review.rating && this.isOwner == review.isOwner && Objects.equals(this.comment, review.comment) && this.from.equals(review.from);
    }

    public final int hashCode() {
        // Hashes the same five fields that equals compares, so equal reviews give equal hashes.
        return Objects.hash(this.comment, Long.valueOf(this.timestamp), Integer.valueOf(this.rating), this.from, Boolean.valueOf(this.isOwner));
    }

    public final String toString() {
        // Wraps comment and from in single quotes; null values print as "null".
        StringBuilder sb = new StringBuilder("Review{comment='");
        sb.append(this.comment);
        sb.append("', timestamp=");
        sb.append(this.timestamp);
        sb.append(", rating=");
        sb.append(this.rating);
        sb.append(", from='");
        sb.append(this.from);
        sb.append("', isOwner=");
        sb.append(this.isOwner);
        sb.append('}');
        return sb.toString();
    }
}
