// Stand-in for the Cosmic platform's ResManager: texts come back in the language they are written in.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String system, Object... args) {
        return text;
    }

    /** Fills %1, %2 ... with the arguments. */
    public static String loadResFormat(String pattern, String resId, String system, Object... args) {
        String result = pattern;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
