package games.my.mrgs;

/**
 * Stand-in for the game's service SDK: it reports initialized only after init(), which the host
 * performs and which here only a test's own call performs.
 */
public class MRGService {

    private static final MRGService instance = new MRGService();

    private boolean initialized;

    public static MRGService getInstance() {
        return instance;
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
