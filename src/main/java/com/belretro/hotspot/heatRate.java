/*
 * Request body that pairs a device identifier with an array of double readings, sent by the
 * heatRate endpoint.
 */
package com.belretro.hotspot;

public class heatRate {
    String deviceId            = "";
    /**
     * Starts with 64 zeros, but the setter stores any array as given, so the length can change.
     */
    double  [] heatRate       = new double[64];

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public double[] getHeatRate() {
        return heatRate;
    }

    public void setHeatRate(double[] heatRate) {
        this.heatRate = heatRate;
    }
}
