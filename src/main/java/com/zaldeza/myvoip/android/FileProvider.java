/*
 * Declares an unchanged subclass of the support-library FileProvider under this package.
 */
package com.zaldeza.myvoip.android;

public class FileProvider extends android.support.v4.content.FileProvider {
}
