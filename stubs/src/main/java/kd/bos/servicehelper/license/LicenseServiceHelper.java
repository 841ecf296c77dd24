// Stand-in for the Cosmic platform's licence service: no licence is installed here, so it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return new LicenseCheckResult(false, ResManager.loadResFormat("应用%1没有可用的许可，不能使用%2。", "LicenseServiceHelper_0", "bos-license", appId, bizObjNumber));
    }
}
