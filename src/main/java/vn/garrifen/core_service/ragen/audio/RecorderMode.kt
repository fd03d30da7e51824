/*
 * Two recording modes: automatic or manual.
 */
package vn.garrifen.core_service.ragen.audio

enum class RecorderMode { AUTO, MANUAL }
