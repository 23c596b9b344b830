/*
 * Holds one integer priority for each of eight kinds: pay, exit, and the splash, video, inter,
 * banner, url and embedded ad kinds.
 */
package cn.norrovia.core;

/**
 * A mutable holder: setters store any int without range checks and getters return it unchanged, so
 * what each value means is left to the code that reads it.
 */
public class ULPriority {
    private int payPriority;
    private int exitPriority;
    private int splashAdvPriority;
    private int videoAdvPriority;
    private int interAdvPriority;
    private int bannerAdvPriority;
    private int urlAdvPriority;
    private int embeddedAdvPriority;

    /**
     * Every slot starts at ULModuleBase.PRIORITY_DISABLE, so a kind whose setter is never called
     * reads back as disabled.
     */
    public ULPriority() {
        payPriority = ULModuleBase.PRIORITY_DISABLE;
        exitPriority = ULModuleBase.PRIORITY_DISABLE;
        splashAdvPriority = ULModuleBase.PRIORITY_DISABLE;
        videoAdvPriority = ULModuleBase.PRIORITY_DISABLE;
        interAdvPriority = ULModuleBase.PRIORITY_DISABLE;
        bannerAdvPriority = ULModuleBase.PRIORITY_DISABLE;
        urlAdvPriority = ULModuleBase.PRIORITY_DISABLE;
        embeddedAdvPriority = ULModuleBase.PRIORITY_DISABLE;
    }

    public int getBannerAdvPriority() {
        return bannerAdvPriority;
    }

    public int getEmbeddedAdvPriority() {
        return embeddedAdvPriority;
    }

    public int getExitPriority() {
        return exitPriority;
    }

    public int getInterAdvPriority() {
        return interAdvPriority;
    }

    public int getPayPriority() {
        return payPriority;
    }

    public int getSplashAdvPriority() {
        return splashAdvPriority;
    }

    public int getUrlAdvPriority() {
        return urlAdvPriority;
    }

    public int getVideoAdvPriority() {
        return videoAdvPriority;
    }

    /**
     * Each setter touches only its own field; changing one priority leaves the other seven as they
     * were.
     */
    public void setBannerAdvPriority(int bannerAdvPriority) {
        this.bannerAdvPriority = bannerAdvPriority;
    }

    public void setEmbeddedAdvPriority(int embeddedAdvPriority) {
        this.embeddedAdvPriority = embeddedAdvPriority;
    }

    public void setExitPriority(int exitPriority) {
        this.exitPriority = exitPriority;
    }

    public void setInterAdvPriority(int interAdvPriority) {
        this.interAdvPriority = interAdvPriority;
    }

    public void setPayPriority(int payPriority) {
        this.payPriority = payPriority;
    }

    public void setSplashAdvPriority(int splashAdvPriority) {
        this.splashAdvPriority = splashAdvPriority;
    }

    public void setUrlAdvPriority(int urlAdvPriority) {
        this.urlAdvPriority = urlAdvPriority;
    }

    public void setVideoAdvPriority(int videoAdvPriority) {
        this.videoAdvPriority = videoAdvPriority;
    }
}
