package com.zalnotec.iceberg.utils.validation.exceptions;

/** Thrown by ValidationManager.isValid. */
public class PasswordFormatException extends Exception {
}
