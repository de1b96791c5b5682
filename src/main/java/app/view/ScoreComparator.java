/*
 * Sorts ScoredEntry values by score, highest first, because compare passes the second argument's
 * score first and so reverses the natural order.
 */
package app.view;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ScoreComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object t2) {
        ScoredEntry entry1 = (ScoredEntry) t2;
        ScoredEntry entry2 = (ScoredEntry) obj;
        return ComparisonsKt.compareValues(entry1.score, entry2.score);
    }
}
