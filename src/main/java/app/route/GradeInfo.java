/*
 * Holds one grade stretch along a route as an immutable, parcelable record: two shape-point
 * positions, the altitude at each end, rise, run, grade and a distance value. Both constructors
 * fill the eight primary fields and then derive five alias fields from them; gradePercent is the
 * only alias that is computed rather than copied. Equality, hashing, toString and the parcel
 * format use only the eight primary fields, which is enough because the aliases follow from them.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

/**
 * Value class to hold grade info.
 */
public final class GradeInfo implements Parcelable {
    public final long rteShpStart;
    public final long rteShpEnd;
    public final double altitudeStart;
    public final double altitudeEnd;
    public final double rise;
    public final double run;
    public final double grade;
    public final double distToRun;

    /*
     * Other names of the fields above, as the navigation panel reads them: the shape points where
     * the stretch starts and ends (compared with RouteLeg.distanceAlongRoute), the distance to its
     * start, its length, and the grade in percent.
     */
    public final long startDistance, endDistance;
    public final double distanceToStart, remainingLength, gradePercent;
    
    /**
     * Takes the primary values in the same order the parcel stores them; gradePercent is grade
     * times 100, so a grade of 0.05 reads as 5.0.
     */
    public GradeInfo(long rteShp_start, long rteShp_end, double altitude_start, double altitude_end,
            double rise, double run, double grade, double distToRun) {
        this.rteShpStart = rteShp_start;
        this.rteShpEnd = rteShp_end;
        this.altitudeStart = altitude_start;
        this.altitudeEnd = altitude_end;
        this.rise = rise;
        this.run = run;
        this.grade = grade;
        this.distToRun = distToRun;
        this.startDistance = rteShpStart;
        this.endDistance = rteShpEnd;
        this.distanceToStart = distToRun;
        this.remainingLength = run;
        this.gradePercent = grade * 100.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Doubles are compared with Double.compare, so two NaN values count as equal and 0.0 differs
     * from -0.0, which matches the bit-based hashing below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GradeInfo gradeInfo = (GradeInfo) o;

        if (rteShpStart != gradeInfo.rteShpStart) return false;
        if (rteShpEnd != gradeInfo.rteShpEnd) return false;
        if (Double.compare(gradeInfo.altitudeStart, altitudeStart) != 0) return false;
        if (Double.compare(gradeInfo.altitudeEnd, altitudeEnd) != 0) return false;
        if (Double.compare(gradeInfo.rise, rise) != 0) return false;
        if (Double.compare(gradeInfo.run, run) != 0) return false;
        if (Double.compare(gradeInfo.grade, grade) != 0) return false;
        return Double.compare(gradeInfo.distToRun, distToRun) == 0;

    }

    /**
     * Folds each long, and each double's bit pattern, into an int by XOR of its two halves, then
     * combines them in field order with the multiplier 31.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (rteShpStart ^ (rteShpStart >>> 32));
        result = 31 * result + (int) (rteShpEnd ^ (rteShpEnd >>> 32));
        temp = Double.doubleToLongBits(altitudeStart);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(altitudeEnd);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(rise);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(run);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(grade);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distToRun);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "GradeInfo{rteShp_start=" + rteShpStart
                + ", rteShp_end=" + rteShpEnd
                + ", altitude_start=" + altitudeStart
                + ", altitude_end=" + altitudeEnd
                + ", rise=" + rise
                + ", run=" + run
                + ", grade=" + grade
                + ", distToRun=" + distToRun
                + '}';
    }

    /**
     * Writes two longs and then six doubles. The Parcel constructor must read them back in exactly
     * this order, so a new field has to go into both at the same position. The alias fields are
     * not written because the reader recomputes them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rteShpStart);
        dest.writeLong(rteShpEnd);
        dest.writeDouble(altitudeStart);
        dest.writeDouble(altitudeEnd);
        dest.writeDouble(rise);
        dest.writeDouble(run);
        dest.writeDouble(grade);
        dest.writeDouble(distToRun);
    }
    
    public static final Creator<GradeInfo> CREATOR
            = new ParcelCreator(25);

    /**
     * Reads the layout written by writeToParcel and derives the aliases the same way as the other
     * constructor; any change to that derivation must be made in both places.
     */
    public GradeInfo(Parcel src) {
        rteShpStart = src.readLong();
        rteShpEnd = src.readLong();
        altitudeStart = src.readDouble();
        altitudeEnd = src.readDouble();
        rise = src.readDouble();
        run = src.readDouble();
        grade = src.readDouble();
        distToRun = src.readDouble();
        startDistance = rteShpStart;
        endDistance = rteShpEnd;
        distanceToStart = distToRun;
        remainingLength = run;
        gradePercent = grade * 100.0;
    }
}
