/*
 * Plain holder for a response's status code, body and flags.
 */
package app.network;

public final class SimpleUrlResponse {
    public int code;
    public String body;
    public int flags;

    public SimpleUrlResponse(int code, int flags, String body) {
        this.code = code;
        this.body = body;
        this.flags = flags;
    }

    /**
     * Mask bit 1 sets code to -1 and bit 2 sets body to null; flags start at 0. A mask of 3 gives
     * code -1 and body null.
     */
    public SimpleUrlResponse(int code, String body, int defaultsMask) {
        this((defaultsMask & 1) != 0 ? -1 : code, 0,
                (defaultsMask & 2) != 0 ? null : body);
    }

    @Override
    public final String toString() {
        return "SimpleUrlResponse(code=" + code + ", body=" + body + ')';
    }
}
