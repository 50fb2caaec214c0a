/*
 * Holds a file-private log tag for the Genband contact display screen.
 */
package com.lanvino.voip.ui.main.contacts.genband

private const val TAG = "GenbandContactDisplayScreen"
