package com.netease.leihuo.tracker;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.netease.leihuo.tracker.annotation.TrackField;
import com.netease.leihuo.tracker.util.JsonUtil;

import java.util.Map;

/**
 * 广告
 */
@Keep
public class Ad implements Parcelable {

    /**
     * 广告id
     */
    @TrackField
    private long adId;

    /**
     * 广告出价
     */
    @TrackField
    private int adBid;

    /**
     * 收费方式
     */
    @TrackField
    private String adChargeMode;

    /**
     * 广告素材文字
     */
    @TrackField
    private String[] materialTxt;

    /**
     * 素材URL
     */
    @TrackField
    private String materialUrl;

    /**
     * 落地页URL
     */
    @TrackField
    private String landingPageUrl;

    /**
     * 广告类型
     */
    @TrackField
    private int adType;

    /**
     * 广告系列ID
     */
    @TrackField
    private long adSeriesId;

    /**
     * 广告app应用ID
     */
    @TrackField
    private String adAppId;

    /**
     * 广告创意ID
     */
    @TrackField
    private long adCreativeId;

    /**
     * 广告app应用图标
     */
    @TrackField
    private String adAppIcon;

    /**
     * 视频类型挂一帧图
     */
    @TrackField
    private String videoEndImageUrl;

    /**
     * 广告可播放方向（0：竖屏  1：横屏）
     */
    @TrackField
    private int screenType;

    /**
     * 广告版本号
     */
    @TrackField
    private int adStrategyVersion;

    /**
     * 详细信息
     */
    @TrackField
    private Map<String,Object> dtls;

    /**
     * No-arg constructor used to build an ad field by field with the setters; every field keeps
     * its Java default until set.
     */
    public Ad() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other misaligns every later read.
     */
    private Ad(Parcel in) {
        adId = in.readLong();
        adBid = in.readInt();
        adChargeMode = in.readString();
        // createStringArray mirrors writeStringArray, so a null materialTxt comes back as null
        // rather than an empty array.
        materialTxt = in.createStringArray();
        materialUrl = in.readString();
        landingPageUrl = in.readString();
        adType = in.readInt();
        adSeriesId = in.readLong();
        adAppId = in.readString();
        adCreativeId = in.readLong();
        adAppIcon = in.readString();
        videoEndImageUrl = in.readString();
        screenType = in.readInt();
        adStrategyVersion = in.readInt();
        // The details travel as JSON text, as the whole ad does in the intent.
        dtls = JsonUtil.fromJson(in.readString(), Map.class);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAdAppIcon() {
        return adAppIcon;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public int getAdBid() {
        return adBid;
    }

    public String getAdChargeMode() {
        return adChargeMode;
    }

    public long getAdCreativeId() {
        return adCreativeId;
    }

    public long getAdId() {
        return adId;
    }

    public long getAdSeriesId() {
        return adSeriesId;
    }

    public int getAdStrategyVersion() {
        return adStrategyVersion;
    }

    public int getAdType() {
        return adType;
    }

    /**
     * Returns the stored map itself, so changes made by the caller are seen by this ad.
     */
    public Map<String, Object> getDtls() {
        return dtls;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }


    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getMaterialTxt() {
        return materialTxt;
    }

    public String getMaterialUrl() {
        return materialUrl;
    }

    public int getScreenType() {
        return screenType;
    }

    public String getVideoEndImageUrl() {
        return videoEndImageUrl;
    }

    public void setAdAppIcon(String adAppIcon) {
        this.adAppIcon = adAppIcon;
    }

    public void setAdAppId(String adAppId) {
        this.adAppId = adAppId;
    }

    public void setAdBid(int adBid) {
        this.adBid = adBid;
    }

    public void setAdChargeMode(String adChargeMode) {
        this.adChargeMode = adChargeMode;
    }

    public void setAdCreativeId(long adCreativeId) {
        this.adCreativeId = adCreativeId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public void setAdSeriesId(long adSeriesId) {
        this.adSeriesId = adSeriesId;
    }

    public void setAdStrategyVersion(int adStrategyVersion) {
        this.adStrategyVersion = adStrategyVersion;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setDtls(Map<String, Object> dtls) {
        this.dtls = dtls;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }


    public void setMaterialTxt(String[] materialTxt) {
        this.materialTxt = materialTxt;
    }

    public void setMaterialUrl(String materialUrl) {
        this.materialUrl = materialUrl;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void setVideoEndImageUrl(String videoEndImageUrl) {
        this.videoEndImageUrl = videoEndImageUrl;
    }

    /**
     * Keep this write order identical to the Parcel constructor's read order; both sides must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(adId);
        parcel.writeInt(adBid);
        parcel.writeString(adChargeMode);
        parcel.writeStringArray(materialTxt);
        parcel.writeString(materialUrl);
        parcel.writeString(landingPageUrl);
        parcel.writeInt(adType);
        parcel.writeLong(adSeriesId);
        parcel.writeString(adAppId);
        parcel.writeLong(adCreativeId);
        parcel.writeString(adAppIcon);
        parcel.writeString(videoEndImageUrl);
        parcel.writeInt(screenType);
        parcel.writeInt(adStrategyVersion);
        parcel.writeString(JsonUtil.toJson(dtls));
    }


    /**
     * Required by Parcelable; the Android runtime uses this to rebuild ads from a Parcel.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

}
