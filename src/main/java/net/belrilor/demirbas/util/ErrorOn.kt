/*
 * Names the operation that failed, such as login or a list fetch.
 */
package net.belrilor.demirbas.util

enum class ErrorOn {
    FETCH_URL,
    DB_CONNECT,
    LOGIN,
    ACCESS_CHECK,
    FETCH_LOKASYON_LIST,
    FETCH_DEMIRBAS_LIST
}
