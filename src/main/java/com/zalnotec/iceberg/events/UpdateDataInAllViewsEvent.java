/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.zalnotec.iceberg.events;

public class UpdateDataInAllViewsEvent {
}
