/*
 * Lists the two projection kinds; copyValues returns a cloned values array.
 */
package com.tencent.tencentmap.streetviewsdk;

public enum ProjectionType {
    CUBE,
    SPHERE;

    public static ProjectionType[] copyValues() {
        return values().clone();
    }
}
