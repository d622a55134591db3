// Stand-in for CameraKit's CameraKitError: the stand-in camera reports no errors.
package com.wonderkiln.camerakit;

public class CameraKitError {
}
