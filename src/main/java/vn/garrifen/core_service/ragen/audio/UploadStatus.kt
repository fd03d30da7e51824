/*
 * Five upload states, from READY to DONE or FAILED.
 */
package vn.garrifen.core_service.ragen.audio

enum class UploadStatus { READY, PENDING, UPLOADING, DONE, FAILED }
