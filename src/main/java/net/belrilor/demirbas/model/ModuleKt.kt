@file:JvmName("ModuleKt")

package net.belrilor.demirbas.model

/**
 * These are the Module.id values that getDrawableId switches on, so they must stay distinct.
 */
const val ARAC = 0
const val YAKIT = 1
const val SERVIS = 2
const val HARCAMA = 3
const val SEFER = 4
const val KAZA = 5
const val TARIHCE = 6
const val SIGORTA = 7
const val HATIRLATICI = 8
