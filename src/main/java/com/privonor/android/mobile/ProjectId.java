/*
 * The ID of a store project; requests and stored tallies are scoped by it.
 */
package com.privonor.android.mobile;

final class ProjectId {
    public final long value;

    ProjectId(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
