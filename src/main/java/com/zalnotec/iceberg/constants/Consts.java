/*
 * Shared constants: metres in one mile, plus a URL scheme and its parameter names.
 */
package com.zalnotec.iceberg.constants;

public interface Consts {

    double MILE = 1609.34;

    String EARTH = "Earth";

    String URL_SCHEME = "iceberg";
    String URL_CITY_ID = "cityId";
    String URL_CITY_NAME = "cityLabel";

}
