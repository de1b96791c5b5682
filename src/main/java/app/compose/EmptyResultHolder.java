package app.compose;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class EmptyResultHolder {
    /**
     * One shared result with a null first value and an empty list.
     */
    public static final Pair empty = new Pair(null, CollectionsKt.emptyList());
}
