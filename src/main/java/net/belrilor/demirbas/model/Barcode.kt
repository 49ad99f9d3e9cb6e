package net.belrilor.demirbas.model

/**
 * One label for BtPrinter: title is printed as text beside the Code 128 of text, count copies.
 */
data class Barcode(val title: String?, val text: String?, val count: Int)
