package net.rallalor.dashcam;

/**
 * Custom declared items...
 */
public final class Manifest
{
    /**
     * custom permissions...
     */
    public static final class permission
    {
        /**
         * permission string for c2dm receipt (Cloud to Device Messaging - GCM)...
         */
        public static final String C2D_MESSAGE = "net.rallalor.dashcam.permission.C2D_MESSAGE";
    }
}
