/*
 * Measurement values that StorageManager.writeExif packs into the JPEG maker note.
 */
package com.dalvavia.flircamera.model;

public class Exif {
    public float temp;
    public float emissivity;
    public float backgroundTemp;
    public float minTemp;
    public float maxTemp;
    public int imageKey;
    public int serial;
    public int version;
}
