/*
 * Base for Gson-serialized entities that carry an id and a type code under the JSON names id and
 * type; only the id is readable.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public abstract class TypedEntity {
    @SerializedName("id")
    private final int entityId;
    @SerializedName("type")
    private final int entityType;

    public TypedEntity(int entityId, int entityType) {
        this.entityId = entityId;
        this.entityType = entityType;
    }

    public final int getId() {
        return entityId;
    }
}
