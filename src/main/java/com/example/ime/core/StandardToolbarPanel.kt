/*
 * Identifies the standard toolbar panel in view; NONE means no panel.
 */
package com.example.ime.core

enum class StandardToolbarPanel { NONE, CURSOR, MORE, URL_SHORTCUTS }
