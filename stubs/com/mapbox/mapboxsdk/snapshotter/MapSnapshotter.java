/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/** Off-screen map pictures; this stand-in keeps the options and takes no picture. */
public class MapSnapshotter {
    private final Options options;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public static class Options {
        private final int width;
        private final int height;
        private String styleUri;
        private float pixelRatio = 1;
        private boolean logo = true;
        private LatLngBounds region;
        private CameraPosition cameraPosition;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyle(String uri) {
            styleUri = uri;
            return this;
        }

        public Options withPixelRatio(float ratio) {
            pixelRatio = ratio;
            return this;
        }

        public Options withLogo(boolean showLogo) {
            logo = showLogo;
            return this;
        }

        public Options withRegion(LatLngBounds region) {
            this.region = region;
            return this;
        }

        public LatLngBounds getRegion() {
            return region;
        }

        public Options withCameraPosition(CameraPosition position) {
            cameraPosition = position;
            return this;
        }
    }
}
