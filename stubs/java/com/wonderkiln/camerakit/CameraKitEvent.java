// Stand-in for CameraKit's CameraKitEvent: the stand-in camera sends no events.
package com.wonderkiln.camerakit;

public class CameraKitEvent {
}
