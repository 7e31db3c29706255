/*
 * Lists three shift modes: off, one-shot and caps lock.
 */
package com.example.ime.core

enum class ShiftState { OFF, ONE_SHOT, CAPS_LOCK }
