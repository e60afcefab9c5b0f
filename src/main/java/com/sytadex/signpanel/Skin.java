/*
 * Resolves named drawables, colors and strings from a skin package installed as a separate app,
 * and falls back to the host app's own resources. The constructor picks the skin once. A null name
 * searches installed skin packages for one flagged as default. SignPanel.SKIN_SYSTEM, or a package
 * that fails to load, leaves the host app as the skin. Each getter then looks up the name in the
 * chosen package and retries in the host package on Resources.NotFoundException.
 */
package com.sytadex.signpanel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.List;

public class Skin {
    private static final String TAG = "SignPanelSkin";

    public static final String SKIN_CATEGORY = "signpanel.category.SKIN";
    public static final String INFO_IS_DEFAULT = "is_default";

    /**
     * Pairs a package context with its name, so identifiers are looked up in the package that owns
     * them.
     */
    public static class SkinContext {
        public Context context;
        public String pkgName;
        public boolean isDefault = false;

        @Override
        public String toString() {
            return "{pkgName=" + pkgName
                    + ", isDefault=" + isDefault + "} " + context;
        }
    }

    private Context mContext;
    private SkinContext mSkinContext;
    /**
     * Always the host app's context; every getter falls back to it, and it becomes the skin when
     * no other skin loads.
     */
    private SkinContext mSysSkinContext;

    public Skin(Context context, String skinPkgName) {
        mContext = context;
        loadSkin(skinPkgName);
    }

    private void loadSkin(String skinPkgName) {
        mSysSkinContext = new SkinContext();
        mSysSkinContext.context = mContext;
        mSysSkinContext.pkgName = mContext.getPackageName();
        // Reset so that only the lookups below decide; if it is still null after them, the host
        // context is used.
        mSkinContext = null;

        if (skinPkgName == null) {
            loadDefaultSkin();
        } else if (!skinPkgName.equals(SignPanel.SKIN_SYSTEM)) {
            mSkinContext = loadSkinByPkgName(skinPkgName);
        }

        if (mSkinContext == null) { // Use system skin
            Log.d(TAG, "Use system skin");
            mSkinContext = mSysSkinContext;
        }
    }

    /**
     * The loop never breaks, so if several installed packages flag themselves as default, the last
     * one in query order wins. If none does, mSkinContext stays null.
     */
    private void loadDefaultSkin() {
        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.addCategory(SKIN_CATEGORY);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> app = pm.queryIntentActivities(intent, 0);
        if (app != null && app.size() != 0) {
            for (ResolveInfo info : app) {
                String pkgName = info.activityInfo.packageName;
                SkinContext skinContext = loadSkinByPkgName(pkgName);
                if (skinContext != null && skinContext.isDefault) {
                    mSkinContext = skinContext;
                }
            }
        } else
            Log.w(TAG, "No skin installed.");
    }

    private SkinContext loadSkinByPkgName(String skinPkgName) {
        try {
            Context appCxt = mContext.createPackageContext(skinPkgName,
                    0);
            if (appCxt == null) {
                return null;
            }
            /* Test if it is default skin */
            boolean isDefault = false;
            // A package without an is_default bool gets id 0 from getIdentifier, so getBoolean
            // throws and the skin counts as non-default.
            try {
                isDefault = appCxt.getResources().getBoolean(
                        appCxt.getResources().getIdentifier(INFO_IS_DEFAULT,
                                "bool", skinPkgName));
            } catch (Resources.NotFoundException e) {
            }
            SkinContext ctx = new SkinContext();
            ctx.context = appCxt;
            ctx.pkgName = skinPkgName;
            ctx.isDefault = isDefault;
            Log.d(TAG, "Load skin " + ctx.toString());
            return ctx;
        } catch (Exception e) {
            Log.w(TAG, "Load skin error! " + e);
        }
        return null;
    }

    public Resources getResources() {
        return mSkinContext.context.getResources();
    }

    private Resources getResouceDefaultSkin() {
        return mSysSkinContext.context.getResources();
    }

    /**
     * Returns 0 when the skin has no such name; a Resources getter given 0 throws
     * NotFoundException, which triggers the fallbacks below.
     */
    public int getId(String resType, String resName) {
        return getResources().getIdentifier(resName, resType,
                mSkinContext.pkgName);
    }

    public int getIdDefaultSkin(String resType, String resName) {
        return getResouceDefaultSkin().getIdentifier(resName, resType,
                mSysSkinContext.pkgName);
    }

    /**
     * Example: if the skin lacks drawable "bg", getId gives 0, getDrawable throws, and the host's
     * "bg" is returned. If the host lacks it too, the exception reaches the caller.
     */
    public Drawable getDrawable(String resourceName) {
        try {
            return getResources().getDrawable(getId("drawable", resourceName));
        } catch (Resources.NotFoundException e) {
            return getResouceDefaultSkin().getDrawable(
                    getIdDefaultSkin("drawable", resourceName));
        }
    }

    public ColorStateList getColorStateList(String resourceName) {
        try {
            return getResources().getColorStateList(getId("color", resourceName));
        } catch (Resources.NotFoundException e) {
            return getResouceDefaultSkin().getColorStateList(getIdDefaultSkin("color", resourceName));
        }
    }

    /**
     * Same skin-then-host fallback as getDrawable. When the host itself is the skin, both attempts
     * query the same package.
     */
    public int getColor(String resourceName) {
        try {
            return getResources().getColor(getId("color", resourceName));
        } catch (Resources.NotFoundException e) {
            return getResouceDefaultSkin().getColor(getIdDefaultSkin("color", resourceName));
        }
    }

    public String getString(String resourceName) {
        try {
            return getResources().getString(getId("string", resourceName));
        } catch (Resources.NotFoundException e) {
            return getResouceDefaultSkin().getString(
                    getIdDefaultSkin("string", resourceName));
        }
    }

}
