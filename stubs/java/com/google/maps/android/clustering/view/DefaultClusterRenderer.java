/*
 * Stand-in for android-maps-utils clustering: shows clusters as markers on the GoogleMap. A
 * cluster for which shouldRenderAsCluster says yes gets one marker (onBeforeClusterRendered fills
 * its options); otherwise each of its items gets a marker with its position, title and snippet
 * (onBeforeClusterItemRendered, then onClusterItemRendered with the marker). An item keeps its
 * marker while it stays on the map; the other old markers are removed.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private Map<T, Marker> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet()) marker.remove();
        clusterMarkers = new HashMap<>();
        Map<T, Marker> oldItemMarkers = itemMarkers;
        itemMarkers = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItemMarkers.remove(item);
                if (marker == null || !map.getMarkers().contains(marker)) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition())
                            .title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                    onClusterItemRendered(item, marker);
                }
                itemMarkers.put(item, marker);
            }
        }
        for (Marker marker : oldItemMarkers.values()) marker.remove();
    }

    /** The cluster shown by the marker, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /** The item shown by the marker, or null. */
    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : itemMarkers.entrySet()) {
            if (entry.getValue() == marker) return entry.getKey();
        }
        return null;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }
}
