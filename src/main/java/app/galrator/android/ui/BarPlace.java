/*
 * Holds a bar's placement, a start and span plus two flags, all fixed at construction and compared
 * by value across all four fields.
 */
package app.galrator.android.ui;

public final class BarPlace {
    public final boolean canBack;
    public final boolean more;
    public final float span;
    public final float start;

    public BarPlace(float start, float span, boolean canBack, boolean more) {
        this.start = start;
        this.span = span;
        this.canBack = canBack;
        this.more = more;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BarPlace)) {
            return false;
        }
        BarPlace barPlace = (BarPlace) other;
        float otherStart = barPlace.start;
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f, in
        // line with how Float.hashCode treats those values.
        return Float.compare(this.start, otherStart) == 0 && Float.compare(this.span, barPlace.span) == 0 && this.canBack == barPlace.canBack && this.more == barPlace.more;
    }

    @Override
    public final int hashCode() {
        // Start, span, canBack and more are folded in that order, with 31 as the factor at each
        // step.
        return Boolean.hashCode(this.more) + ((Float.hashCode(this.start) * 31 + Float.hashCode(this.span)) * 31 + Boolean.hashCode(this.canBack)) * 31;
    }

    @Override
    public final String toString() {
        return "BarPlace(start=" + this.start + ", span=" + this.span + ", canBack=" + this.canBack + ", more=" + this.more + ")";
    }
}
