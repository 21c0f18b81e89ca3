package com.simple.apps.photo.night.vision.utils;

/**
 * The folder that a FileArrayAdapter lists; the adapter only keeps it.
 */
public class FileManager {
}
