/*
 * Holds two integer fields and a short array with preset fixed size.
 */
package com.belretro.hotspot;

public class heatrate2 {
    int w= 0;
    int h = 0 ;
    short[] showP = new short[76800];
}
