package com.zalnotec.iceberg.net.requestor.restclient;

import com.android.volley.VolleyError;
import com.zalnotec.iceberg.net.requestor.restclient.exceptions.ServerExceptionCollection;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ErrorResponseObject;

import java.io.IOException;

/**
 * Класс обработки сообщений, полученных из ошибки при приеме ответов с сайта
 */
public class VolleyExceptionHandler
{
    private JsonResponseParser jsonResponseParser;
    private VolleyError volleyError;
    private String responseJson;
    private String strError = "VolleyException_sampledev:";

    /**
     * Конструктор класса
     * @param volleyError - ошибка, полученная при выполнении запроса к серверу
     */
    public VolleyExceptionHandler(VolleyError volleyError)
    {
        this.volleyError = volleyError;
    }

    /**
     * Конструктор класса
     * @param responseJson - JSON, полученный после запроса
     */
    public VolleyExceptionHandler(String responseJson)
    {
        // Only this constructor sets responseJson and the parser. An instance built from a
        // VolleyError throws NullPointerException from every getter below.
        this.responseJson = responseJson;
        this.jsonResponseParser = new JsonResponseParser();
    }

    /**
     * Получить содержимое ошибки, присланной с сервера
     * @return - {@link String} с содержимым ошибки
     */
    public String getExceptionInfo()
    {

        String strExceptionInfo = null;

        if (responseJson == null)
            throw new NullPointerException("Variable 'responseJson' can't be null. Please init a variable by construcor(String)");

        ErrorResponseObject errorResponseObject = null;

        try
        {
            errorResponseObject = jsonResponseParser.createObjectFromJson(responseJson,
                    ErrorResponseObject.class);
            // The server tag is lower-cased before the lookup, so tags differing only in case map
            // to the same message.
            strExceptionInfo = new ServerExceptionCollection().getExceptionMesage(errorResponseObject.getTag().toLowerCase());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // On an IOException this returns null, while getExceptionTag and getExceptionMessage
        // return "" in the same case.
        return strExceptionInfo;
    }

    /**
     * Получить тэг ошибки, присланной с сервера
     * @return {@link String} с содержимым тэга ошибки
     */
    public String getExceptionTag()
    {

        String strExceptionInfo = "";

        if (responseJson == null)
            throw new NullPointerException("Variable 'responseJson' can't be null. Please init a variable by construcor(String)");

        ErrorResponseObject errorResponseObject = null;

        try
        {
            // The response is parsed again on every call. Nothing is cached between the three
            // getters.
            errorResponseObject = jsonResponseParser.createObjectFromJson(responseJson,
                    ErrorResponseObject.class);
            strExceptionInfo = errorResponseObject.getTag().toLowerCase();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }



        return strExceptionInfo;
    }

    /**
     * Получить сообщение, присланной с сервера
     * @return {@link String} с содержимым сообщения
     */
    public String getExceptionMessage()
    {

        String strExceptionInfo = "";

        if (responseJson == null)
            throw new NullPointerException("Variable 'responseJson' can't be null. Please init a variable by construcor(String)");

        ErrorResponseObject errorResponseObject = null;

        try
        {
            errorResponseObject = jsonResponseParser.createObjectFromJson(responseJson,
                    ErrorResponseObject.class);
            strExceptionInfo = errorResponseObject.getMessage();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return strExceptionInfo;
    }

}
