/*
 * Shared empty result: no view node, paired with an empty list of snapshot nodes.
 */
package app.compose;

import java.util.List;

import app.model.ViewNode;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class EmptyResultHolder {
    public static final Pair<ViewNode, List<SnapshotNode>> empty = new Pair<>(null, CollectionsKt.emptyList());
}
