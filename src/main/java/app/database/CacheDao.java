/*
 * Lazily created singleton DAO that adds nothing to BaseDao's static helpers.
 */
package app.database;

public final class CacheDao extends BaseDao {

    // Single instance, lazy loaded
    private static CacheDao instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized CacheDao getInstance() {
        if (instance == null) {
            instance = new CacheDao();
        }
        return instance;
    }

    private CacheDao() {
        // Prevent instantiation
    }

}
