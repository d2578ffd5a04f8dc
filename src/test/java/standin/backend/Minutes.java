package standin.backend;

/** Test-only: gives a user of the backend stand-in free transcription minutes, as a purchase would. */
public final class Minutes {
    private Minutes() {
    }

    public static synchronized void grant(BackendServer server, String userId, long ms) {
        synchronized (server) {
            BackendServer.User u = server.users.get(userId);
            u.freeTimes += ms;
            u.totalTimes += ms;
        }
    }
}
