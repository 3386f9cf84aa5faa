/*
 * Holds two integers, textRes and count; as a data class, instances compare by value.
 */
package com.velrevik.drive.ui

data class Working(val textRes: Int, val count: Int)
