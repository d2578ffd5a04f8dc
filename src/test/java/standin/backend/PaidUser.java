package standin.backend;

/** Test-only: gives a stand-in user transcription minutes, as a paid order would (the stand-in itself never does). */
public final class PaidUser {
    private PaidUser() {
    }

    public static void minutes(BackendServer server, String mobile, long ms) {
        synchronized (server) {
            for (BackendServer.User u : server.users.values()) {
                if (mobile.equals(u.mobile)) {
                    u.freeTimes += ms;
                    u.totalTimes += ms;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no user " + mobile);
    }
}
