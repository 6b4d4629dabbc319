// Stand-in for the host platform: licence checks. No licence can be held here, so every check
// refuses with a message.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false,
                "No licence for performance group \"" + groupNumber + "\": licences are not available in this stand-in host.");
    }

    public static String getProductVersion() {
        return "stand-in";
    }
}
