/**
 * Every test here runs in one Robolectric sandbox with real (NATIVE) graphics, so pictures decode
 * from files as on a device and OpenCV's native library stays bound to one class loader.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.nornerix.kshare;

import org.robolectric.annotation.GraphicsMode;
