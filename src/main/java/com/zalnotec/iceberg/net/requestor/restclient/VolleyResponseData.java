package com.zalnotec.iceberg.net.requestor.restclient;

/**
 * Класс VolleyResponseData является обобщенным представлением класса для описания данных, полученных в результате
 * выполнения запроса.
 */
public class VolleyResponseData
{



}
