/*
 * Stand-in for android-maps-utils clustering: holds the items and groups them by a grid over the
 * map; cluster() puts the items of each grid cell (cells about 100 dp wide at the camera's whole
 * zoom level) into one Cluster and gives the clusters to the renderer. As the map's camera idle
 * listener it clusters again when the whole zoom level changed; as its marker click listener it
 * calls the cluster or item click listener for the clicked marker.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final double CELL_DP = 100.0;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    /** The items held now. */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    public void cluster() {
        clusteredZoom = (float) Math.floor(map.getCameraPosition().zoom);
        double cells = 256.0 * Math.pow(2, clusteredZoom) / CELL_DP;
        Map<String, List<T>> byCell = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            double x = (p.longitude + 180.0) / 360.0;
            String cell = (long) Math.floor(x * cells) + ":" + (long) Math.floor(y * cells);
            List<T> inCell = byCell.get(cell);
            if (inCell == null) byCell.put(cell, inCell = new ArrayList<>());
            inCell.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> inCell : byCell.values()) {
            double lat = 0;
            double lng = 0;
            for (T item : inCell) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            clusters.add(new Cluster<>(new LatLng(lat / inCell.size(), lng / inCell.size()), inCell));
        }
        renderer.onClustersChanged(clusters);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    @Override
    public void onCameraIdle() {
        if (Math.floor(map.getCameraPosition().zoom) != clusteredZoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    /** No info window listeners are set through this manager, so a tap on one does nothing. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
