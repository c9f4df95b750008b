/*
 * Holds a latitude and longitude pair in public mutable fields, set by the constructor.
 */
package com.fensavel.gael_clientes;

/**
 * A point in degrees.
 */
public class Client {
    public double latitude;
    public double longitude;

    public Client(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
