/*
 * Holds app-wide ad-consent state in an eagerly created singleton. init reads URLs, test device
 * IDs and publisher IDs from resources looked up by name, and hashes the device's ANDROID_ID. It
 * then starts two asynchronous lookups: EEA location over Volley and consent status through the
 * Consent SDK. Each lookup sets its own setup flag whether it succeeds or fails, and isSetup
 * reports true only after both have. getAdRequest reads the resulting location and consent fields,
 * so calling it before setup finishes uses the defaults that init assigns.
 */
package com.soldelia.baseradio.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import projects.dcortes.com.baseproject.service.ServiceHandler;

public class AdManager {
    /**
     * Stays null if the privacy_url resource is not a valid URL, since init ignores the parse
     * error.
     */
    private URL privacyURLBuilding = null;
    private String testEEAURL;
    private String privacyURL;
    private boolean isSetupInEEA = false;
    private boolean isSetupConsent = false;
    private String[] adTestDevices;
    private ConsentStatus userConsentStatus;
    private ConsentForm consentForm;
    private String advertId;
    private String[] publisherIDs;
    private String deviceID;
    private boolean inEEA;
    private boolean isATestDevice;

    private static final AdManager ourInstance = new AdManager();

    private AdManager() {
    }

    public void init(Context context, Resources resources, String packageName){
        this.deviceID = getDeviceID(context);
        this.userConsentStatus = ConsentStatus.UNKNOWN;
        // Resources are found by name, so a missing entry yields identifier 0 and getString throws
        // Resources.NotFoundException.
        this.testEEAURL = resources.getString(resources.getIdentifier("is_eea_url", "string", packageName));
        this.privacyURL = resources.getString(resources.getIdentifier("privacy_url", "string", packageName));
        this.adTestDevices = resources.getStringArray(resources.getIdentifier("ads_test_devices", "array", packageName));
        this.publisherIDs = resources.getStringArray(resources.getIdentifier("publisher_ids","array", packageName));
        try {
            this.privacyURLBuilding = new URL(this.privacyURL);
        } catch (MalformedURLException e) {

        }
        for (String device : this.adTestDevices) {
            ConsentInformation.getInstance(context).addTestDevice(device);
        }

        // The list is compared with the upper-case MD5 hex of ANDROID_ID, so configured entries
        // must use that same form to match.
        if(Arrays.asList(this.adTestDevices).contains(this.deviceID)){
            this.isATestDevice = true;
        }else{
            this.isATestDevice = false;
        }
        // Start by assuming the device is inside the EEA, so requests built before the lookup
        // answers get the non-personalized path.
        this.inEEA = true;
        // Test devices skip the network lookup: they count as located at once, and the consent SDK
        // is told to behave as inside the EEA.
        if(this.isATestDevice){
            this.isSetupInEEA = true;
            ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        else {
            volleyIsInsideEEA();
        }
        loadConsentStatus(context);
    }

    public static AdManager getInstance() {
        return ourInstance;
    }

    public ConsentStatus getUserConsentStatus() {
        return userConsentStatus;
    }

    public void setUserConsentStatus(ConsentStatus userConsentStatus) {
        this.userConsentStatus = userConsentStatus;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public boolean isInEEA() {
        return inEEA;
    }

    public void setInEEA(boolean inEEA) {
        this.inEEA = inEEA;
    }

    public boolean isATestDevice() {
        return isATestDevice;
    }

    public void setATestDevice(boolean ATestDevice) {
        isATestDevice = ATestDevice;
    }


    public String getAdvertId() {
        return advertId;
    }

    public void setAdvertId(String advertId) {
        this.advertId = advertId;
    }


    public URL getPrivacyURLBuilding() {
        return privacyURLBuilding;
    }

    public void setPrivacyURLBuilding(URL privacyURLBuilding) {
        this.privacyURLBuilding = privacyURLBuilding;
    }

    public boolean isSetup() {
        return this.isSetupInEEA && this.isSetupConsent;
    }

    public String getDeviceID(Context context){
        return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
    }

    /**
     * A 16-byte digest becomes 32 lowercase hex characters. Any exception, including a null input
     * failing on getBytes, falls through to the empty-string return.
     */
    public final String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // The mask stops sign extension: byte -1 would otherwise print as "ffffffff" but
                // gives "ff". Single digits are padded, so 0x0A becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception noSuchAlgorithmException) {
        }
        return "";
    }

    public void volleyIsInsideEEA(){

        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");

        ArrayMap<String, Object> data = new ArrayMap<>();

        // A GET with an empty data map. Both callbacks mark location as resolved, and a null
        // response or any error is treated as inside the EEA.
        serviceHandler.objectRequest(this.testEEAURL, Request.Method.GET, data, EEARequest.class, new Response.Listener<EEARequest>() {
            @Override
            public void onResponse(EEARequest response) {
                isSetupInEEA = true;
                if (response == null){
                    inEEA = true;
                }else {
                    inEEA = response.getIs_request_in_eea_or_unknown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isSetupInEEA = true;
                inEEA = true;
            }
        });
    }

    public void loadConsentStatus(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // Failure also counts as setup done, with the status reset to UNKNOWN so getAdRequest
        // treats the user as not having consented to personalization.
        consentInformation.requestConsentInfoUpdate(this.publisherIDs, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                isSetupConsent = true;
                userConsentStatus = consentStatus;
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                isSetupConsent = true;
                userConsentStatus = ConsentStatus.UNKNOWN;
            }
        });
    }

    public AdRequest getAdRequest() {
        // Registers one fixed test device plus every entry in the configured list.
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        for(String device : this.adTestDevices){
            builder.addTestDevice(device);
        }
        // Inside the EEA without personalized consent, request non-personalized ads
        if (this.inEEA ){
            // Any status other than PERSONALIZED, such as UNKNOWN or NON_PERSONALIZED, adds npa=1;
            // for example, inEEA true with UNKNOWN yields non-personalized ads. Outside the EEA no
            // extras are added, whatever the status.
            if(this.userConsentStatus != ConsentStatus.PERSONALIZED){
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        }
        return builder.build();
    }
}
