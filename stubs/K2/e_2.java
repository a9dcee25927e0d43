// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Form error: a() is the error code, b() the message.
package K2;

public final class e_2 {
    private final int code;
    private final String message;

    public e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
