// Stand-in for the Cosmic platform's LicenseCheckResult: the licence service's answer.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
