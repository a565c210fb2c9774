package com.zalnotec.iceberg.net.requestor.restclient;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

/**
 * Интерфейс VolleyResponseListener предоставляет инструментарий для обработки результата, полученного от
 * сервера. Если выполнение удачно, вызов происходит из внутренней реализации действия с входным параметром в виде
 * десериализованного в объект результата выполнения.
 * Если выполнение неудачно, то в зависимости от типа ошибки (ошибка на стороне сервера, ошибка доступа к кодам
 * состояния при запросе) возвращается обозначение ошибки.
 */
public interface VolleyResponseListener
{
    /**
     * Событие получения результата от сервера
     * Возвращает десериализованный объект, который унаследован от пользовательского {@link ResponseObject}
     * @param responseObject - обобщенный объект, который можно преобразовать к пользовательскому. В незавимости
     *                       преобразуется либо к возвращаемому объекту, либо к {@link ResponseObject}
     * @param <T> - тип данных объекта, должен быть унаследован от {@link ResponseObject}
     */
    <T extends ResponseObject> void onResponseListener(T responseObject);

    /**
     * Событие получения ошибки в результате выполнения при запросе на сервер
     * @param message - {@link String} сообщение об ошибке
     * @param tagSrv - {@link String} тэг ошибки от сервиса (может быть null)
     * @param detailSrv - {@link String} детали ошибки от сервиса (может быть null)
     */
    void onResponseErrorListener(String message, String tagSrv, String detailSrv);
}
