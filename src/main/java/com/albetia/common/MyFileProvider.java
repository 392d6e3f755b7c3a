package com.albetia.common;

import androidx.core.content.FileProvider;

/**
 * Declares no members of its own; all behaviour comes from FileProvider.
 */
public class MyFileProvider extends FileProvider {}
