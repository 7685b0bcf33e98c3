/*
 * JNA binding to the Windows gdi32 library for creating solid brushes and setting a background
 * mode; TRANSPARENT is a mode value for SetBkMode.
 */
package link.qingzhou.core;

import com.sun.jna.Native;
import com.sun.jna.examples.win32.W32API;

interface GDI32 extends W32API {
    GDI32 INSTANCE = ((GDI32) Native.loadLibrary("gdi32", GDI32.class, W32API.DEFAULT_OPTIONS));
    int TRANSPARENT = 1;

    W32API.HANDLE CreateSolidBrush(int i);

    int SetBkMode(W32API.HDC hdc, int i);
}
