/*
 * Plain mutable holder for one service's push settings: APNs key store bytes, password and
 * production flag, a GCM API key, audit dates and users, and status and save-type values. Getters
 * and setters store and return the fields as given, with no checks or copies.
 */
package com.telvetia.pushserver.dto;

import java.util.Date;

public class ServiceConfDto {
    /**
     * Primitive int, so an id that was never set reads as 0 rather than null.
     */
    private int id;
    private String pushReceiver;

    /**
     * The getter returns this same array, so a caller that changes its bytes also changes the
     * stored key store.
     */
    private byte[] apnsKeyStoreData;
    private String apnsKeyStorePassword;
    /**
     * Kept as text rather than a boolean; turning it into a flag is up to the code that reads it.
     */
    private String apnsKeyStoreProduction;
    private String gcmApiKey;

    /**
     * Date objects are mutable and kept by reference, like the key store array.
     */
    private Date firstCreationDate;
    private Date lastUpdateDate;

    private String firstRegister;
    private String lastModifier;

    private String status;

    private String saveType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPushReceiver() {
        return pushReceiver;
    }

    public void setPushReceiver(String pushReceiver) {
        this.pushReceiver = pushReceiver;
    }

    public byte[] getApnsKeyStoreData() {
        return apnsKeyStoreData;
    }

    public void setApnsKeyStoreData(byte[] apnsKeyStoreData) {
        this.apnsKeyStoreData = apnsKeyStoreData;
    }

    public String getApnsKeyStorePassword() {
        return apnsKeyStorePassword;
    }

    public void setApnsKeyStorePassword(String apnsKeyStorePassword) {
        this.apnsKeyStorePassword = apnsKeyStorePassword;
    }

    public String getApnsKeyStoreProduction() {
        return apnsKeyStoreProduction;
    }

    public void setApnsKeyStoreProduction(String apnsKeyStoreProduction) {
        this.apnsKeyStoreProduction = apnsKeyStoreProduction;
    }

    public String getGcmApiKey() {
        return gcmApiKey;
    }

    public void setGcmApiKey(String gcmApiKey) {
        this.gcmApiKey = gcmApiKey;
    }

    public Date getFirstCreationDate() {
        return firstCreationDate;
    }

    public void setFirstCreationDate(Date firstCreationDate) {
        this.firstCreationDate = firstCreationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getSaveType() {
        return saveType;
    }

    public void setSaveType(String saveType) {
        this.saveType = saveType;
    }

    public String getFirstRegister() {
        return firstRegister;
    }

    public void setFirstRegister(String firstRegister) {
        this.firstRegister = firstRegister;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
