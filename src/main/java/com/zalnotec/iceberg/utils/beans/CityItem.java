/*
 * Holds a city's id and display label as two public strings.
 */
package com.zalnotec.iceberg.utils.beans;

public class CityItem {
    public String id;
    public String label;
}
