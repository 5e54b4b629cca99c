/*
 * A single-method contract whose implementers expose release() to callers.
 */
package com.tencent.map.lib.gl;

public interface Releasable {
    public void release();
}
