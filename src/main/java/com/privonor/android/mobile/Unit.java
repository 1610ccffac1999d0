/*
 * The single value of a call that returns nothing but its success.
 */
package com.privonor.android.mobile;

final class Unit {
    static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
