/*
 * Declares an empty class with no fields or methods.
 */
package com.talrivel.addthingsservice.permissions;

public class PermissionHelper {
}
