package com.fenmevex.sdk.apis.ras.responses;

import com.fenmevex.sdk.apis.Response;

import java.io.Serializable;
import java.util.List;

/**
 * The devices the server has registered for the user.
 */
public class GetRegisteredDevicesResponse extends Response {
    private List<Device> devices;

    /**
     * @return the registered devices, or null when the body named none
     */
    public List<Device> getDevices() {
        return devices;
    }

    /**
     * One registered device.
     */
    public static class Device implements Serializable {
        /**
         * Gson maps this field by name to the snake_case JSON key.
         */
        private String device_id;

        /**
         * @return the device's id
         */
        public String getDeviceID() {
            return device_id;
        }
    }
}
