// Stand-in for the decoder of the billing key that the app keeps hidden (the billing service is
// not part of this build, and the hidden key is not decoded here). decrypt always fails, so the
// purchase check has no key and accepts no purchase: the app stays unpaid.
package licensing;

import java.security.GeneralSecurityException;

public final class StringCipher {
    private StringCipher() {
    }

    public static String decrypt(byte[] data, String keyPart, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("the hidden billing key is not decoded in this build");
    }
}
