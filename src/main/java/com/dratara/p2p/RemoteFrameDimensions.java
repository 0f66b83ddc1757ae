package com.dratara.p2p;

/**
 * The frame size both ends accept for a remote screen picture: 1 to 4096 pixels per axis and at
 * most 8,388,608 pixels in all (the Host's capture source limits), so 3840x2160 passes and
 * 4096x4096 does not.
 */
public final class RemoteFrameDimensions {
    private RemoteFrameDimensions() {
    }

    public static boolean allowed(int width, int height) {
        return width > 0 && height > 0 && width <= 4096 && height <= 4096
                && (long) width * height <= 8_388_608L;
    }
}
