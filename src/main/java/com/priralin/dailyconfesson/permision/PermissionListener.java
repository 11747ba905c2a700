package com.priralin.dailyconfesson.permision;

/**
 * Told by PermissionFragment whether the user granted Utility.READ_WRITE_PERMISSION.
 */
public interface PermissionListener {
    void onPermissionGrant();

    void onPermissionDeny();
}
