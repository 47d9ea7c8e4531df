/*
 * Adds a tie-breaker to an earlier comparator held in previous, with classId choosing the pairing.
 * Episodes fall back to their title, semantics nodes to layout Z order or to their id, and triples
 * to their third value in reverse. Case 1 instead uses previous as a target Rational and ranks
 * ratios by how close they come to it. The one-argument constructor always selects case 2.
 */
package app.galrator.android.model;

import android.util.Rational;

import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.semantics.SemanticsNode;

import java.util.Comparator;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class ThenByComparator implements Comparator {
    public final int classId;
    public final Object previous;

    public ThenByComparator(int classId, Object previous) {
        this.classId = classId;
        this.previous = previous;
    }

    public ThenByComparator(Comparator comparator) {
        this.classId = 2;
        this.previous = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.classId) {
            case 0:
                int feedOrder = ((Comparator) this.previous).compare(left, right);
                return feedOrder == 0 ? ComparisonsKt.compareValues(((Episode) left).getTitle(), ((Episode) right).getTitle()) : feedOrder;
            case 1:
                // Ratios closest to the target ratio come first.
                Rational leftRatio = (Rational) left;
                Rational rightRatio = (Rational) right;
                Rational target = (Rational) this.previous;
                float leftValue = leftRatio.floatValue();
                float targetValue = target.floatValue();
                // The fit is the smaller of value and target divided by the larger, so it lies in
                // (0,1] for positive ratios: 4/3 against 16/9 gives 1.333/1.778 = 0.75.
                float leftFit = leftValue > targetValue ? targetValue / leftValue : leftValue / targetValue;
                float rightValue = rightRatio.floatValue();
                // Right's fit is passed first, so a higher fit sorts earlier and equal fits
                // compare as 0.
                return Float.compare(rightValue > targetValue ? targetValue / rightValue : rightValue / targetValue, leftFit);
            case 2:
                int order = ((Comparator) this.previous).compare(left, right);
                if (order == 0) {
                    return LayoutNode.Companion.getZComparator$ui_release().compare(((SemanticsNode) left).getLayoutNode$ui_release(), ((SemanticsNode) right).getLayoutNode$ui_release());
                }
                return order;
            case 3:
                int nodeOrder = ((ThenByComparator) this.previous).compare(left, right);
                return nodeOrder == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((SemanticsNode) left).getId()), Integer.valueOf(((SemanticsNode) right).getId())) : nodeOrder;
            default:
                int passOrder = ((Comparator) this.previous).compare(left, right);
                // The tie-break compares right's third against left's, so a larger third value
                // sorts first when the earlier comparator reports a tie.
                return passOrder == 0 ? ComparisonsKt.compareValues((Comparable) ((Triple) right).getThird(), (Comparable) ((Triple) left).getThird()) : passOrder;
        }
    }
}
