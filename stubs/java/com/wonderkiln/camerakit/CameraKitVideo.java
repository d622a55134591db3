// Stand-in for CameraKit's CameraKitVideo: the stand-in camera records no video.
package com.wonderkiln.camerakit;

public class CameraKitVideo {
}
