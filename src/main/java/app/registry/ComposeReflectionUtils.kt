/*
 * Gives capture code one place to fetch Compose internals reached by reflection. Every getter
 * reads a lazy value in LazyHolder, so each lookup runs on first use and its result, or null, is
 * reused from then on. isReflectionValid lets callers check every handle at once before walking a
 * Compose tree.
 */
package app.registry

/**
 * The Compose internals that capture reads through reflection, each resolved once.
 */
internal object ComposeReflectionUtils {
    fun getRootCoordinatesClass(): Class<*>? = LazyHolder.androidComposeViewClass.value
    fun getGetRootMethod() = LazyHolder.rootMethod.value
    fun getLayoutNodeClass(): Class<*>? = LazyHolder.layoutNodeClass.value
    fun getCanvasClass(): Class<*>? = LazyHolder.canvasClass.value
    fun getLayoutNodeChildrenField() = LazyHolder.zSortedChildrenField.value
    fun getLayoutNodeChildrenMethod() = LazyHolder.zSortedChildrenMethod.value
    fun getLayoutNodeMeasurePolicy() = LazyHolder.measurePolicyField.value
    fun getNodeChainClass(): Class<*>? = LazyHolder.nodeChainClass.value
    fun getNodeChainHeadField() = LazyHolder.headField.value
    fun getNodesField() = LazyHolder.nodesField.value
    fun getNodeChainCurrentField() = LazyHolder.currentField.value
    fun getModifierNodeChildField() = LazyHolder.childField.value
    fun getModifierNodeKindSetField() = LazyHolder.kindSetField.value
    fun getBackwardsCompatNodeClass(): Class<*>? = LazyHolder.backwardsCompatNodeClass.value
    fun getBackwardsCompatElementField() = LazyHolder.elementField.value

    /**
     * True only when every handle above resolved.
     */
    val isReflectionValid: Boolean by lazy {
        // listOf calls every getter before all runs, so the first read resolves every handle even
        // when an earlier one is null. The result is then fixed by lazy for the rest of the
        // process.
        listOf(
            getRootCoordinatesClass(), getGetRootMethod(), getLayoutNodeClass(), getCanvasClass(),
            getLayoutNodeChildrenField(), getLayoutNodeChildrenMethod(), getLayoutNodeMeasurePolicy(),
            getNodeChainClass(), getNodeChainHeadField(), getNodesField(), getNodeChainCurrentField(),
            getModifierNodeChildField(), getModifierNodeKindSetField(), getBackwardsCompatNodeClass(),
            getBackwardsCompatElementField(),
        ).all { it != null }
    }
}
