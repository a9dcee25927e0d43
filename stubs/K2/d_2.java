// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Consent request parameters; the builder a_2 takes the "under the age of
// consent" tag through b() and builds with a(). The stand-in sends no request, so it keeps nothing.
package K2;

public final class d_2 {
    private d_2() {
    }

    public static final class a_2 {
        public a_2 b(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
