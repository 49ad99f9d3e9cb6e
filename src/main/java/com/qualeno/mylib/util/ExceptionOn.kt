/*
 * Pairs a caught Exception with an ErrorOn value so both travel together.
 */
package com.qualeno.mylib.util

import net.belrilor.demirbas.util.ErrorOn

class ExceptionOn(val exception: Exception,val on: ErrorOn)
