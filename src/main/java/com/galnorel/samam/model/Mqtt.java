package com.galnorel.samam.model;

/**
 * The MQTT broker settings (database node MQTT, preference MQTT_LOCAL). In the database userName
 * and password are RNCryptor-encrypted; MQTT_LOCAL holds them decrypted.
 */
public class Mqtt {

    private String port;
    private String server;
    private String brokerIPAddress;
    private String userName;
    private String password;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getBrokerIPAddress() {
        return brokerIPAddress;
    }

    public void setBrokerIPAddress(String brokerIPAddress) {
        this.brokerIPAddress = brokerIPAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
