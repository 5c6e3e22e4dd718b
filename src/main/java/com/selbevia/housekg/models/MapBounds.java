/*
 * Holds a south-west and a north-east corner and combines their coordinates into the other two
 * corners. With SW (1,2) and NE (3,4), getTopLeft gives (1,4) and getBottomRight gives (3,2).
 */
package com.selbevia.housekg.models;

import com.google.android.gms.maps.model.LatLng;

public class MapBounds {
    LatLng southWest, northEast;

    public MapBounds(LatLng southWest, LatLng northEast){
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng getTopLeft(){
        return new LatLng(southWest.latitude, northEast.longitude);
    }

    public LatLng getBottomRight(){
        return new LatLng(northEast.latitude, southWest.longitude);
    }

}
