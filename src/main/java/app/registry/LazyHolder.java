package app.registry;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public abstract class LazyHolder {
    /**
     * PUBLICATION mode may run the initializer on several threads at once; the first value
     * published wins.
     */
    public static final Lazy eventTypes = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, EventTypes.INSTANCE);
    /**
     * The remaining lookups use the default synchronized mode, so each initializer runs at most
     * once per success. An initializer that throws runs again on the next access.
     */
    public static final Lazy androidComposeViewClass = LazyKt.lazy(AndroidComposeViewClassLookup.INSTANCE);
    public static final Lazy rootMethod = LazyKt.lazy(RootMethodLookup.INSTANCE);
    public static final Lazy layoutNodeClass = LazyKt.lazy(LayoutNodeClassLookup.INSTANCE);
    public static final Lazy canvasClass = LazyKt.lazy(CanvasClassLookup.INSTANCE);
    public static final Lazy zSortedChildrenMethod = LazyKt.lazy(ZSortedChildrenMethodLookup.INSTANCE);
    public static final Lazy zSortedChildrenField = LazyKt.lazy(ZSortedChildrenFieldLookup.INSTANCE);
    public static final Lazy nodeChainClass = LazyKt.lazy(NodeChainClassLookup.INSTANCE);
    public static final Lazy nodesField = LazyKt.lazy(NodesFieldLookup.INSTANCE);
    public static final Lazy measurePolicyField = LazyKt.lazy(MeasurePolicyFieldLookup.INSTANCE);
    public static final Lazy headField = LazyKt.lazy(HeadFieldLookup.INSTANCE);
    public static final Lazy currentField = LazyKt.lazy(CurrentFieldLookup.INSTANCE);
    public static final Lazy childField = LazyKt.lazy(ChildFieldLookup.INSTANCE);
    public static final Lazy kindSetField = LazyKt.lazy(KindSetFieldLookup.INSTANCE);
    public static final Lazy delegateField = LazyKt.lazy(DelegateFieldLookup.INSTANCE);
    public static final Lazy backwardsCompatNodeClass = LazyKt.lazy(BackwardsCompatNodeClassLookup.INSTANCE);
    public static final Lazy elementField = LazyKt.lazy(ElementFieldLookup.INSTANCE);
}
