/*
 * Singleton wrapper over the private SharedPreferences file "share_date". It stores and reads
 * String and the primitive wrapper types through one Object-typed pair of methods. The runtime
 * class of the value or default picks the typed SharedPreferences call, so get must be given a
 * default of the same type that put stored.
 */
package com.talbeto.fish.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference帮助类，提供基本的数据类型存取
 *
 */
public class PreferenceHelper {

    private Context context = null;

    /**
     * Created on the first getInstance call, and keeps that first context. Contexts passed on
     * later calls are ignored.
     */
    private static PreferenceHelper instance;

    private PreferenceHelper(Context context) {
        this.context = context;
    }

    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    /**
     * @param key
     * @param value
     *            value只能设基本数据类型 Integer Long String Float Boolearn
     */
    @SuppressLint("ApplySharedPref")
    public void put(String key, Object value) {

        if (value == null) {
            return;
        }

        // The simple class name picks the branch. Types other than String, Integer, Boolean, Float
        // and Long match no branch, and the commit then saves nothing for the key.
        String valueType = value.getClass().getSimpleName();

        SharedPreferences share = context.getSharedPreferences("share_date",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = share.edit();

        if ("String".equals(valueType)) {
            ed.putString(key, (String) value);

        } else if ("Integer".equals(valueType)) {
            ed.putInt(key, (Integer) value);

        } else if ("Boolean".equals(valueType)) {
            ed.putBoolean(key, (Boolean) value);

        } else if ("Float".equals(valueType)) {
            ed.putFloat(key, (Float) value);

        } else if ("Long".equals(valueType)) {
            ed.putLong(key, (Long) value);

        }
        // commit writes synchronously and returns once the change is saved, which is why the lint
        // warning is suppressed.
        ed.commit();
    }

    /**
     * @param key
     * @param defValue
     *            defValue只能设基本数据类型 Integer Long String Float Boolearn
     */
    public Object get(String key, Object defValue) {
        Object obj = null;

        // A null default returns null without reading, since its type cannot be known.
        if (defValue == null) {
            return null;
        }

        // For example, get("currentTime", "") takes the String branch and returns "" when the key
        // is absent.
        String valueType = defValue.getClass().getSimpleName();

        SharedPreferences share = context.getSharedPreferences("share_date",
                Context.MODE_PRIVATE);

        if ("String".equals(valueType)) {
            obj = share.getString(key, (String) defValue);

        } else if ("Integer".equals(valueType)) {
            obj = share.getInt(key, (Integer) defValue);

        } else if ("Boolean".equals(valueType)) {
            obj = share.getBoolean(key, (Boolean) defValue);

        } else if ("Float".equals(valueType)) {
            obj = share.getFloat(key, (Float) defValue);

        } else if ("Long".equals(valueType)) {
            obj = share.getLong(key, (Long) defValue);

        }

        return obj;
    }

}
