/*
 * Holds one app's entry for a picker list (label, package name, icon, pinned flag) and sorts
 * entries so that pinned ones come first, then those whose package is in a fixed list, then by
 * label. The fixed-list flag is only worked out in setPackageName, so that setter must run before
 * sorting for the middle rule to apply.
 */
package com.garvira.vpnsystem.indiavpn.core;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppInfo implements Comparable<AppInfo> {

    /**
     * Fixed set of package names that setPackageName matches exactly with contains(). An entry
     * that matches sorts ahead of other entries with the same pinned state.
     */
    private static final List<String> knownPackages;
    static {
        knownPackages = new ArrayList<>();
        knownPackages.add("com.android.vending");
        knownPackages.add("com.android.chrome");
        knownPackages.add("com.chrome.beta");
        knownPackages.add("com.chrome.dev");
        knownPackages.add("com.google.android.youtube");
        knownPackages.add("com.google.android.apps.youtube.mango");
        knownPackages.add("com.facebook.katana");
        knownPackages.add("com.facebook.lite");
        knownPackages.add("com.facebook.orca");
        knownPackages.add("com.facebook.mlite");
        knownPackages.add("com.twitter.android");
        knownPackages.add("com.instagram.android");
        knownPackages.add("com.whatsapp");
        knownPackages.add("com.whatsapp.w4b");
        knownPackages.add("org.telegram.messenger");
    }

    private String label;
    private String packageName;
    private Drawable icon;
    private boolean pinned;
    private boolean trusted = false;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isPinned() {
        return pinned;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // A null or empty name leaves the flag as it was, so an entry that first got a listed name
        // and then an empty one still sorts as listed.
        if (!TextUtils.isEmpty(packageName)) {
            trusted = knownPackages.contains(packageName);
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public int compareTo(AppInfo another) {
        // Pinned state decides first, then the fixed-list flag, then case-sensitive String order
        // of labels. Both labels must be non-null when they are reached. Example: a pinned entry
        // against an unpinned one gives -1, so the pinned one comes first whatever the labels are.
        if (pinned == another.pinned) {
            if (trusted == another.trusted) {
                return label.compareTo(another.label);
            }
            return trusted ? -1 : 1;
        }
        return pinned ? -1 : 1;
    }
}
