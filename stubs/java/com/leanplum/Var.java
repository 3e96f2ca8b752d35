/*
 * Stand-in for Leanplum's remote variable: with no Leanplum server here, a variable takes the
 * value of the system property craze.leanplum.<name> when it is set (a Boolean, Integer or
 * String default reads it in its own type), else the default it was defined with.
 */
package com.leanplum;

public class Var<T> {

    private final String mName;
    private final T mDefaultValue;

    private Var(String name, T defaultValue) {
        mName = name;
        mDefaultValue = defaultValue;
    }

    public static <T> Var<T> define(String name, T defaultValue) {
        return new Var<T>(name, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public T value() {
        String setting = System.getProperty("craze.leanplum." + mName);
        if (setting == null) {
            return mDefaultValue;
        } else if (mDefaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(setting);
        } else if (mDefaultValue instanceof Integer) {
            return (T) Integer.valueOf(setting);
        } else if (mDefaultValue instanceof String) {
            return (T) setting;
        }
        return mDefaultValue;
    }
}
