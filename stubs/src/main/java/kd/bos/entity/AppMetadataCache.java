// Stand-in for the host platform: application metadata; an application is known by its id.
package kd.bos.entity;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
