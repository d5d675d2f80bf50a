/**
 * Stand-in for the sign-in service, which is not here: a session is signed in unless it is built
 * otherwise.
 */
public class Session {
    private final boolean signedIn;

    public Session(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public boolean isAuthorized() {
        return signedIn;
    }
}
