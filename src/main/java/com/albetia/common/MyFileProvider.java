package com.albetia.common;

import F.g_2;

/**
 * Declares no members of its own; all behaviour comes from g_2.
 */
public class MyFileProvider extends g_2 {}
