/*
 * Plain holder of app and device details with getters and setters; it does no work of its own.
 */
package so.plotline.insights.Models;

public class DeviceInfo {
    public String appVersion = "";

    /**
     * Kept as a string, with default "0" until setAppVersionCode is called.
     */
    public String appVersionCode = "0";

    public String androidVersion = "";

    /**
     * sdkVersion and platform have getters but no setters, so from outside this class they change
     * only by writing the public field.
     */
    public String sdkVersion = "4.9.3";

    public String platform = "Android";

    /**
     * Both start empty and are filled only through their setters or by direct field access.
     */
    public String deviceModel = "", deviceManufacturer = "";

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }
}
