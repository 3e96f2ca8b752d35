/* Stand-in for Leanplum's remote variable: with no Leanplum server here, each variable keeps the default it was defined with. */
package com.leanplum;

public class Var<T> {

    private final T mDefaultValue;

    private Var(T defaultValue) {
        mDefaultValue = defaultValue;
    }

    public static <T> Var<T> define(String name, T defaultValue) {
        return new Var<T>(defaultValue);
    }

    public T value() {
        return mDefaultValue;
    }
}
