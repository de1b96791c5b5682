/*
 * Holds shared values that are each computed on first getValue and then cached: a map from integer
 * to SourceType, plus Class, Method and Field handles for Compose runtime types. Readers go
 * through these holders and never resolve the handles themselves.
 */
package app.registry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import app.model.SourceType;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public abstract class LazyHolder {
    /**
     * PUBLICATION mode lets threads that race on the first read each run the initializer, keeping
     * the first published value; the other holders use Kotlin's default synchronized mode, which
     * runs the initializer once.
     */
    public static final Lazy<Map<Integer, ? extends SourceType>> sourceTypes = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SourceTypesById.INSTANCE);
    /**
     * If a lookup throws, the exception reaches that read and the next read tries again.
     */
    public static final Lazy<Class<?>> androidComposeViewClass = LazyKt.lazy(AndroidComposeViewClassLookup.INSTANCE);
    public static final Lazy<Method> rootMethod = LazyKt.lazy(RootMethodLookup.INSTANCE);
    public static final Lazy<Class<?>> layoutNodeClass = LazyKt.lazy(LayoutNodeClassLookup.INSTANCE);
    public static final Lazy<Class<?>> canvasClass = LazyKt.lazy(CanvasClassLookup.INSTANCE);
    public static final Lazy<Method> zSortedChildrenMethod = LazyKt.lazy(ZSortedChildrenMethodLookup.INSTANCE);
    public static final Lazy<Field> zSortedChildrenField = LazyKt.lazy(ZSortedChildrenFieldLookup.INSTANCE);
    public static final Lazy<Class<?>> nodeChainClass = LazyKt.lazy(NodeChainClassLookup.INSTANCE);
    public static final Lazy<Field> nodesField = LazyKt.lazy(NodesFieldLookup.INSTANCE);
    public static final Lazy<Field> measurePolicyField = LazyKt.lazy(MeasurePolicyFieldLookup.INSTANCE);
    public static final Lazy<Field> headField = LazyKt.lazy(HeadFieldLookup.INSTANCE);
    public static final Lazy<Field> currentField = LazyKt.lazy(CurrentFieldLookup.INSTANCE);
    public static final Lazy<Field> childField = LazyKt.lazy(ChildFieldLookup.INSTANCE);
    public static final Lazy<Field> kindSetField = LazyKt.lazy(KindSetFieldLookup.INSTANCE);
    public static final Lazy<Field> delegateField = LazyKt.lazy(DelegateFieldLookup.INSTANCE);
    public static final Lazy<Class<?>> backwardsCompatNodeClass = LazyKt.lazy(BackwardsCompatNodeClassLookup.INSTANCE);
    public static final Lazy<Field> elementField = LazyKt.lazy(ElementFieldLookup.INSTANCE);
}
