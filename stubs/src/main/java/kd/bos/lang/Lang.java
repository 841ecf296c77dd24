// Stand-in for the Cosmic platform's Lang: the language of the current request.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
