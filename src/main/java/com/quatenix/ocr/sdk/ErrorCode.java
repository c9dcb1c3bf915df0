/*
 * Enumerates SDK status codes, each paired with a fixed message, and resolves a numeric code back
 * to its constant.
 */
package com.quatenix.ocr.sdk;

enum ErrorCode {
    OCR_OK(0, "Success."),
    /**
     * OCR_OK (0) and SUCCESS (200) are separate constants with the same message, so a lookup of
     * either code finds its own entry.
     */
    SUCCESS(200, "Success."),
    BAD_REQUEST(400, "Bad Request, Check Your Parameters."),
    NO_AUTH(401, "Check your License Code or API Key."),
    /**
     * EXPIRED reuses the NO_AUTH message, so only the code 402 tells the two apart.
     */
    EXPIRED(402, "Check your License Code or API Key."),
    FILE_NOT_FOUND(404, "File Not Found. Check your file or filepath."),
    BROKEN_INPUT(405, "Broken Input. Check your file if it is broken."),
    NOT_SUPPORTED(415, "Not Supported Format. Check your file format."),
    UNKNOWN(500, "Server: Unknown Error."),
    TIMEOUT(501, "Server: Timeout Error."),
    BROKEN_ENGINE(502, "OCR Engine process is broken. Please retry later."),
    OUT_OF_MEMORY(503, "CUDA Out of Memory."),
    IMAGE_SAVE_ERROR(504, "PIL image save error."),
    FILE_ACCESS_ERROR(505, "File access error."),
    IMAGE_READ_ERROR(506, "Image read error."),
    IMAGE_PROC_ERROR(507, "Image processing error."),
    GEN_JSON_ERROR(508, "Generate json is failed."),
    REMOVE_FILE_ERROR(509, "Remove file or dir is failed. Check log."),
    PDF_LIB_NOT_FOUND(510, "PDF renderer library not found."),
    ENCRYPTED_FILE(511, "Input file is encrypted."),
    UNSUPPORTED_SCHEME(512, "Unsupported security scheme."),
    ENGINE_BUSY(513, "Engine is busy."),
    DELETED_FILE(514, "File has already been deleted."),
    NOT_ENOUGH_DISK_SPACE(517, "Not enough disk space to run."),
    NO_OUTDIR(601, "Output dir not exist."),
    MASKED_IMAGE_FAIL(602, "Masked image creation failed."),
    COMMUNICATE_FAIL(603, "Communication error between engine and client."),
    EMPTY_IMAGE_NAME(604, "Empty file name"),
    INVALID_RESULT(605, "Invalid ocr result error.");


    /**
     * Fields are set once by the constructor and read through the package-private getters below.
     */
    private int code;
    private String message;

    ErrorCode(final int code_, String message_) {
        this.code = code_;
        this.message = message_;
    }

    /**
     * Linear scan over all constants in declaration order; codes are unique, so the first match is
     * the only one, and any unlisted code, for example 403 or 600, maps to UNKNOWN (500).
     */
    static ErrorCode getErrorStatus(int code_) {
        for (ErrorCode errorStatus : ErrorCode.values()) {
            if (errorStatus.code == code_) {
                return errorStatus;
            }
        }

        return UNKNOWN;
    }

    int getCode() {
        return this.code;
    }

    String getMessage() {
        return this.message;
    }


}
