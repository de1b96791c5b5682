/*
 * Holds capture timings and distinct error messages for Gson output; the transient count and start
 * time stay out of the JSON.
 */
package app.capture;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CaptureReport {
    @SerializedName("captureMs")
    public List<Long> captureMs = new ArrayList();
    @SerializedName("errorMessages")
    public Set<String> errorMessages = new LinkedHashSet();
    public transient int captureCount;
    public transient long captureStartMs;
}
