// Stand-in for the map library's camera update factory: works out a camera target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    // Assumed size of the map view in pixels and of one world tile at zoom 0, for the zoom estimate.
    private static final double VIEW_PX = 512.0;
    private static final double TILE_PX = 256.0;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the middle of the bounds, zoomed so that the larger of the two spans fits in the
     * assumed view less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2.0;
        double lon = (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        double usablePx = Math.max(1.0, VIEW_PX - 2.0 * padding);
        float zoom = MAX_ZOOM;
        if (span > 0) {
            double estimate = Math.log(usablePx * 360.0 / (TILE_PX * span)) / Math.log(2.0);
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, estimate));
        }
        return new CameraUpdate(new LatLng(lat, lon), zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
