/*
 * Holds the fields of one login reply plus a local ResponseCode set by the parser, and can pass
 * between components as a Parcelable. Only EntityId, EntityType and Message go into a Parcel, in
 * that order. After a round trip Success is false, AuthenticationToken and LiveClassDomainName are
 * null, and ResponseCode is 0.
 */
package com.britetia.smartclassesstudent.in.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResponse implements Parcelable {

    private boolean Success;
    private int EntityId;
    private String EntityType;
    private String Message;
    private String AuthenticationToken;
    private String LiveClassDomainName;
    /**
     * Set on the client, not by the server: 0 means no internet, 1 means parsed, and 2 means a
     * parse error.
     */
    private int ResponseCode;

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public int getEntityId() {
        return EntityId;
    }

    public void setEntityId(int entityId) {
        EntityId = entityId;
    }

    public String getEntityType() {
        return EntityType;
    }

    public void setEntityType(String entityType) {
        EntityType = entityType;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getAuthenticationToken() {
        return AuthenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        AuthenticationToken = authenticationToken;
    }

    public String getLiveClassDomainName() {

        // A JSON null read through optString can arrive as the text null, so that text is treated
        // like a missing value. Callers get an empty string in both cases.
        if(LiveClassDomainName == null || LiveClassDomainName.equalsIgnoreCase("null")){
            return "";
        }
        return LiveClassDomainName;
    }

    public void setLiveClassDomainName(String liveClassDomainName) {
        LiveClassDomainName = liveClassDomainName;
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
    }

    public LoginResponse(){

    }

    public LoginResponse(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(EntityId);
        dest.writeString(EntityType);
        dest.writeString(Message);
    }

    /**
     * Must read in the same order as writeToParcel writes, or values land in the wrong fields.
     */
    public void readFromParcel(Parcel in) {
        EntityId = in.readInt();
        EntityType = in.readString();
        Message = in.readString();
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
