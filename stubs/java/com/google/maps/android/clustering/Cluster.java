/*
 * Stand-in for android-maps-utils clustering: items shown together as one marker, at the mean of
 * their positions.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;
import java.util.Collections;

/**
 * Unlike android-maps-utils, where Cluster is an interface, this stub is a concrete class.
 */
public class Cluster<T extends ClusterItem> {
    private final LatLng position;
    private final Collection<T> items;

    public Cluster(LatLng position, Collection<T> items) {
        this.position = position;
        this.items = Collections.unmodifiableCollection(items);
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    @Override
    public String toString() {
        return "Cluster{position=" + position + ", size=" + items.size() + "}";
    }
}
