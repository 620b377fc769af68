/*
 * Holds one parsed screen: its name, background and banner images, banner URL and ordered element
 * list. The login settings, app type, font color and icon set are static. A setter called on any
 * Screen instance therefore changes what every caller of the matching static getter sees, and the
 * last value written wins. getScreenElements returns the stored list itself, so callers that
 * remove items change the screen.
 */
package com.quamelia.entity;

import java.util.ArrayList;
import java.util.List;

public class Screen {

    private String name;
    private String backgroundImage;
    private String bannerImage;
    private String bannerUrl;
    static String forgotPasswordUrl;
    static String loginUrl;
    static String incorrectText;
    static String loginPage;
    static String appType;
    static String fontColor,iconSet;
    private List<ScreenElement> screenElements;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    public void setScreenElements(List<ScreenElement> screenElements) {
        this.screenElements = screenElements;
    }

    /**
     * Null elements are skipped. The list is created on the first add, so unless setScreenElements
     * was called, a screen that never got elements keeps a null list rather than an empty one.
     */
    public void addScreenElement(ScreenElement screenElement) {
        if (screenElement == null) {
            return;
        }
        if (screenElements == null) {
            screenElements = new ArrayList<ScreenElement>();
        }
        screenElements.add(screenElement);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    /**
     * Writes the shared static field, not a value kept per screen.
     */
    public void setForgotPasswordUrl(String url) {forgotPasswordUrl = url;}

    public static String getForgotPasswordUrl() {return forgotPasswordUrl;}

    public void setLoginUrl(String url) {loginUrl = url;}

    public static String getLoginUrl() {return loginUrl;}

    public void setIncorrectText(String text) {incorrectText = text;}

    public static String getIncorrectText() {return incorrectText;}

    public void setLoginPage(String page) {loginPage = page;}

    public static String getLoginPage() {return loginPage;}

    public void setAppType(String type) {appType = type;}

    public static String getAppType() {return appType;}

    public void setFontColor(String color) {fontColor = color;}

    public static String getFontColor() {return fontColor;}

    public void setIconSet(String set) {iconSet = set;}

    public static String getIconSet() {return iconSet;}



}
