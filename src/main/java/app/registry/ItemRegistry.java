/*
 * Nested insertion-ordered maps of ComposeNodeData under two integer keys.
 */
package app.registry;

import java.util.LinkedHashMap;

public final class ItemRegistry {
    public final LinkedHashMap<Integer, LinkedHashMap<Integer, ComposeNodeData>> entries = new LinkedHashMap<>();
}
