/*
 * Public front for a LocationDelegate that forwards each call only while a delegate is held; after
 * release every method is a no-op, getLocation returns null and isActivated returns false.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.LocationSource;

public class LocationWrapper {

	LocationDelegate delegate = null;

	public LocationWrapper(LocationDelegate delegate) {
		this.delegate = delegate;
	}

    public void release() {
        if (null != delegate) {
            delegate = null;
        }
    }

    public final Location getLocation() {
        if (null != delegate) {
            return delegate.getLastLocation();
        }
        return null;
    }

    public final void setLocationSource(LocationSource locationSource) {
        if (null != delegate) {
            delegate.setLocationSource(locationSource);
        }
    }

	public void activate() {
        if (null != delegate) {
            // The delegate's boolean result is discarded, so a failed activation goes unreported
            // here; isActivated shows the outcome.
            delegate.activate();
        }
	}

	public void deactivate() {
        if (null != delegate) {
            delegate.deactivate();
        }
	}

	public boolean isActivated() {
        if (null != delegate) {
            return delegate.isActivated();
        }
        return false;
	}
}
