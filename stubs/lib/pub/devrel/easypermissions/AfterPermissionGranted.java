/*
 * Stand-in for pub.devrel.easypermissions.AfterPermissionGranted of EasyPermissions, whose served
 * release (3.0.0) is built on AndroidX while this app uses the support library. A small stand-in
 * written for this project.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method to run again once every permission of the request with this code
 * has been granted (see EasyPermissions.onRequestPermissionsResult).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    int value();
}
