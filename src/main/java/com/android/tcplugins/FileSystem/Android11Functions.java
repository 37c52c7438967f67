/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.tcplugins.FileSystem;

public class Android11Functions
{
}
