/*
 * Result of the notification-token update: the server's IsSuccess and Message, plus a ResponseCode
 * set by the parser (0 for no internet, 1 for parsed, 2 for a parse error). As a Parcelable it
 * carries only Message, so Success comes back false and ResponseCode 0 after unparceling.
 */
package com.britetia.smartclassesstudent.in.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateTokenResponse implements Parcelable {
    private boolean Success;
    private String Message;
    private int ResponseCode;

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
    }

    public UpdateTokenResponse(){

    }

    public UpdateTokenResponse(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads exactly this one string, so adding a field means adding it to both
        // methods in the same order.
        dest.writeString(Message);
    }

    public void readFromParcel(Parcel in) {
        Message = in.readString();
    }

    public static final Creator<UpdateTokenResponse> CREATOR = new Creator<UpdateTokenResponse>() {
        @Override
        public UpdateTokenResponse createFromParcel(Parcel in) {
            return new UpdateTokenResponse(in);
        }

        @Override
        public UpdateTokenResponse[] newArray(int size) {
            return new UpdateTokenResponse[size];
        }
    };
}
