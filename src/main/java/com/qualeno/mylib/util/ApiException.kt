/*
 * An IOException subtype that only carries a message, so callers can catch it separately.
 */
package com.qualeno.mylib.util

import java.io.IOException

class ApiException(message: String) : IOException(message)
