/*
 * Holds the app's custom permission name as a constant.
 */
package ind.likewap.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ind.likewap.app.permission.C2D_MESSAGE";
    }
}
