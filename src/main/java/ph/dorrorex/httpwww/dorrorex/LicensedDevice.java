package ph.dorrorex.httpwww.dorrorex;

/**
 * One licensed device as listed by SAActivityLicensedDevices: its device id and the date it was
 * licensed.
 */
class LicensedDevice {

    private final String deviceId;
    private final String date;

    public LicensedDevice(String deviceId, String date) {
        this.deviceId = deviceId;
        this.date = date;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDate() {
        return date;
    }
}
