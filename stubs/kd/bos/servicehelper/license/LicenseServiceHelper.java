// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** License checks. The stand-in holds no licenses: every check refuses, whatever is asked. */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("performance group " + groupNumber);
    }

    public static LicenseCheckResult checkLicenseRight(long userId, String appNumber, String entityNumber) {
        return refuse("user " + userId + ", app " + appNumber + ", entity " + entityNumber);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, String userId) {
        return refuse("user " + userId + ", app " + appId + ", entity " + entityNumber);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, Long userId) {
        return checkByAppAndBizObj(appId, entityNumber, String.valueOf(userId));
    }

    private static LicenseCheckResult refuse(String what) {
        return new LicenseCheckResult(false, "No license in the stand-in host: " + what);
    }
}
