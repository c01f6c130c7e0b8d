package com.obrinex.core.service;

/**
 * Enum defining file exception codes.
 */
public enum FileLoadExceptionCode {

    /**
     * In uploadFile this also covers a null path and a zero-length file.
     */
    FILE_NOT_FOUND,
    UNSPECIFIED
}
