/*
 * Holds a custom permission name as a string constant so code can refer to it.
 */
package georadius.in.geotask;

public final class Manifest {

    public static final class permission {
        /**
         * Permission for receiving C2DM messages
         */
        public static final String C2D_MESSAGE="com.lorvilor.geotasklight.permission.C2D_MESSAGE";
    }
}
