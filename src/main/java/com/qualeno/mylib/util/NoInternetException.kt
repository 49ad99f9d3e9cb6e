/*
 * An IOException subtype carrying only a message, distinguishable by type in catch blocks.
 */
package com.qualeno.mylib.util

import java.io.IOException

class NoInternetException(message: String) : IOException(message)
