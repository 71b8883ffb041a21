// Stand-in for Google Maps' BitmapDescriptor: a marker icon that is never drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
