/*
 * Declares a FileProvider subclass with no overrides, inheriting all its behavior.
 */
package com.daldenia.transport.driver

import androidx.core.content.FileProvider

class LocatorPluginFileProvider : FileProvider()
