/*
 * Builds a request for the user's data, either access or deletion, and passes it to
 * RequestService. The private constructor stamps the current user id, a date string and a SHA-256
 * token, while the public constructors rebuild a request that is already stamped. As a Parcelable,
 * it writes its four fields as strings in a fixed order, and the Parcel constructor reads them
 * back in that same order.
 */
package com.dorbevex.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.DateUtils;

import java.security.MessageDigest;
import java.util.Date;

public class GDPR implements Parcelable {

    private static final String TAG = GDPR.class.getSimpleName();

    private String userId;
    private String date;
    private String token;
    private TYPE typeOfRequests;

    public enum TYPE {ACCESS_DATA, DELETE_DATA}

    private GDPR() {
    }

    private GDPR(TYPE typeOfRequests) {
        this.userId = Configuration.getUserId();
        DateUtils dateUtils = new DateUtils();
        this.date = dateUtils.convertDateTimeToString(new Date());
        // The token input joins device id, user id and date with colons, and a missing user id
        // becomes empty, so device d1 with no user hashes "d1::" followed by the date string.
        this.token = sha256(Configuration.getDeviceId() + ':' + (this.userId != null ? this.userId : "") + ':' + this.date);
        this.typeOfRequests = typeOfRequests;
    }

    public GDPR(String userId, String date, String token, TYPE typeOfRequests) {
        this.userId = userId;
        this.date = date;
        this.token = token;
        this.typeOfRequests = typeOfRequests;
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public String getToken() {
        return token;
    }

    public TYPE getTypeOfRequests() {
        return typeOfRequests;
    }

    public static void requestData(TYPE typeOfRequests) {
        GDPR gdpr = new GDPR(typeOfRequests);
        RequestService.requestGDPRData(gdpr);
    }

    private String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (byte aHash : hash) {
                // Masking with 0xff stops negative bytes from sign-extending to eight hex digits,
                // and single digits get a leading zero, so each byte yields two characters and the
                // 32-byte digest yields 64.
                String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            // Checked failures from the digest lookup or the UTF-8 encoding become unchecked, so
            // construction aborts.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(date);
        dest.writeString(token);
        // The enum is written by name, which the Parcel constructor compares against ACCESS_DATA.
        dest.writeString(typeOfRequests.toString());
    }

    public GDPR(Parcel in) {
        userId = in.readString();
        date = in.readString();
        token = in.readString();
        // Any stored name other than ACCESS_DATA is read back as DELETE_DATA.
        typeOfRequests = in.readString().equals(TYPE.ACCESS_DATA.toString()) ? TYPE.ACCESS_DATA : TYPE.DELETE_DATA;
    }

    public static final Parcelable.Creator<GDPR> CREATOR = new Parcelable.Creator<GDPR>() {
        @Override
        public GDPR createFromParcel(Parcel source) {
            return new GDPR(source);
        }

        @Override
        public GDPR[] newArray(int size) {
            return new GDPR[size];
        }
    };
}
