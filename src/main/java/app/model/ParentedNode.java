/*
 * Gson-serialized link from a node's id to its parent's id; the parent is boxed and may be null.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class ParentedNode {
    @SerializedName("id") private final int nodeId;
    @SerializedName("parentId") private final Integer parentId;

    public ParentedNode(int nodeId, Integer parentId) {
        this.nodeId = nodeId;
        this.parentId = parentId;
    }
}
