// Stand-in for the map library's ready callback: receives the map once getMapAsync hands it over.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
